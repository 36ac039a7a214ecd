/*
 * Deletes a message through Repo's aliased deleteMessage extension, keyed by id.
 */
package com.norriza.chat

import com.norriza.chat.deleteMessage as deleteMessageExt

internal suspend fun deleteMessageJob(m: MessageEntity) {
    Repo.deleteMessageExt(m.id)
}
