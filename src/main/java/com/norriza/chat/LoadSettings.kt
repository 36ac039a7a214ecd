package com.norriza.chat

import org.json.JSONObject

/** GET /api/me/settings → raw JSON. */
internal suspend fun loadSettings(): JSONObject = Repo.api.get("/api/me/settings", Store.token)
