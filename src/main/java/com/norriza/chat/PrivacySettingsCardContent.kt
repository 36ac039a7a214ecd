/*
 * Lays out the privacy card: a read-receipts switch showing "privacy.read_receipts" (fallback
 * true) that passes each new value to ReadReceiptsToggle, and a blocked-contacts row that calls
 * openBlockedAction with pageState.
 */
package com.norriza.chat

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

@Composable
internal fun ColumnScope.PrivacySettingsCardContent(
    settingsState: MutableState<JSONObject?>,
    scope: CoroutineScope,
    errorState: MutableState<String?>,
    pageState: MutableState<String?>,
) {
    // This trailing lambda is rebuilt on each composition, so it uses the current scope and
    // states.
    SettingSwitch("إشعارات القراءة", sBool(settingsState.value,
        "privacy.read_receipts", true)) { ReadReceiptsToggle(scope, settingsState, errorState, it) }
    // The click handler is created once and kept across recompositions, with the pageState it
    // got then.
    val onBlockedContacts = remember { { openBlockedAction(pageState) } }
    SettingRow("جهات محظورة", null, false, onBlockedContacts)
}
