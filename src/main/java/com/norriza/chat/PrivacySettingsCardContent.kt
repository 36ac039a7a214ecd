package com.norriza.chat

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Content of the privacy card. Settings are read on every composition, so the switches show the
 * latest saved values.
 */
@Composable
internal fun ColumnScope.PrivacySettingsCardContent(
    settingsDelegate: MutableState<JSONObject?>,
    scope: CoroutineScope,
    errorDelegate: MutableState<String?>,
    pageDelegate: MutableState<String?>,
) {
    // If the read-receipts key is missing, the switch shows as on.
    SettingSwitch("إشعارات القراءة", sBool(settingsDelegate.value,
        "privacy.read_receipts", true)) { ReadReceiptsToggle(scope, settingsDelegate, errorDelegate, it) }
    // The click handler is created once and kept across recompositions, with the pageDelegate it
    // got then.
    val onBlockedContacts = remember { { openBlockedAction(pageDelegate) } }
    SettingRow("جهات محظورة", null, false, onBlockedContacts)
}
