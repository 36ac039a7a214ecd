/*
 * Saves a badge for one user when invoked with no arguments. It passes the shared admin state and
 * a success note to runAdminAction, together with a block that reads the user id, badge text and
 * emoji and then runs SetBadgeCall.
 */
package com.norriza.chat

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/** الأدمن · زرار حفظ الشارة — يضبط الشارة على المستخدم المحدّد؛ النص أو الإيموجي الفاضي بيتبعت null. */
class AdminBadgeSaveAction(
    private val userId: MutableState<String>,
    private val badgeText: MutableState<String>,
    private val badgeEmoji: MutableState<String>,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val fromId: MutableState<String>,
    private val note: MutableState<String?>,
    private val okNote: MutableState<String?>,
) : () -> Unit {
    override fun invoke() = runAdminAction(scope, busy, userId, fromId, note, okNote, "الشارة اتحفظت.") {
        val id = userId.value
        // Blank text becomes null instead of an empty string, so "  " is sent as null. Non-blank
        // text is sent untrimmed.
        val txt = badgeText.value.takeIf { it.isNotBlank() }
        val emo = badgeEmoji.value.takeIf { it.isNotBlank() }
        SetBadgeCall(txt, emo, id)()
    }
}
