package com.norriza.chat

import org.json.JSONObject

/** Opens a direct conversation with `username`, refreshes the local list and returns its id. */
internal suspend fun startDm(username: String): String {
    // Signed out throws a 401 ApiException before any request.
    val t = Store.token ?: throw ApiException("لازم تسجل دخول الأول", 401)
    // " @name" is sent as "name".
    val r =
        Repo.api.post(
            "/api/conversations/dm",
            JSONObject().put("username", username.trim().removePrefix("@")),
            t,
        )
    Repo.syncConversations()
    return r.getJSONObject("conversation").getString("id")
}
