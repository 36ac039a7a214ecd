/*
 * On each call, reads "notifications.tone" from the settings current at that moment, passes it
 * with four tone names to cycle, and hands cycle's result to save.
 */
package com.norriza.chat

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Takes settingsState before scope, unlike the sibling handlers, so positional call sites must
 * keep this order.
 */
internal class NotificationToneHandler(
    private val settingsState: MutableState<JSONObject?>,
    private val scope: CoroutineScope,
    private val errorState: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        save(this.scope, this.settingsState, this.errorState, "notifications.tone",
            cycle(sStr(this.settingsState.value, "notifications.tone", "default"),
                listOf("default", "note", "chime", "none")))
    }
}
