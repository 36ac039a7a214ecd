/*
 * Archives each given conversation, swallowing individual failures, then resyncs once and leaves
 * selection mode even if every call failed.
 */
package com.norriza.chat

import androidx.compose.runtime.MutableState

internal suspend fun archiveSelected(ids: List<String>, selecting: MutableState<Boolean>, selected: MutableState<Set<String>>) {
    for (id in ids) runCatching { Repo.setArchived(id, true) }
    runCatching { Repo.syncConversations() }
    selecting.value = false; selected.value = emptySet()
}
