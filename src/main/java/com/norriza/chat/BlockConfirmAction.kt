package com.norriza.chat

import androidx.compose.runtime.MutableState

/** The "Block" confirm in the block-confirm dialog: closes the dialog, then blocks. */
internal class BlockConfirmAction(private val onBlock: () -> Unit, private val confirm: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        // Closing first keeps the dialog dismissed even if onBlock throws.
        confirm.value = false
        onBlock()
    }
}
