package com.norriza.chat

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONArray

internal suspend fun publishStatusAndReload(
    text: String,
    composing: MutableState<Boolean>,
    scope: CoroutineScope,
    mineStatuses: MutableState<JSONArray?>,
    people: MutableState<List<StatusPerson>>,
    error: MutableState<String?>,
) {
    // A failed publish keeps the composer open with its text and shows the reason there.
    runCatching { publishStatus(text) }.onFailure { error.value = it.message ?: "فشل"; return }
    error.value = null
    composing.value = false
    loadStatuses(scope, mineStatuses, people)
}
