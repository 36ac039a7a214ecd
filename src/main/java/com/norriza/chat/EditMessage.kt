/*
 * PATCHes a message's new text to the server and returns its JSON reply; it throws a 401
 * ApiException when no token is stored.
 */
package com.norriza.chat

import org.json.JSONObject

suspend fun Repo.editMessage(messageId: String, text: String) : JSONObject {
    val t = Store.token ?: throw ApiException("لازم تسجل دخول الأول", 401)
    return api.patch("/api/messages/${java.net.URLEncoder.encode(messageId, "UTF-8")}", JSONObject().put("text", text), t)
}
