package com.norriza.chat

import androidx.compose.runtime.MutableState

/** الأدمن · نص الشارة — يقصّه لـ 24 حرف. */
class AdminBadgeTextChange(private val badgeText: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) {
        // take counts UTF-16 chars, so longer or pasted text is cut silently.
        badgeText.value = value.take(24)
    }
}
