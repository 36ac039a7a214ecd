package com.norriza.chat

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class NotificationsSoundsHandler(
    private val ctx: Context,
    private val scope: CoroutineScope,
    private val settingsDelegate: MutableState<JSONObject?>,
    private val errorDelegate: MutableState<String?>,
) : Function1<Boolean, Unit> {
    override fun invoke(enabled: Boolean) {
        // The sound switch takes effect on the device before the value is saved. Nothing here
        // undoes it if saving fails.
        Sound.setEnabled(this.ctx, enabled)
        save(this.scope, this.settingsDelegate, this.errorDelegate, "notifications.sounds",
            enabled)
    }
}
