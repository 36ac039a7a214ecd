/*
 * Fetches the current account's profile from the server as JSON, sending the stored token.
 */
package com.norriza.chat

import org.json.JSONObject

suspend fun me(): JSONObject = Repo.api.get("/api/me", Store.token)
