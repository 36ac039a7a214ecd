/*
 * Pins or unpins every given conversation according to toPin, tolerating failures, then resyncs
 * and exits selection mode.
 */
package com.norriza.chat

import androidx.compose.runtime.MutableState

internal suspend fun pinSelected(ids: List<String>, toPin: Boolean, selecting: MutableState<Boolean>, selected: MutableState<Set<String>>) {
    for (id in ids) runCatching { Repo.setPinned(id, toPin) }
    runCatching { Repo.syncConversations() }
    selecting.value = false; selected.value = emptySet()
}
