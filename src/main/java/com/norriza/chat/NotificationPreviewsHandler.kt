package com.norriza.chat

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class NotificationPreviewsHandler(
    private val scope: CoroutineScope,
    private val settingsDelegate: MutableState<JSONObject?>,
    private val errorDelegate: MutableState<String?>,
) : Function1<Boolean, Unit> {
    override fun invoke(enabled: Boolean) {
        // This key must match the one NotificationsCardContent reads. Otherwise the switch falls
        // back to its default of on.
        save(this.scope, this.settingsDelegate, this.errorDelegate, "notifications.previews",
            enabled)
    }
}
