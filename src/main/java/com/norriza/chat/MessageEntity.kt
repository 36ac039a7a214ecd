package com.norriza.chat

/**
 * Defaults describe a plain text message with no media, reactions, reply or edit time.
 */
data class MessageEntity(
    val id: String,
    val conversationId: String,
    val seq: Long,
    val senderId: String?,
    val senderName: String?,
    val body: String,
    val createdAt: Long,
    val state: String,
    val clientId: String?,
    val type: String = "text",
    val media: String? = null,
    val reactions: String? = null,
    val myReaction: String? = null,
    val editedAt: Long = 0,
    val replyTo: Long? = null,
    val replyJson: String? = null,
)
