package com.norriza.chat

import androidx.compose.runtime.MutableState

/** الأدمن · إيموجي الشارة — يقصّه لـ 4 حروف. */
class AdminBadgeEmojiChange(private val badgeEmoji: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) {
        // The limit is four UTF-16 chars, which a single emoji sequence can fill.
        badgeEmoji.value = value.take(4)
    }
}
