package com.norriza.chat

import org.json.JSONObject

// A live message event: replace the local copy matched by client id with the
// stored message, chime for incoming messages, then refresh the conversations.
suspend fun handleEvent(clientId: String?, m: JSONObject, convId: String): Unit {
        // Drop the local copy first, because the stored message has the server's id and would
        // otherwise sit beside it; a null client id removes nothing.
        clientId?.let { Repo.db.chat().byClientId(it)?.let { o -> Repo.db.chat().delete(o.id) } }
        // Marked "sent" because this row comes from the server.
        Repo.db.chat().putMessages(listOf(MessageEntity.from(m, convId).copy(clientId = clientId)))
        // Only this user's own messages stay silent; any other sender_id chimes.
        val incoming = m.optString("sender_id") != Store.myId
        if (incoming) Sound.play("pop")
        // A failed refresh is ignored, so the stored message and the chime still stand.
        runCatching { Repo.syncConversations() }
    }
