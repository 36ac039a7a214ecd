/*
 * Suspends to pass the current fromId and toId values to Repo.replacePasswordNumber.
 */
package com.norriza.chat

import androidx.compose.runtime.MutableState

suspend fun adminReplacePasswordNumber(fromId: MutableState<String>, toId: MutableState<String>) {
    Repo.replacePasswordNumber(fromId.value, toId.value)
}
