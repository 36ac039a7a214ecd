/*
 * Sets the shared page key to "blocked" so that page opens.
 */
package com.norriza.chat

import androidx.compose.runtime.MutableState

internal fun openBlockedAction(pageState: MutableState<String?>) {
    pageState.value = "blocked"
}
