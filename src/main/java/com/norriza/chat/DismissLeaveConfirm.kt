/*
 * Callable that resets the shared confirmation flag to false; ShowLeaveConfirm sets the same kind
 * of flag to true.
 */
package com.norriza.chat

import androidx.compose.runtime.MutableState

// Hides the leave confirmation
private class DismissLeaveConfirm(
    private val confirmLeave: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        confirmLeave.value = false
    }
}
