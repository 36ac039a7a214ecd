/*
 * Trims whitespace from typed text before storing it in the shared fromId state.
 */
package com.norriza.chat

import androidx.compose.runtime.MutableState

class AdminFromIdInput(
    private val fromId: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        fromId.value = value.trim()
    }
}
