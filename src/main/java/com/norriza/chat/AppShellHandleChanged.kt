/*
 * Writes each string it receives into the shared handle state, unchanged and untrimmed.
 */
package com.norriza.chat

import androidx.compose.runtime.MutableState

internal class AppShellHandleChanged(
    private val handle: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        handle.value = value
    }
}
