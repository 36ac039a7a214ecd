/*
 * Click callback that guards the invite request with a shared busy flag and runs it in the given
 * scope; inviteLinkCoroutine clears the flag and fills either the link or the error state.
 */
package com.norriza.chat

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Starts the invite link request unless another request is running
private class InviteClick(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val convId: String,
    private val inviteLink: MutableState<String?>,
    private val error: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        if (busy.value) return
        // Busy is set before launching, so a repeated click that arrives before the coroutine runs
        // is already rejected.
        busy.value = true
        scope.launch {
            inviteLinkCoroutine(convId, busy, inviteLink, error)
        }
    }
}
