/*
 * Sets a user's login mode through an admin path; with no stored token it throws an ApiException
 * with code 401 instead.
 */
package com.norriza.chat

import org.json.JSONObject

internal class SetLoginModeCall(private val userId: String, private val mode: String) {
    suspend operator fun invoke(): JSONObject =
        Repo.api.post(Repo.adminUserPath(userId, "login-mode"),
            JSONObject().put("login_mode", mode),
            Store.token ?: throw ApiException("لازم تسجل دخول الأول", 401))
}
