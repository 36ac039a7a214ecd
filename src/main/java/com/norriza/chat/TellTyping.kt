/*
 * Posts a typing on/off flag for one conversation, on the IO dispatcher.
 */
package com.norriza.chat

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// أرسل حالة "يكتب" للخادم؛ الأخطاء تُتجاهل.
suspend fun Repo.tellTyping(convId: String, on: Boolean): Unit = withContext(Dispatchers.IO) {
    // Without a stored token no request is made.
    val token = Store.token ?: return@withContext
    runCatching { api.post("/api/conversations/$convId/typing", JSONObject().put("on", on), token) }
}
