/*
 * Handles the app sounds switch: first passes the new value to Sound.setEnabled with the context,
 * then hands it to save under "notifications.sounds" with the scope and both states.
 */
package com.norriza.chat

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class NotificationsSoundsHandler(
    private val ctx: Context,
    private val scope: CoroutineScope,
    private val settingsState: MutableState<JSONObject?>,
    private val errorState: MutableState<String?>,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        Sound.setEnabled(this.ctx, enabled)
        save(this.scope, this.settingsState, this.errorState, "notifications.sounds",
            enabled)
    }
}
