package com.norriza.chat

import androidx.compose.runtime.MutableState

/** الأدمن · حقل المعرّف — يشيل المسافات من أوله وآخره. */
class AdminUserIdChange(private val userId: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) {
        // Only the ends are trimmed and inner spaces stay, so spaces-only input becomes empty.
        userId.value = value.trim()
    }
}
