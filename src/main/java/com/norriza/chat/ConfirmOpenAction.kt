/*
 * Raises the shared confirm flag that CancelConfirmAction and BlockConfirmAction later clear.
 */
package com.norriza.chat

import androidx.compose.runtime.MutableState

/** Opens the block-confirm dialog. */
internal class ConfirmOpenAction(private val confirm: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        confirm.value = true
    }
}
