/*
 * Callback that writes each new query text into shared state.
 */
package com.norriza.chat

import androidx.compose.runtime.MutableState

internal class SetQueryLambda(private val query: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) { query.value = value }
}
