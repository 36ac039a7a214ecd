package com.norriza.chat

import androidx.compose.runtime.MutableState

/** Closes the block-confirm dialog without doing anything else. */
internal class CancelConfirmAction(private val confirm: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        // onBlock is never called here; only the dialog flag changes.
        confirm.value = false
    }
}
