/*
 * Forwards a message by queueing only its body into the target conversation.
 */
package com.norriza.chat

internal suspend fun forwardMessage(target: ConversationEntity, m: MessageEntity) {
    queue(target.id, m.body, null)
}
