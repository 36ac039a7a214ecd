/*
 * Sets a user's plan through an admin path, throwing a 401 ApiException when no token is stored.
 */
package com.norriza.chat

import org.json.JSONObject

internal class SetPlanCall(private val userId: String, private val plan: String) {
    suspend operator fun invoke(): JSONObject =
        Repo.api.post(Repo.adminUserPath(userId, "plan"), JSONObject().put("plan", plan),
            Store.token ?: throw ApiException("لازم تسجل دخول الأول", 401))
}
