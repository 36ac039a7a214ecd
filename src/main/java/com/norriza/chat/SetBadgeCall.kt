/*
 * Sets or clears a user's badge through an admin path, running the request on the IO dispatcher.
 */
package com.norriza.chat

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal class SetBadgeCall(private val text: String?, private val emoji: String?, private val userId: String) {
    suspend operator fun invoke(): JSONObject = withContext(Dispatchers.IO) {
        // Null text or emoji is sent as JSON null; a missing token throws a 401 ApiException
        // before sending.
        Repo.api.post(Repo.adminUserPath(userId, "badge"),
            JSONObject().put("badge_text", text ?: JSONObject.NULL)
                .put("badge_emoji", emoji ?: JSONObject.NULL),
            Store.token ?: throw ApiException("لازم تسجل دخول الأول", 401))
    }
}
