package com.norriza.chat

import org.json.JSONObject

/** POST /api/trial/start → raw JSON. */
internal suspend fun startTrial(): JSONObject = Repo.api.post("/api/trial/start", JSONObject(), Store.token)
