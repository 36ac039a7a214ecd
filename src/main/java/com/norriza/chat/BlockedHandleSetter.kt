/*
 * Function object that forwards each new handle string, with its held state, to setBlockedHandle.
 */
package com.norriza.chat

import androidx.compose.runtime.MutableState

class BlockedHandleSetter(private val handleState: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) {
        setBlockedHandle(handleState, value)
    }
}
