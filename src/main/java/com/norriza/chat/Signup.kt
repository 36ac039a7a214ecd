/*
 * Registers an email account: it trims the name fields, lowercases the username, leaves the
 * password as typed, and passes the signup response to Repo.keepSession.
 */
package com.norriza.chat

import org.json.JSONObject

internal suspend fun signup(
    email: String,
    password: String,
    name: String,
    username: String,
) {
    val body =
        JSONObject()
            .put("provider", "email")
            .put("identifier", email.trim())
            .put("password", password)
            .put("display_name", name.trim())
            .put("username", username.trim().lowercase())
            .put("device_name", "Android phone")
            .put("platform", "android")
    // The null token means this request is sent without a session.
    Repo.keepSession(Repo.api.post("/api/auth/signup", body, null))
}
