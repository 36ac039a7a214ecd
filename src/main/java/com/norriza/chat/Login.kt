package com.norriza.chat

import org.json.JSONObject

// Sign in with an identifier and password, then keep the returned session.
suspend fun login(identifier: String, password: String): Unit {
        // Only the identifier is trimmed, not the password; no token is sent because there is no
        // session yet.
        val o = Repo.api.post(
            "/api/auth/login",
            JSONObject().put("identifier", identifier.trim()).put("password", password)
                .put("device_name", "Android phone").put("platform", "android"), null)
        Repo.keepSession(o)
    }
