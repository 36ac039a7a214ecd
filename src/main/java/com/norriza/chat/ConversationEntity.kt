/*
 * Room row for one conversation in table "conversations": title, last message preview and time,
 * unread count, peer details and flags.
 */
package com.norriza.chat

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Columns after unread all have defaults, so only the first five values are required.
 */
@Entity(tableName = "conversations")
data class ConversationEntity(
    @PrimaryKey val id: String,
    val title: String,
    val lastBody: String?,
    @ColumnInfo(name = "last_at") val lastAt: Long,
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
) {
    companion object
}
