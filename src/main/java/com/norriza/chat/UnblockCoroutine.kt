package com.norriza.chat

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONArray

// Unblocks the user, then reloads the blocked list or shows the failure message.
suspend fun unblockCoroutine(id: String, scope: CoroutineScope, rowsState: MutableState<JSONArray?>, errorState: MutableState<String?>) {
    // Any exception from the unblock is captured here instead of escaping the launched coroutine.
    // The list is reloaded only after a success.
    val result = runCatching { Repo.unblock(id) }
    if (result.isSuccess) {
        loadBlocked(scope, rowsState, errorState)
    }
    val ex = result.exceptionOrNull()
    if (ex != null) {
        setBlockedError(errorState, ex.message)
    }
}
