package com.norriza.chat

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONArray
import org.json.JSONObject

// Looks up the handle and blocks the user with exactly that handle, then reloads the list
suspend fun blockedSearch(h: String, handle: MutableState<String>, scope: CoroutineScope, rows: MutableState<JSONArray?>, error: MutableState<String?>) {
        val result = runCatching {
            val found = Repo.searchUsers(h)
            // The search is fuzzy, so only a result whose username equals the handle counts.
            val u: JSONObject? = (0 until found.length()).map { found.getJSONObject(it) }
                .firstOrNull { it.optString("username").equals(h, ignoreCase = true) }
            // No match becomes a 404 ApiException, so onFailure shows its message like any request
            // failure.
            if (u == null) throw ApiException("مفيش مستخدم بالاسم ده", 404)
            Repo.block(u.optString("id"))
        }
        result
            .onSuccess {
                // The field and an earlier error are cleared only after a successful block, then
                // the blocked list reloads.
                handle.value = ""; error.value = null
                loadBlocked(scope, rows, error)
            }
            .onFailure { error.value = it.message }
    }
