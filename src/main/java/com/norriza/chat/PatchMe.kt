package com.norriza.chat

import org.json.JSONObject

// Profile edit.  Returns the server's response.
suspend fun patchMe(body: JSONObject): JSONObject = Repo.api.patch("/api/me", body, Store.token)
