package com.norriza.chat

import androidx.compose.runtime.MutableState

/** Opens the picker by setting [pick] to true. */
internal class PickOpenAction(private val pick: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        // Only ever sets the flag true; this action never closes the picker.
        pick.value = true
    }
}
