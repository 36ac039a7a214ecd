package com.norriza.chat

import org.json.JSONArray

/** الأجهزة المسجّلة في حسابنا. */
suspend fun Repo.devices(): JSONArray {
    // A response without a devices array yields an empty array, not an exception.
    return api.get("/api/me/devices", Store.token).optJSONArray("devices") ?: JSONArray()
}
