package com.norriza.chat

import org.json.JSONArray

/** GET /api/statuses → the `statuses` array, or an empty one when missing. */
internal suspend fun statuses(): JSONArray = Repo.api.get("/api/statuses", Store.token).optJSONArray("statuses") ?: JSONArray()
