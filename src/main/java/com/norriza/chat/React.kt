/*
 * Sets or clears the user's reaction on a message: a null emoji sends DELETE, any other value a
 * PUT carrying that emoji.
 */
package com.norriza.chat

import java.net.URLEncoder

import org.json.JSONObject

internal suspend fun react(messageId: String, emoji: String?) = Repo.api
    .let {
        val token = Store.token ?: throw ApiException("لازم تسجل دخول الأول", 401)
        // The id is URL-encoded so that characters such as '/' stay inside one path segment.
        val path = "/api/messages/${URLEncoder.encode(messageId, "UTF-8")}/reaction"
        if (emoji == null) {
            it.delete(path, token)
        } else {
            it.put(path, JSONObject().put("emoji", emoji), token)
        }
    }
