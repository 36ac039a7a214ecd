/*
 * Forwards a read-receipts switch change to save under a dotted privacy key.
 */
package com.norriza.chat

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

// Called when the read-receipts switch changes
internal fun ReadReceiptsToggle(
    scope: CoroutineScope,
    settingsState: MutableState<JSONObject?>,
    errorState: MutableState<String?>,
    checked: Boolean
) {
    // Passes the raw Boolean here, not one of the string options the privacy rows use.
    save(scope, settingsState, errorState, "privacy.read_receipts", checked)
}
