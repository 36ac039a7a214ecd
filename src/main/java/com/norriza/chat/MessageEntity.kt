/*
 * Holds one chat message as a Room row in the messages table; some properties use other column
 * names, such as createdAt stored as sent_at and state stored as status.
 */
package com.norriza.chat

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Only id is the primary key, and the trailing properties have defaults, so a row can be built
 * from the required fields alone.
 */
@Entity(tableName = "messages")
data class MessageEntity(
    @PrimaryKey val id: String,
    @ColumnInfo(name = "conversation_id") val conversationId: String,
    val seq: Long,
    val senderId: String?,
    val senderName: String?,
    val body: String,
    @ColumnInfo(name = "sent_at") val createdAt: Long,
    @ColumnInfo(name = "status") val state: String,
    @ColumnInfo(name = "client_id") val clientId: String?,
    val type: String = "text",
    val media: String? = null,
    val reactions: String? = null,
    val myReaction: String? = null,
    val editedAt: Long = 0,
    val replyTo: Long? = null,
    val replyJson: String? = null,
) {
    companion object
}
