package com.norriza.chat

import org.json.JSONObject

/** POST /api/auth/tg/start → the verification details. `link` is null when
 *  the server sends it blank or as the text "null". */
internal suspend fun startPhone(phone: String): PhoneStarted {
    val body =
        JSONObject()
            .put("phone", phone)
            .put("device_name", "Android phone")
            .put("platform", "android")
    val r = Repo.api.post(PhoneAuth.START_PATH, body, null)
    // Absent fields get defaults: 6-digit code, 60 s resend, 600 s lifetime, "code" mode, length
    // 8. Without setup_needed, setup is needed only when password_set is false.
    return PhoneStarted(
        verificationId = r.optString("verification_id"),
        link = r.optString("link").ifBlank { null }.takeIf { it != "null" },
        codeLength = r.optInt("code_length", 6),
        cooldownSeconds = r.optInt("resend_cooldown_seconds", 60),
        codeTtlSeconds = r.optInt("code_ttl_seconds", 600),
        loginMode = r.optString("login_mode").ifBlank { "code" },
        setupNeeded = r.optBoolean("setup_needed", !r.optBoolean("password_set", true)),
        minLength = r.optInt("min_length", 8),
    )
}
