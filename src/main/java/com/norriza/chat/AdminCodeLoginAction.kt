/*
 * Supplies a no-argument callback that passes runAdminAction the shared form state, a success
 * message and a block switching the user's login mode.
 */
package com.norriza.chat

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class AdminCodeLoginAction(
    private val userId: MutableState<String>,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val fromId: MutableState<String>,
    private val note: MutableState<String?>,
    private val okNote: MutableState<String?>
) : () -> Unit {
    override fun invoke() = runAdminAction(
        scope,
        busy,
        userId,
        fromId,
        note,
        okNote,
        "بقى بيدخل بكود."
    ) {
        // userId is read when the block runs, not when the action is built.
        Repo.setLoginMode(userId.value, "code")
    }
}
