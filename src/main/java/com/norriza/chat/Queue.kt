package com.norriza.chat

import java.util.UUID
import com.norriza.chat.flush as flushExt

internal suspend fun queue(convId: String, text: String, replyTo: Long?): String {
    val clientId = UUID.randomUUID().toString()
    // Saved locally before any network call; the local id is "local-" + clientId, so
    // lastSentSeq skips the row while it is pending.
    Repo.db.chat().putMessages(listOf(
        MessageEntity(
            id = "local-$clientId",
            conversationId = convId,
            seq = Long.MAX_VALUE,
            senderId = Store.myId,
            senderName = Store.myName,
            body = text,
            createdAt = System.currentTimeMillis(),
            state = "pending",
            clientId = clientId,
            replyTo = replyTo,
        )
    ))
    // Runs after the insert, so flush sees the new row.
    Repo.flushExt(convId)
    return clientId
}
