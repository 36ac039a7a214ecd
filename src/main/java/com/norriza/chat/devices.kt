package com.norriza.chat

import org.json.JSONArray

/** الأجهزة المسجّلة في حسابنا. */
suspend fun Repo.devices(): JSONArray {
    val r = api.get("/api/me/devices", Store.token)
    // A response without a devices array yields an empty array, not an exception.
    return r.optJSONArray("devices") ?: JSONArray()
}
