/*
 * Sets a conversation's muted flag on the server, silently skipping the request when no token is
 * stored.
 */
package com.norriza.chat

import org.json.JSONObject

internal class SetMutedCall(
    private val convId: String,
    private val muted: Boolean,
) {
    suspend operator fun invoke() {
        val token = Store.token ?: return
        Repo.api.post("/api/conversations/$convId/mute",
            JSONObject().put("muted", muted), token)
    }
}
