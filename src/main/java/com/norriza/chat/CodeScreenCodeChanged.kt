/*
 * Writes each edited code string into the shared state unchanged, replacing the previous value.
 */
package com.norriza.chat

import androidx.compose.runtime.MutableState

class CodeScreenCodeChanged(private val code: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) { code.value = value }
}
