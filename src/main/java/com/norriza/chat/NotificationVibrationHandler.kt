/*
 * Forwards the vibration switch's new Boolean to save under the key "notifications.vibration",
 * together with the scope, settings state and error state held from construction.
 */
package com.norriza.chat

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class NotificationVibrationHandler(
    private val scope: CoroutineScope,
    private val settingsState: MutableState<JSONObject?>,
    private val errorState: MutableState<String?>,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        save(this.scope, this.settingsState, this.errorState,
            "notifications.vibration", enabled)
    }
}
