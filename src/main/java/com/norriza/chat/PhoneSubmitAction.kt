/*
 * Checks the entered number, joins the country and number digits into one "+"-prefixed string, and
 * starts phone sign-in on a coroutine. It then hands that string and the result to onStarted.
 */
package com.norriza.chat

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class PhoneSubmitAction(
    private val scope: CoroutineScope,
    private val numberState: MutableState<String>,
    private val errorState: MutableState<String?>,
    private val countryState: MutableState<String>,
    private val busyState: MutableState<Boolean>,
    private val onStarted: (String, PhoneStarted) -> Unit
) : () -> Unit {
    override fun invoke() {
        // Only digits are counted, so "12 34 5" has five and is rejected before any network call.
        if (numberState.value.filter { it.isDigit() }.length < 6) {
            errorState.value = "اكتب رقمك كامل."
            return
        }
        val cc = countryState.value.filter { it.isDigit() }
        val nn = numberState.value.filter { it.isDigit() }
        // E.164 form: "+" followed by country code and subscriber number digits
        val e164 = "+$cc$nn"
        busyState.value = true
        errorState.value = null
        scope.launch {
            try {
                val started = Repo.startPhone(e164)
                onStarted(e164, started)
            } catch (e: Exception) {
                Sound.play("thud")
                errorState.value = e.message ?: "حصلت مشكلة، جرب تاني."
            } finally {
                // This clears the busy flag whether startPhone succeeded or threw, including when
                // onStarted itself throws.
                busyState.value = false
            }
        }
    }
}
