/*
 * Writes each string it receives into the shared invite state, without trimming or checks.
 */
package com.norriza.chat

import androidx.compose.runtime.MutableState

internal class AppShellInviteChanged(
    private val invite: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        invite.value = value
    }
}
