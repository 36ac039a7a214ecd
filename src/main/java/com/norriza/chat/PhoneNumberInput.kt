/*
 * Keeps only the digits of typed number text, up to fourteen, so "012-345" becomes "012345".
 */
package com.norriza.chat

import androidx.compose.runtime.MutableState

private class PhoneNumberInput(
    private val numberState: MutableState<String>
) : (String) -> Unit {
    override fun invoke(input: String) {
        numberState.value = input.filter { it.isDigit() }.take(14)
    }
}
