package com.norriza.chat

/**
 * Deletes by id only; no other field of the entity is read.
 */
internal suspend fun deleteMessageJob(m: MessageEntity) {
    Repo.deleteMessage(m.id)
}
