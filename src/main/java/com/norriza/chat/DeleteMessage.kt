package com.norriza.chat

import java.net.URLEncoder
import kotlinx.coroutines.sync.withLock

/** حذف رسالة من السيرفر، ولو نجح يتشال من القاعدة المحلية. */
suspend fun Repo.deleteMessage(messageId: String) : Boolean {
    val t = Store.token ?: return false
    val ok = syncLock.withLock { runCatching {
        api.delete("/api/messages/${URLEncoder.encode(messageId, "UTF-8")}", t)
    }.isSuccess }
    // The result reflects only the server delete; a failed local removal is ignored.
    if (ok) runCatching { db.chat().delete(messageId) }
    return ok
}
