/*
 * Fetches the profile JSON, and throws ApiException with status 401 before any request when no
 * token is stored.
 */
package com.norriza.chat

import org.json.JSONObject

internal suspend fun profile(): JSONObject = Repo.api.get("/api/profile", Store.token ?: throw ApiException("لازم تسجل دخول الأول", 401))
