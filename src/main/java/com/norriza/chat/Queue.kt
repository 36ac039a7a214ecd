package com.norriza.chat

import java.util.UUID

internal suspend fun queue(convId: String, text: String, replyTo: Long?): String {
    val clientId = UUID.randomUUID().toString()
    // Saved locally before any network call; id and clientId share one UUID.
    Repo.db.chat().putMessages(listOf(
        MessageEntity(
            id = clientId,
            conversationId = convId,
            seq = Long.MAX_VALUE,
            senderId = Store.myId,
            senderName = Store.myName,
            body = text,
            createdAt = System.currentTimeMillis(),
            status = "pending",
            clientId = clientId,
            replyToSeq = replyTo,
        )
    ))
    // Runs after the insert, so flush sees the new row.
    Repo.flush(convId)
    return clientId
}
