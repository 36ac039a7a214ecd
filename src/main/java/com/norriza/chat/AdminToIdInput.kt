/*
 * Trims whitespace from typed text before storing it in the shared toId state.
 */
package com.norriza.chat

import androidx.compose.runtime.MutableState

class AdminToIdInput(
    private val toId: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        toId.value = value.trim()
    }
}
