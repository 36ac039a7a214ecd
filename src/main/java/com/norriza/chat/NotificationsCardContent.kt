/*
 * Lays out five notification rows in the column, each showing a value read from settingsState and
 * wired to a handler object that passes changes to save under the key that row reads.
 */
package com.norriza.chat

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Content of the notifications card. Its handlers are built again on each composition and read
 * settingsState only when invoked.
 */
@Composable
internal fun ColumnScope.NotificationsCardContent(
    settingsState: MutableState<JSONObject?>,
    ctx: Context,
    scope: CoroutineScope,
    errorState: MutableState<String?>,
) {
    // Unlike the other switches, the sounds fallback is Sound.enabled instead of a fixed true, and
    // only its handler also needs ctx.
    SettingSwitch("أصوات التطبيق", sBool(settingsState.value,
        "notifications.sounds", Sound.enabled), NotificationsSoundsHandler(ctx,
        scope, settingsState, errorState))
    SettingSwitch("الإشعارات", sBool(settingsState.value,
        "notifications.enabled", true), NotificationsEnabledHandler(scope,
        settingsState, errorState))
    // The tone row shows labelOf the stored tone and gets a no-argument handler, because that
    // handler works out the new value itself from the settings.
    SettingRow("نغمة الرسالة", labelOf(sStr(settingsState.value,
        "notifications.tone", "default")), false, NotificationToneHandler(settingsState,
        scope, errorState))
    SettingSwitch("الاهتزاز", sBool(settingsState.value,
        "notifications.vibration", true), NotificationVibrationHandler(scope,
        settingsState, errorState))
    SettingSwitch("معاينة الرسالة", sBool(settingsState.value,
        "notifications.previews", true), NotificationPreviewsHandler(scope,
        settingsState, errorState))
}
