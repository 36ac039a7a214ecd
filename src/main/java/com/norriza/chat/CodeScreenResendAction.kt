/*
 * Asks Repo for a new code for the same phone on a coroutine and installs the returned session,
 * restarting the cooldown and clearing the typed code.
 */
package com.norriza.chat

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class CodeScreenResendAction(private val scope: CoroutineScope, private val resending: MutableState<Boolean>, private val error: MutableState<String?>, private val phone: String, private val session: MutableState<PhoneStarted?>, private val left: MutableState<Int>, private val code: MutableState<String>) : () -> Unit {
    override fun invoke() {
        // Ignore taps while a resend is already in flight
        if (resending.value) return
        // Both flags change before launch, so a second tap is blocked even before the coroutine
        // runs.
        resending.value = true; error.value = null
        scope.launch {
            try {
                val again = Repo.startPhone(phone)
                // The cooldown restarts from the new session's cooldownSeconds.
                session.value = again; left.value = again.cooldownSeconds; code.value = ""
            } catch (e: Exception) { error.value = e.message ?: "معرفناش نبعت كود تاني، جرب بعد شوية." } finally { resending.value = false }
        }
    }
}
