/*
 * Trims the typed plan id, so input " p1 " is stored as "p1".
 */
package com.norriza.chat

import androidx.compose.runtime.MutableState

class AdminPlanIdInput(
    private val planId: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        planId.value = value.trim()
    }
}
