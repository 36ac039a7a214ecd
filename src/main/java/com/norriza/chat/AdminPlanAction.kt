/*
 * Checks the plan id, then runs the plan change through runAdminAction with the shared form state
 * and a success message.
 */
package com.norriza.chat

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class AdminPlanAction(
    private val planId: MutableState<String>,
    private val note: MutableState<String?>,
    private val userId: MutableState<String>,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val fromId: MutableState<String>,
    private val okNote: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // Checked before runAdminAction, so a blank plan id launches nothing; it clears okNote and sets note.
        if (planId.value.isBlank()) {
            // okNote is cleared so an earlier success message does not stay beside this error, for
            // example when planId is "   ".
            okNote.value = null; note.value = "اكتب آي دي الخطة."
            return
        }
        runAdminAction(
            scope,
            busy,
            userId,
            fromId,
            note,
            okNote,
            "الخطة اتظبطت."
        ) {
            // Both values are read only when runAdminAction executes this block, not when invoke
            // is called.
            Repo.setPlan(userId.value, planId.value)
        }
    }
}
