/*
 * Sends the given settings JSON as a PUT to the current user's settings endpoint with the stored
 * token, returning the response.
 */
package com.norriza.chat

import org.json.JSONObject

internal suspend fun patchSettings(body: JSONObject): JSONObject =
    Repo.api.put("/api/me/settings", body, Store.token)
