/*
 * Reloads the signed-in user's id, name, avatar and restriction into Store and Repo; it does
 * nothing without a token and ignores any failure.
 */
package com.norriza.chat

import org.json.JSONObject

internal suspend fun refreshMe() {
    val token = Store.token ?: return
    runCatching {
        // Because runCatching is inline, a missing user object returns from refreshMe and leaves
        // everything unchanged.
        val user = Repo.api.get("/api/me", token).optJSONObject("user") ?: return
        user.optString("id").takeIf { it.isNotBlank() }?.let { Store.myId = it }
        user.optString("display_name").takeIf { it.isNotBlank() }?.let { Store.myName = it }
        // Unlike id and name, a blank avatar clears the stored value.
        Store.myAvatar = user.optString("avatar").takeIf { it.isNotBlank() }
        // حالة التقييد: "normal" أو قيمة فاضية تعني مفيش تقييد
        val restriction = user.optString("restriction", "normal")
        // For example, "muted" becomes {"restriction":"muted"}, while "normal" or blank gives
        // null.
        Repo._restriction.value = if (restriction == "normal") null else restriction.takeIf { it.isNotBlank() }?.let { JSONObject().put("restriction", it) }
    }
}
