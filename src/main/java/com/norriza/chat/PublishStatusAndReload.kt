package com.norriza.chat

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONArray

internal suspend fun publishStatusAndReload(
    text: String,
    composing: MutableState<Boolean>,
    scope: CoroutineScope,
    mineStatuses: MutableState<JSONArray?>,
    people: MutableState<List<StatusPerson>>
) {
    // A publish failure is ignored, so the composer closes and statuses reload either way.
    runCatching { publishStatus(text) }
    composing.value = false
    loadStatuses(scope, mineStatuses, people)
}
