package com.norriza.chat

import org.json.JSONObject

// Password login with phone + password, then keep the returned session.
suspend fun passwordLogin(phone: String, password: String): Unit =
        Repo.keepSession(Repo.api.post(PhoneAuth.PASSWORD_LOGIN_PATH,
            JSONObject().put("phone", phone).put("password", password)
                .put("device_name", "Android phone").put("platform", "android"), null))
