/*
 * Posts a new phone number for the current profile and returns the reply.
 */
package com.norriza.chat

import org.json.JSONObject

internal class SetPhoneCall(private val phone: String) {
    suspend operator fun invoke(): JSONObject =
        Repo.api.post("/api/profile/phone", JSONObject().put("phone", phone), Store.token)
}
