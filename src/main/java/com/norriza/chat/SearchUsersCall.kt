/*
 * Searches users by a URL-encoded query and returns the reply's users array, or an empty array if
 * that field is absent.
 */
package com.norriza.chat

import java.net.URLEncoder
import org.json.JSONArray

internal class SearchUsersCall(
    private val q: String,
) {
    suspend operator fun invoke(): JSONArray {
        val response = Repo.api.get("/api/users/search?q=" + URLEncoder.encode(q, "UTF-8"), Store.token)
        return response.optJSONArray("users") ?: JSONArray()
    }
}
