/*
 * Checks a typed password and then either sets it for the first time or logs in with it for the
 * phone number, in a coroutine on the given scope. Results come back only through the shared
 * Compose states and onVerified.
 */
package com.norriza.chat

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class PasswordSubmitAction(
    private val minLength: Int,
    private val firstTime: Boolean,
    private val scope: CoroutineScope,
    private val passwordState: MutableState<String>,
    private val errorState: MutableState<String?>,
    private val confirmState: MutableState<String>,
    private val busyState: MutableState<Boolean>,
    private val phone: String,
    private val onVerified: () -> Unit
) : () -> Unit {
    override fun invoke() {
        if (passwordState.value.length < minLength) {
            errorState.value = "كلمة السر $minLength حروف على الأقل."
            return
        }
        // The confirmation is compared only during first-time setup, so a login never depends on
        // confirmState.
        if (firstTime && passwordState.value != confirmState.value) {
            errorState.value = "الكلمتين مش زي بعض."
            return
        }
        busyState.value = true
        errorState.value = null
        scope.launch {
            try {
                if (firstTime) Repo.setPassword(phone, passwordState.value)
                else Repo.passwordLogin(phone, passwordState.value)
                Sound.play("chime")
                onVerified()
            } catch (e: Exception) {
                Sound.play("thud")
                errorState.value = e.message ?: "معرفناش ندخلك، جرب تاني."
            } finally {
                // This runs after success and failure alike, so the busy flag is always lowered.
                busyState.value = false
            }
        }
    }
}
