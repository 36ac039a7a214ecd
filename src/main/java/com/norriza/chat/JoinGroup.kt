package com.norriza.chat

import androidx.compose.runtime.MutableState

// Any failure of the join is reported as an invalid or expired code; on success the
// dialog closes and the conversation list is synced.
internal suspend fun joinGroup(code: String, asking: MutableState<Boolean>, joinNote: MutableState<String?>) {
    val ok = runCatching { GroupApi.join(code) }.isSuccess
    if (!ok) {
        joinNote.value = "الكود مش صح أو الرابط انتهى."
        return
    }
    // The dialog closes before syncing, so a sync failure neither reopens it nor sets a note.
    asking.value = false
    joinNote.value = null
    runCatching { Repo.syncConversations() }
}
