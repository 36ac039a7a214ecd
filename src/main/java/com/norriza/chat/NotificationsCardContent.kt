package com.norriza.chat

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Content of the notifications card. Its handlers are built again on each composition and read
 * settingsDelegate only when invoked.
 */
internal class NotificationsCardContent(
    private val settingsDelegate: MutableState<JSONObject>,
    private val ctx: Context,
    private val scope: CoroutineScope,
    private val errorDelegate: MutableState<String>,
) : Function3<ColumnScope, Composer, Int, Unit> {
    override operator fun invoke(cardScope: ColumnScope, composer: Composer, changed: Int) {
        sourceInformation(composer,
            "C253@11013L205,257@11235L148,260@11400L270,263@11687L151,266@11855L155:SettingsScreens.kt#7sxj1k")
        // The body runs again unless the inputs are unchanged and the composer allows skipping.
        // When it skips, the previous output stays.
        if (((changed and 81) != 16 || !composer.skipping)) {
            if (isTraceInProgress()) {
                traceEventStart(2090885404, changed, -1,
                    "com.norriza.chat.SettingsTab.<anonymous>.<anonymous> (SettingsScreens.kt:253)")
            }
            // With no saved value, the sounds switch shows Sound.enabled rather than a fixed
            // default, so it matches the current device setting.
            SettingSwitch("أصوات التطبيق", sBool(currentSettings(settingsDelegate),
                "notifications.sounds", Sound.enabled), NotificationsSoundsHandler(this.ctx,
                this.scope, settingsDelegate, errorDelegate), composer, 6)
            SettingSwitch("الإشعارات", sBool(currentSettings(settingsDelegate),
                "notifications.enabled", true), NotificationsEnabledHandler(this.scope,
                settingsDelegate, errorDelegate), composer, 6)
            // The row label comes from labelOf. A missing tone is shown as default, the same
            // fallback NotificationToneHandler uses.
            SettingRow("نغمة الرسالة", labelOf(sStr(currentSettings(settingsDelegate),
                "notifications.tone", "default")), false, NotificationToneHandler(settingsDelegate,
                this.scope, errorDelegate), composer, 6, 4)
            SettingSwitch("الاهتزاز", sBool(currentSettings(settingsDelegate),
                "notifications.vibration", true), NotificationVibrationHandler(this.scope,
                settingsDelegate, errorDelegate), composer, 6)
            SettingSwitch("معاينة الرسالة", sBool(currentSettings(settingsDelegate),
                "notifications.previews", true), NotificationPreviewsHandler(this.scope,
                settingsDelegate, errorDelegate), composer, 6)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
