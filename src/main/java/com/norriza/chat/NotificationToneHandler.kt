package com.norriza.chat

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class NotificationToneHandler(
    private val settingsDelegate: MutableState<JSONObject?>,
    private val scope: CoroutineScope,
    private val errorDelegate: MutableState<String?>,
) : Function0<Unit> {
    override fun invoke() {
        // The tone is read when the row is tapped, so repeated taps step on from the latest value.
        // A missing tone counts as default.
        save(this.scope, this.settingsDelegate, this.errorDelegate, "notifications.tone",
            cycle(sStr(this.settingsDelegate.value, "notifications.tone", "default"),
                listOf("default", "note", "chime", "none")))
    }
}
