package com.norriza.chat

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONArray

/** Coroutine body launched by [RevokeDeviceClick]: calls the API, reloads the list on success, then clears the busy marker. */
internal class RevokeDeviceCoroutine(
    private val id: String,
    private val scope: CoroutineScope,
    private val rows: MutableState<JSONArray?>,
    private val error: MutableState<String?>,
    private val busy: MutableState<String?>,
) {
    suspend operator fun invoke() {
        // Failures land in error rather than propagating, and the list reloads only after a
        // successful revoke.
        runCatching { Repo.revokeDevice(id) }
            .onSuccess { loadDevices(scope, rows, error) }
            .onFailure { error.value = it.message }
        // Runs after either outcome, so the row's button re-enables.
        busy.value = null
    }
}
