/*
 * Marks a status as viewed by posting an empty body for its id.
 */
package com.norriza.chat

import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// سجّل أنك شفت حالة.
suspend fun viewStatus(id: String): JSONObject = withContext(Dispatchers.IO) {
    // The id is URL-encoded into the path, and a missing token throws 401.
    Repo.api.post(
        "/api/statuses/${URLEncoder.encode(id, "UTF-8")}/view",
        JSONObject(),
        Store.token ?: throw ApiException("لازم تسجل دخول الأول", 401)
    )
}
