/*
 * Writes each received Boolean straight into the shared viewOnce state.
 */
package com.norriza.chat

import androidx.compose.runtime.MutableState

class ViewOnceToggle(private val viewOnce: MutableState<Boolean>) : (Boolean) -> Unit { override fun invoke(value: Boolean) { viewOnce.value = value } }
