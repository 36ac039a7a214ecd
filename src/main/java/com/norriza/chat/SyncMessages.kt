package com.norriza.chat

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

// One sync at a time: a fetch that started earlier can't write its older rows over a later one's.
// deleteMessage holds it too, so no fetch from before a delete writes the message back after it.
internal val syncLock = Mutex()

// اسحب آخر الرسائل من الخادم. الرسالة اللي لها client_id ممكن يكون لها
// صف مؤقت محلي بنفس الـ client_id، فنحذفه أولاً حتى ما يصير تكرار.
suspend fun Repo.syncMessages(convId: String): Unit = withContext(Dispatchers.IO) { syncLock.withLock {
    // Without a token this returns silently, so nothing syncs and no error is raised.
    val token = Store.token ?: return@withContext
    // Fetches at most 100 messages per call.
    val r = api.get("/api/conversations/$convId/messages?limit=100", token)
    val arr = r.optJSONArray("messages") ?: return@withContext
    val rows = mutableListOf<MessageEntity>()
    for (i in 0 until arr.length()) {
        val m = arr.getJSONObject(i)
        // An absent or JSON-null client_id becomes Kotlin null, so no local row is looked up.
        val clientId = if (m.isNull("client_id")) null else m.optString("client_id")
        // احذف النسخة المؤقتة إن وُجدت
        clientId?.let { cid ->
            db.chat().byClientId(cid)?.let { db.chat().delete(it.id) }
        }
        // The temporary row has its own id, so it must be deleted first or it would sit beside the
        // server copy.
        rows.add(MessageEntity.from(m, convId))
    }
    // Server rows are written in one batch, after every matching temporary row has been removed.
    db.chat().putMessages(rows)
} }

/** One server message as a local row, marked "sent". */
internal fun MessageEntity.Companion.from(m: JSONObject, convId: String = m.optString("conversation_id")): MessageEntity = run {
    val clientId = if (m.isNull("client_id")) null else m.optString("client_id")
    MessageEntity(
        id = m.getString("id"),
        conversationId = convId,
        seq = m.optLong("seq"),
        senderId = if (m.isNull("sender_id")) null else m.optString("sender_id"),
        senderName = if (m.isNull("sender_name")) null else m.optString("sender_name"),
        body = m.optString("body"),
        createdAt = m.optLong("created_at"),
        state = "sent",
        clientId = clientId,
        type = m.optString("type", "text"),
        media = if (m.isNull("media")) null else m.optJSONObject("media")?.toString(),
        reactions = if (m.isNull("reactions")) null else (m.optJSONArray("reactions")?.toString()),
        myReaction = if (m.isNull("my_reaction")) null else m.optString("my_reaction").ifBlank { null },
        editedAt = m.optLong("edited_at", 0L),
        replyTo = if (m.isNull("reply_to")) null else m.optLong("reply_to"),
        replyJson = if (m.isNull("reply")) null else m.optJSONObject("reply")?.toString()
    )
}
