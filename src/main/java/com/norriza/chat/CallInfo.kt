/*
 * Holds one call's metadata, built from a server JSON object by the companion factory and exposing
 * derived flags for video, ringing and finished calls.
 */
package com.norriza.chat

import org.json.JSONObject

/** Call metadata parsed from a server JSON object. */
data class CallInfo(
    val id: String,
    val conversationId: String,
    val callerId: String,
    val calleeId: String,
    val kind: String,          // audio | video
    val state: String,         // ringing | declined | missed | ended | ...
    val startedAt: Long,
    val acceptedAt: Long,
    val endedAt: Long,
    val durationSeconds: Int,
    val endedBy: String?,
    val direction: String?,
) {
    val isVideo: Boolean get() = kind == "video"
    val isRinging: Boolean get() = state == "ringing"
    /**
     * Only these three states count as finished; any other state besides ringing makes both
     * isRinging and isOver false.
     */
    val isOver: Boolean get() = state == "declined" || state == "missed" || state == "ended"

    companion object {
        /**
         * Returns null for a null object or a missing or blank id, so any CallInfo it yields has a
         * non-blank id.
         */
        fun of(o: JSONObject?): CallInfo? {
            if (o == null) return null
            val id = o.optString("id")
            // optString gives an empty string for a missing id, and isBlank also rejects
            // whitespace-only ids.
            if (id.isBlank()) return null
            // Absent fields fall back to audio, ringing and zero times; a null or blank ended_by
            // or direction becomes null.
            return CallInfo(
                id = id,
                conversationId = o.optString("conversation_id"),
                callerId = o.optString("caller_id"),
                calleeId = o.optString("callee_id"),
                kind = o.optString("kind", "audio"),
                state = o.optString("state", "ringing"),
                startedAt = o.optLong("started_at", 0),
                acceptedAt = o.optLong("accepted_at", 0),
                endedAt = o.optLong("ended_at", 0),
                durationSeconds = o.optInt("duration_seconds", 0),
                endedBy = if (o.isNull("ended_by")) null else o.optString("ended_by").ifBlank { null },
                direction = if (o.isNull("direction")) null else o.optString("direction").ifBlank { null },
            )
        }
    }
}
