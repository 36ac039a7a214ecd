/*
 * Sets a conversation's pinned flag, URL-encoding the id so it stays one path segment, and throws
 * a 401 ApiException with no token.
 */
package com.norriza.chat

import java.net.URLEncoder
import org.json.JSONObject

internal class SetPinnedCall(private val convId: String, private val pinned: Boolean) {
    suspend operator fun invoke(): JSONObject =
        Repo.api.post(
            "/api/conversations/${URLEncoder.encode(convId, "UTF-8")}/pin",
            JSONObject().put("pinned", pinned),
            Store.token ?: throw ApiException("لازم تسجل دخول الأول", 401),
        )
}
