package com.norriza.chat

import org.json.JSONObject

// A live message event: replace the local copy matched by client id with the
// stored message, chime for incoming messages, then refresh the conversations.
suspend fun handleEvent(clientId: String?, m: JSONObject, convId: String): Unit {
        // Drop the local copy first, because the stored message has the server's id and would
        // otherwise sit beside it; a null client id removes nothing.
        clientId?.let { Repo.db.chat().byClientId(it)?.let { o -> Repo.db.chat().delete(o.id) } }
        // Marked "sent" because this row comes from the server.
        Repo.db.chat().putMessages(listOf(MessageEntity(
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
            reactions = if (m.isNull("reactions")) null else m.optJSONArray("reactions")?.toString(),
            myReaction = if (m.isNull("my_reaction")) null else m.optString("my_reaction").ifBlank { null },
            editedAt = m.optLong("edited_at", 0L),
            replyTo = if (m.isNull("reply_to")) null else m.optLong("reply_to"),
            replyJson = if (m.isNull("reply")) null else m.optJSONObject("reply")?.toString(),
        )))
        // Only this user's own messages stay silent; any other sender_id chimes.
        val incoming = m.optString("sender_id") != Store.myId
        if (incoming) Sound.play("pop")
        // A failed refresh is ignored, so the stored message and the chime still stand.
        runCatching { Repo.syncConversations() }
    }
