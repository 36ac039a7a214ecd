package com.norriza.chat

/**
 * Only id, title, lastBody, lastAt and unread are required; the rest default to null, false, 0 or
 * "direct".
 */
data class ConversationEntity(
    val id: String,
    val title: String,
    val lastBody: String?,
    val lastAt: Long,
    val unread: Int,
    val peerId: String? = null,
    val peerUsername: String? = null,
    val peerVerified: Boolean = false,
    val peerBadgeText: String? = null,
    val peerBadgeEmoji: String? = null,
    val kind: String = "direct",
    val pinned: Boolean = false,
    val pinnedAt: Long = 0L,
    val peerBlocked: Boolean = false,
    val muted: Boolean = false,
    val archived: Boolean = false,
)
