package com.norriza.chat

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
 * Content of the privacy card. Settings are read on every composition, so the switches show the
 * latest saved values.
 */
internal class PrivacySettingsCardContent(
    private val settingsDelegate: MutableState<JSONObject>,
    private val scope: CoroutineScope,
    private val errorDelegate: MutableState<String>,
    private val pageDelegate: MutableState<String>,
) : Function3<ColumnScope, Composer, Int, Unit> {
    override operator fun invoke(cardScope: ColumnScope, composer: Composer, changed: Int) {
        sourceInformation(composer, "C237@10337L154,240@10544L20,240@10508L57:SettingsScreens.kt#7sxj1k")
        // The body runs again unless the inputs are unchanged and the composer allows skipping.
        // When it skips, the previous output stays.
        if (((changed and 81) != 16 || !composer.skipping)) {
            if (isTraceInProgress()) {
                traceEventStart(411908498, changed, -1,
                    "com.norriza.chat.SettingsTab.<anonymous>.<anonymous> (SettingsScreens.kt:237)")
            }
            // If the read-receipts key is missing, the switch shows as on.
            SettingSwitch("إشعارات القراءة", sBool(currentSettings(settingsDelegate),
                "privacy.read_receipts", true), ReadReceiptsHandler(scope, settingsDelegate,
                errorDelegate), composer, 6)
            composer.startReplaceableGroup(-1873904994)
            sourceInformation(composer, "CC(remember):SettingsScreens.kt#9igjgp")
            // The click handler is created once and kept across recompositions.
            var onBlockedContacts = composer.rememberedValue()
            // Composer.Empty means this slot was never filled. The handler is built on the first
            // composition and keeps the pageDelegate it got then.
            if (onBlockedContacts == Composer.Empty) {
                onBlockedContacts = BlockedContactsHandler(pageDelegate)
                composer.updateRememberedValue(onBlockedContacts)
            }
            composer.endReplaceableGroup()
            @Suppress("UNCHECKED_CAST")
            SettingRow("جهات محظورة", null, false, onBlockedContacts as () -> Unit, composer, 3078, 6)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
