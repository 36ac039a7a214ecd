package com.norriza.chat

/** Endpoint paths used for phone-code and password authentication. */
object PhoneAuth {
    const val START_PATH = "/api/auth/tg/start"
    const val VERIFY_PATH = "/api/auth/tg/verify"
    /**
     * Password paths sit outside the /api/auth/tg prefix used by the code flow.
     */
    const val PASSWORD_LOGIN_PATH = "/api/auth/password/login"
    const val PASSWORD_SET_PATH = "/api/auth/password/set"
}
