/*
 * Posts a new status whose JSON body carries only the text, with the stored token.
 */
package com.norriza.chat

import org.json.JSONObject

internal suspend fun postStatus(text: String): JSONObject = Repo.api.post(
    "/api/statuses",
    JSONObject().put("text", text),
    Store.token,
)
