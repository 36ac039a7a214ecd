/*
 * Deletes each given conversation, skipping failures so one error doesn't stop the rest, then
 * resyncs and clears the selection.
 */
package com.norriza.chat

import androidx.compose.runtime.MutableState

internal suspend fun deleteSelected(ids: List<String>, selecting: MutableState<Boolean>, selected: MutableState<Set<String>>) {
    for (id in ids) runCatching { Repo.deleteConversation(id) }
    runCatching { Repo.syncConversations() }
    selecting.value = false; selected.value = emptySet()
}
