package com.norriza.chat

import org.json.JSONObject

/** Pull /api/conversations into the local Room mirror. No-op signed out
 *  or when the response has no conversation list. */
internal suspend fun syncConversations() {
    val t = Store.token ?: return
    val list = Repo.api.get("/api/conversations", t).optJSONArray("conversations") ?: return
    val rows =
        (0 until list.length()).map { i ->
            val c = list.getJSONObject(i)
            ConversationEntity.from(c)
        }
    // All rows are built first, so the store gets them in one call.
    Repo.db.chat().putConversations(rows)
}

/** One /api/conversations entry as a local row. */
internal fun ConversationEntity.Companion.from(c: JSONObject): ConversationEntity = run {
    // Only an absent last_message falls back to last_message_at; a present one without
    // created_at yields 0.
    val last = c.optJSONObject("last_message")
    val peer = c.optJSONObject("peer")
    // A row without id makes getString throw, which aborts the sync before anything is
    // stored.
    ConversationEntity(
        id = c.getString("id"),
        title = c.optString("title", "محادثة"),
        lastBody = last?.optString("body"),
        lastAt = last?.optLong("created_at") ?: c.optLong("last_message_at"),
        unread = c.optInt("unread"),
        peerId = peer?.optString("id")?.ifBlank { null },
        peerUsername = peer?.optString("username")?.ifBlank { null },
        // Rows without a peer fall back to non-verified and no badge.
        peerVerified = peer?.optBoolean("verified", false) ?: false,
        peerBadgeText = peer?.optString("badge_text")?.ifBlank { null },
        peerBadgeEmoji = peer?.optString("badge_emoji")?.ifBlank { null },
        // Prefer the server's explicit kind; otherwise derive it from
        // the channel/bot flags, else direct when there is a peer, or group.
        kind = c.optString("kind").ifBlank {
            // is_channel is checked before is_bot, and both before the peer test.
            when {
                c.optBoolean("is_channel") -> "channel"
                c.optBoolean("is_bot") -> "bot"
                peer != null -> "direct"
                else -> "group"
            }
        },
        peerBlocked = c.optBoolean("peer_blocked", false),
        pinned = c.optBoolean("pinned", false),
        pinnedAt = c.optLong("pinned_at", 0L),
        muted = c.optBoolean("muted", false),
        archived = c.optBoolean("archived", false),
    )
}
