package com.norriza.chat

import androidx.compose.runtime.MutableState

// Requests an invite link; a blank link counts as missing and is reported as an error
internal suspend fun inviteLinkCoroutine(
    convId: String,
    busy: MutableState<Boolean>,
    inviteLink: MutableState<String?>,
    error: MutableState<String?>,
) {
    val result = runCatching { GroupApi.invite(convId) }
    // Cleared before the result is applied, so neither outcome leaves the invite button blocked.
    busy.value = false
    result.onSuccess { inviteLink.value = it.ifBlank { null }; if (it.isBlank()) error.value = "السيرفر مرجّعش رابط" }
    result.onFailure { error.value = it.message ?: "تعذر إنشاء الرابط" }
}
