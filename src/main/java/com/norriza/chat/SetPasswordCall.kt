/*
 * Posts a phone number and password with no token, then passes the server's reply to
 * Repo.keepSession.
 */
package com.norriza.chat

import org.json.JSONObject

internal class SetPasswordCall(
    private val phone: String,
    private val password: String,
) {
    suspend operator fun invoke() {
        // The device name and platform are fixed for every call.
        val body = JSONObject()
            .put("phone", phone)
            .put("password", password)
            .put("device_name", "Android phone")
            .put("platform", "android")
        Repo.keepSession(
            Repo.api.post(PhoneAuth.PASSWORD_SET_PATH, body, null)
        )
    }
}
