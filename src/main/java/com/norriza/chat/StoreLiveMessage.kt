package com.norriza.chat

import org.json.JSONObject

// A live message event: refresh the conversations, then replace the local copy matched by
// client id with the stored message and chime for incoming messages. The refresh comes first
// so that an open chat's read, which the stored row wakes, is the last to set its count.
suspend fun storeLiveMessage(clientId: String?, m: JSONObject, convId: String): Unit {
        // A failed refresh is ignored, so the message is still stored and still chimes.
        runCatching { Repo.syncConversations() }
        // Drop the local copy first, because the stored message has the server's id and would
        // otherwise sit beside it; a null client id removes nothing.
        clientId?.let { Repo.db.chat().byClientId(it)?.let { o -> Repo.db.chat().delete(o.id) } }
        // Marked "sent" because this row comes from the server.
        Repo.db.chat().putMessages(listOf(MessageEntity.from(m, convId).copy(clientId = clientId)))
        // Only this user's own messages stay silent; any other sender_id chimes.
        val incoming = m.optString("sender_id") != Store.myId
        if (incoming) Sound.play("pop")
    }
