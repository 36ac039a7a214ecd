/*
 * Keeps only the digits of typed country text, up to four, so "+20 " becomes "20".
 */
package com.norriza.chat

import androidx.compose.runtime.MutableState

private class PhoneCountryInput(
    private val countryState: MutableState<String>
) : (String) -> Unit {
    override fun invoke(input: String) {
        countryState.value = input.filter { it.isDigit() }.take(4)
    }
}
