/*
 * Posts an admin review action for a user. It throws ApiException 401 when no token is stored, and
 * the note is left out of the body when it is null or blank.
 */
package com.norriza.chat

import org.json.JSONObject

internal suspend fun review(userId: String, kind: String, action: String, note: String?) = Repo.api.post(
    "/api/admin/review",
    JSONObject().put("user_id", userId).put("kind", kind).put("action", action).let {
        if (note.isNullOrBlank()) it else it.put("note", note)
    },
    Store.token ?: throw ApiException("لازم تسجل دخول الأول", 401),
)
