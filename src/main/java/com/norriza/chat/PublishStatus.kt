/*
 * Posts a status with the given text; unlike postStatus, it throws ApiException 401 before any
 * request when no token is stored.
 */
package com.norriza.chat

import org.json.JSONObject

internal suspend fun publishStatus(text: String): JSONObject = Repo.api.post(
    "/api/statuses",
    JSONObject().put("text", text),
    Store.token ?: throw ApiException("لازم تسجل دخول الأول", 401),
)
