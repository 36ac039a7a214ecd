package com.norriza.chat

import org.json.JSONObject

// Sign out (best-effort on the server) and clear the local messages and conversations.
suspend fun logout(token: String?): Unit {
        // Server failure is ignored, so local data is always cleared.
        if (token != null) runCatching { Repo.api.post("/api/auth/logout", JSONObject(), token) }
        Repo.db.chat().clearMessages()
        Repo.db.chat().clearConversations()
    }
