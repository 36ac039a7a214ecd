package com.norriza.chat

import org.json.JSONObject

/**
 * Passes Store.token unchecked, so a logged-out call raises no local 401.
 */
internal suspend fun plans(): JSONObject = Repo.api.get("/api/plans", Store.token)
