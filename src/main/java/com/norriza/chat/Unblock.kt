/*
 * Removes a user from the caller's blocked list by sending a DELETE request.
 */
package com.norriza.chat

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// رفع حظر مستخدم.
suspend fun Repo.unblock(id: String): JSONObject = withContext(Dispatchers.IO) {
    api.delete("/api/me/blocked/$id", Store.token)
}
