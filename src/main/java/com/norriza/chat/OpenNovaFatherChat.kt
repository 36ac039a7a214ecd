package com.norriza.chat

import androidx.compose.runtime.MutableState

// Opens the NovaFather DM: matches the id returned by startDm, otherwise falls back
// to the first conversation whose title contains "NovaFather".
internal suspend fun openNovaFatherChat(open: MutableState<ConversationEntity?>) {
    // A failed startDm leaves id null, so only the title match applies; a failed fetch opens
    // nothing.
    val id = runCatching { startDm("novafather") }.getOrNull()
    val list = runCatching { Repo.conversationsOnce() }.getOrDefault(emptyList())
    (list.firstOrNull { id != null && it.id == id }
        ?: list.firstOrNull { it.title.contains("NovaFather", ignoreCase = true) })
        ?.let { open.value = it }
}
