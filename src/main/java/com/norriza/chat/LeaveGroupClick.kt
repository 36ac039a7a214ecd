/*
 * Click callback for the leave confirmation. It always hides the dialog. If no request is running,
 * it marks busy and launches leaveGroupCoroutine, which clears busy and then calls onLeft or sets
 * the error.
 */
package com.norriza.chat

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Closes the confirmation and leaves the group unless another request is running
private class LeaveGroupClick(
    private val scope: CoroutineScope,
    private val confirmLeave: MutableState<Boolean>,
    private val busy: MutableState<Boolean>,
    private val info: MutableState<GroupInfo?>,
    private val convId: String,
    private val onLeft: () -> Unit,
    private val error: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // The dialog closes even when the click is ignored because busy is already true.
        confirmLeave.value = false
        if (busy.value) return
        busy.value = true
        scope.launch {
            // Info is passed so the coroutine can find the current user's member entry.
            leaveGroupCoroutine(info, convId, busy, onLeft, error)
        }
    }
}
