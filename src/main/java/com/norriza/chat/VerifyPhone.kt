/*
 * Sends the phone verification code without a token and stores the session from the response.
 */
package com.norriza.chat

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// أكّد رمز التحقق واحفظ الجلسة.
suspend fun Repo.verifyPhone(verificationId: String, code: String): Unit = withContext(Dispatchers.IO) {
    // These device fields identify the client as an Android phone.
    val body = JSONObject()
        .put("verification_id", verificationId)
        .put("code", code)
        .put("device_name", "Android phone")
        .put("platform", "android")
    keepSession(api.post(PhoneAuth.VERIFY_PATH, body, token = null))
}
