package com.norriza.chat

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Content of the notifications card. Its handlers are built again on each composition and read
 * settingsDelegate only when invoked.
 */
@Composable
internal fun ColumnScope.NotificationsCardContent(
    settingsDelegate: MutableState<JSONObject?>,
    ctx: Context,
    scope: CoroutineScope,
    errorDelegate: MutableState<String?>,
) {
    // With no saved value, the sounds switch shows Sound.enabled rather than a fixed
    // default, so it matches the current device setting.
    SettingSwitch("أصوات التطبيق", sBool(settingsDelegate.value,
        "notifications.sounds", Sound.enabled), NotificationsSoundsHandler(ctx,
        scope, settingsDelegate, errorDelegate))
    SettingSwitch("الإشعارات", sBool(settingsDelegate.value,
        "notifications.enabled", true), NotificationsEnabledHandler(scope,
        settingsDelegate, errorDelegate))
    // The row label comes from labelOf. A missing tone is shown as default, the same
    // fallback NotificationToneHandler uses.
    SettingRow("نغمة الرسالة", labelOf(sStr(settingsDelegate.value,
        "notifications.tone", "default")), false, NotificationToneHandler(settingsDelegate,
        scope, errorDelegate))
    SettingSwitch("الاهتزاز", sBool(settingsDelegate.value,
        "notifications.vibration", true), NotificationVibrationHandler(scope,
        settingsDelegate, errorDelegate))
    SettingSwitch("معاينة الرسالة", sBool(settingsDelegate.value,
        "notifications.previews", true), NotificationPreviewsHandler(scope,
        settingsDelegate, errorDelegate))
}
