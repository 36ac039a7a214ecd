/*
 * Sets a conversation's archived flag on the server, and quietly does nothing when no token is
 * stored.
 */
package com.norriza.chat

import org.json.JSONObject

internal class SetArchivedCall(private val convId: String, private val archived: Boolean) {
    suspend operator fun invoke() {
        val token = Store.token ?: return
        Repo.api.post("/api/conversations/$convId/archive",
            JSONObject().put("archived", archived), token)
    }
}
