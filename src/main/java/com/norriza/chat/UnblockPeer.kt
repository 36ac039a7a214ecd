/*
 * Asks the server to unblock a peer by posting an empty JSON body.
 */
package com.norriza.chat

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// فك حظر الطرف الآخر.
suspend fun Repo.unblockPeer(peerId: String): Unit = withContext(Dispatchers.IO) {
    // With no stored token, returns without sending anything.
    val token = Store.token ?: return@withContext
    api.post("/api/users/$peerId/unblock", JSONObject(), token)
}
