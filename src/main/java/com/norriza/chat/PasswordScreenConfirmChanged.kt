/*
 * Stores the confirmation text, cutting any longer input to its first 64 characters.
 */
package com.norriza.chat

import androidx.compose.runtime.MutableState

class PasswordScreenConfirmChanged(private val confirm: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) { confirm.value = value.take(64) }
}
