package com.norriza.chat

import org.json.JSONObject

/** GET /api/statuses → the raw response object.
 *  (Unlike [statuses], which returns only its `statuses` array.) */
internal suspend fun statusFeed(): JSONObject = Repo.api.get("/api/statuses", Store.token)
