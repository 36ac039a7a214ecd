/*
 * Checks the typed code against the session's verification id on a coroutine, playing a sound and
 * calling onVerified only when Repo accepts it.
 */
package com.norriza.chat

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class CodeScreenVerifyAction(private val scope: CoroutineScope, private val session: MutableState<PhoneStarted?>, private val error: MutableState<String?>, private val busy: MutableState<Boolean>, private val onVerified: () -> Unit, private val code: MutableState<String>) : () -> Unit {
    override fun invoke() {
        val id = session.value?.verificationId
        // Without a verification id nothing is sent; only an error message is shown.
        if (id.isNullOrBlank()) { error.value = "لسه مفيش جلسة تحقق، اطلب الكود من جديد."; return }
        busy.value = true; error.value = null
        scope.launch {
            try {
                // If verifyPhone throws, the chime and onVerified are skipped and the catch block
                // plays a thud.
                Repo.verifyPhone(id, code.value)
                Sound.play("chime")
                onVerified()
            } catch (e: Exception) { Sound.play("thud"); error.value = e.message ?: "الكود مش مظبوط، جرب تاني." } finally { busy.value = false }
        }
    }
}
