package com.norriza.chat

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException

/** The join dialog's @handle path (AppShellJoinAction); HomeScreen's compose button opens that dialog. */
internal suspend fun startDmAction(h: String, asking: MutableState<Boolean>, joinNote: MutableState<String?>) {
    // A failure (signed out, an unknown username, the network) opens the dialog again with its
    // reason; a cancellation is passed on.
    try { startDm(h) } catch (e: CancellationException) { throw e } catch (e: Exception) {
        joinNote.value = e.message ?: "فشل"; asking.value = true
    }
}
