/*
 * Supplies a no-argument callback that passes runAdminAction the shared form state, a success
 * message and a block acting on the user's badge.
 */
package com.norriza.chat

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class AdminBadgeClearAction(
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
        "الشارة اتشالت."
    ) {
        // SetBadgeCall is built and invoked at once, with null for both leading arguments.
        SetBadgeCall(null, null, userId.value)()
    }
}
