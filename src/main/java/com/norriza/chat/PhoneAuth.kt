package com.norriza.chat

import com.norriza.chat.verifyPhone as verifyPhoneTg
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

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

/** The phone sign-in calls as the auth screens use them: each returns a Result, and the phone
 *  goes out in E.164 form ("+201012345678"), whatever spacing it was shown with. */
object AuthApi {
    private fun e164(phone: String) = "+" + phone.filter { it.isDigit() }

    suspend fun phoneStart(country: String, number: String): Result<PhoneStarted> = withContext(Dispatchers.IO) {
        runCatching { startPhone(e164(country + number)) }
    }

    suspend fun phoneVerify(session: PhoneStarted?, code: String): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            val id = session?.verificationId
            if (id.isNullOrBlank()) throw IllegalStateException("لسه مفيش جلسة تحقق، اطلب الكود من جديد.")
            // Repo's member verifyPhone shadows the fuller extension in VerifyPhone.kt; the alias reaches it.
            Repo.verifyPhoneTg(id, code)
        }
    }

    suspend fun passwordSetup(phone: String, password: String): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching { SetPasswordCall(e164(phone), password)() }
    }

    suspend fun passwordLogin(phone: String, password: String): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching { com.norriza.chat.passwordLogin(e164(phone), password) }
    }
}
