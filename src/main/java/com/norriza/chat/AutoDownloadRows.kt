/*
 * Shows two switches that control automatic media download, one for Wi-Fi and one for mobile data.
 * Each switch reads its state from the shared settings JSON and writes a change back through save
 * under the same key.
 */
package com.norriza.chat

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

@Composable
fun ColumnScope.AutoDownloadRows(settings: MutableState<JSONObject?>, scope: CoroutineScope, error: MutableState<String?>) {
    SettingSwitch("واي فاي", sBool(settings.value, "storage.auto_download_wifi", true)) {
        save(scope, settings, error, "storage.auto_download_wifi", it)
    }
    // Unlike the Wi-Fi row, which passes true, this row passes false as the third argument of
    // sBool.
    SettingSwitch("بيانات الموبايل", sBool(settings.value, "storage.auto_download_mobile", false)) {
        save(scope, settings, error, "storage.auto_download_mobile", it)
    }
}
