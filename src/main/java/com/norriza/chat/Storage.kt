package com.norriza.chat

import org.json.JSONObject

/** GET /api/me/storage → raw JSON. */
internal suspend fun storage(): JSONObject = Repo.api.get("/api/me/storage", Store.token)
