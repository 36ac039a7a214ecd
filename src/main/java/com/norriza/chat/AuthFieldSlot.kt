package com.norriza.chat

import androidx.compose.runtime.Composable

/**
 * Calls content directly, adding no layout, padding or modifiers around it.
 */
@Composable
private fun AuthFieldSlot(content: @Composable () -> Unit) {
    content()
}
