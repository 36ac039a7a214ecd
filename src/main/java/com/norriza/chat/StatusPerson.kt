/*
 * Builds StatusPerson values from a JSON array of entries, each holding a nested user plus unseen,
 * count and statuses, filling defaults when fields are missing.
 */
package com.norriza.chat

import org.json.JSONArray

/** صاحب حالات في الشريط، مع حالاته وعددها وهل فيها ما لم يُشاهَد. */
data class StatusPerson(
    val id: String, val name: String, val avatarUrl: String?,
    val badge: Badge?, val unseen: Boolean, val count: Int, val statuses: JSONArray,
) {
    companion object {
        /**
         * Null input gives an empty list, and non-object entries are dropped.
         */
        fun list(others: JSONArray?): List<StatusPerson> {
            if (others == null) return emptyList()
            return (0 until others.length()).mapNotNull { i ->
                val o = others.optJSONObject(i) ?: return@mapNotNull null
                // An entry with no user still becomes a person, with an empty id and name and null
                // avatar.
                val u = o.optJSONObject("user")
                // The name falls back from display_name to username, and a blank avatar_url
                // becomes null.
                StatusPerson(
                    id = u?.optString("id").orEmpty(),
                    name = u?.optString("display_name")?.ifBlank { u.optString("username") }.orEmpty(),
                    avatarUrl = u?.optString("avatar_url")?.ifBlank { null },
                    badge = Badge.of(u?.optString("badge_text"), u?.optString("badge_emoji")),
                    unseen = o.optBoolean("unseen", false),
                    count = o.optInt("count", 0),
                    statuses = o.optJSONArray("statuses") ?: JSONArray(),
                )
            }
        }
    }
}
