/*
 * Marks each given conversation read, ignoring failed calls, then resyncs once and resets the
 * selection state.
 */
package com.norriza.chat

import androidx.compose.runtime.MutableState

internal suspend fun markSelectedRead(ids: List<String>, selecting: MutableState<Boolean>, selected: MutableState<Set<String>>) {
    for (id in ids) runCatching { Repo.markRead(id) }
    runCatching { Repo.syncConversations() }
    selecting.value = false; selected.value = emptySet()
}
