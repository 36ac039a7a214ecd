/*
 * Posts an empty body to revoke one of the current user's bots.
 */
package com.norriza.chat

import org.json.JSONObject

internal class RevokeBotCall(private val id: String) {
    suspend operator fun invoke(): JSONObject = Repo.api.post("/api/me/bots/$id/revoke", JSONObject(), Store.token)
}
