/*
 * Room data access for the conversations and messages tables. The Flow queries re-emit whenever
 * their table changes, and the REPLACE inserts let fresh server rows overwrite stored ones. A
 * message typed locally is inserted as a pending row whose id is "local-" plus its clientId.
 * lastSentSeq skips such rows, so their placeholder seq never becomes the sync cursor. setState
 * moves a pending row to a new status and leaves rows in any other status untouched.
 */
package com.norriza.chat

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface ChatDao {
    /**
     * With REPLACE, a row with the same primary key is deleted and inserted again, so a refetched
     * message overwrites the stored copy.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun putMessages(items: List<MessageEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun putConversations(items: List<ConversationEntity>)

    @Query("SELECT * FROM conversations ORDER BY last_at DESC")
    fun conversations(): Flow<List<ConversationEntity>>

    /**
     * Rows are ordered by sent_at, not seq, so a pending row with maximal seq still sits at its
     * local send time.
     */
    @Query("SELECT * FROM messages WHERE conversation_id = :convId ORDER BY sent_at ASC")
    fun messages(convId: String): Flow<List<MessageEntity>>

    /**
     * If several rows share a clientId, LIMIT 1 returns just one of them.
     */
    @Query("SELECT * FROM messages WHERE client_id = :clientId LIMIT 1")
    suspend fun byClientId(clientId: String): MessageEntity?

    @Query("SELECT * FROM messages WHERE status = 'pending'")
    suspend fun pending(): List<MessageEntity>

    /**
     * A null convId matches every conversation, so this returns pending rows across all chats.
     */
    @Query("SELECT * FROM messages WHERE status = 'pending' AND (:convId IS NULL OR conversation_id = :convId)")
    suspend fun pending(convId: String?): List<MessageEntity>

    /**
     * seq is set to Long.MAX_VALUE. sent_at is the current Unix time in whole seconds times 1000:
     * 1000 s becomes 1000000 ms, so the millisecond part is always zero.
     */
    @Query("INSERT INTO messages (id, conversation_id, seq, body, sent_at, status, client_id, type, editedAt, replyTo) VALUES ('local-' || :clientId, :convId, 9223372036854775807, :text, strftime('%s', 'now') * 1000, 'pending', :clientId, 'text', 0, :replyTo)")
    suspend fun insertPending(convId: String, clientId: String, text: String, replyTo: Long?)

    @Query("SELECT * FROM messages WHERE id IN (:ids)")
    suspend fun byIds(ids: List<String>): List<MessageEntity>

    @Query("DELETE FROM messages WHERE id = :id")
    suspend fun delete(id: String)

    // آخر رقم متسلسل لرسالة "مؤكَّدة" في المحادثة = cursor الـ delta sync
    @Query("SELECT IFNULL(MAX(seq), 0) FROM messages WHERE conversation_id = :convId AND id NOT LIKE 'local-%'")
    suspend fun lastSentSeq(convId: String): Long

    /**
     * The status = 'pending' condition makes a second call for the same row a no-op once its
     * status has changed.
     */
    @Query("UPDATE messages SET status = :state WHERE id = :id AND status = 'pending'")
    suspend fun setState(id: String, state: String)

    @Query("UPDATE conversations SET unread = 0 WHERE id = :convId")
    suspend fun clearUnread(convId: String)

    @Query("UPDATE conversations SET muted = :muted WHERE id = :convId")
    suspend fun setMuted(convId: String, muted: Boolean)

    @Query("DELETE FROM conversations WHERE id = :convId")
    suspend fun deleteConversation(convId: String)

    // A chat the server stopped returning (a group left, a chat deleted) leaves the list at the sync.
    @Query("DELETE FROM conversations WHERE id NOT IN (:keep)")
    suspend fun keepConversations(keep: List<String>)

    /**
     * Deletes every message but leaves conversations, which clearConversations removes separately.
     */
    @Query("DELETE FROM messages")
    suspend fun clearMessages()

    @Query("DELETE FROM conversations")
    suspend fun clearConversations()
}
