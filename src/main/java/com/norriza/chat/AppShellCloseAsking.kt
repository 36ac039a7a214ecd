/*
 * Closes the asking prompt by setting the shared asking state to false.
 */
package com.norriza.chat

import androidx.compose.runtime.MutableState

internal class AppShellCloseAsking(
    private val asking: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        asking.value = false
    }
}
