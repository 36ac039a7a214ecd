/*
 * Sends a DELETE request for one of the current user's devices.
 */
package com.norriza.chat

import org.json.JSONObject

internal class RevokeDeviceCall(private val id: String) {
    suspend operator fun invoke(): JSONObject = Repo.api.delete("/api/me/devices/$id", Store.token)
}
