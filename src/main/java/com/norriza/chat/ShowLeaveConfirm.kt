/*
 * Callable that raises the shared flag; LeaveGroupClick and DismissLeaveConfirm lower it.
 */
package com.norriza.chat

import androidx.compose.runtime.MutableState

// Shows the leave confirmation
private class ShowLeaveConfirm(
    private val confirmLeave: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        confirmLeave.value = true
    }
}
