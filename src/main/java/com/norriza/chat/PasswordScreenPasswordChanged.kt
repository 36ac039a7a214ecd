/*
 * Stores the password text, cutting any longer input to its first 64 characters.
 */
package com.norriza.chat

import androidx.compose.runtime.MutableState

class PasswordScreenPasswordChanged(private val password: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) { password.value = value.take(64) }
}
