package com.norriza.chat

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray

/**
 * Fire-and-forget: a success replaces the rows, and a failure stores only the exception message,
 * which may be null.
 */
private fun loadBlocked(scope: CoroutineScope, rows: MutableState<JSONArray?>, error: MutableState<String?>) {
    scope.launch { runCatching { Repo.blocked() }.onSuccess { setBlockedRows(rows, it) }.onFailure { setBlockedError(error, it.message) } }
}

// ═══ الأجهزة المرتبطة ═══
@Composable
private fun DevicesScreen(onBack: () -> Unit) {
    // A null value means still loading, and an empty array means no devices. The card shows
    // different text for each.
    val rows = remember { mutableStateOf<JSONArray?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    // Holds the id of the device being revoked, so only that row shows as busy.
    val busy = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // The Unit key makes the first load run once per entry into the screen, not on every
    // recomposition.
    LaunchedEffect(Unit) { loadDevices(scope, rows, error) }
    SubScreen("الأجهزة المرتبطة", onBack) {
        SettingsCard {
            val list = devicesRowsValue(rows)
            if (list == null) {
                Text("جارٍ التحميل…", color = novaInk2, fontSize = 13.sp, modifier = Modifier.padding(16.dp))
            } else if (list.length() == 0) {
                Text("لا توجد أجهزة مرتبطة", color = novaInk2, fontSize = 13.sp, modifier = Modifier.padding(16.dp))
            } else {
                for (i in 0 until list.length()) DeviceRow(
                    device = list.getJSONObject(i),
                    busy = devicesBusyValue(busy) == list.getJSONObject(i).optString("id"),
                    onRevoke = {
                        val id = list.getJSONObject(i).optString("id")
                        setDevicesBusy(busy, id)
                        scope.launch {
                            // The list is reloaded only after a successful revoke. A failure keeps
                            // the old rows and shows the message below the card.
                            runCatching { Repo.revokeDevice(id) }.onSuccess { loadDevices(scope, rows, error) }.onFailure { e -> setDevicesError(error, e.message) }
                            // runCatching catches the failure, so the busy marker is cleared after
                            // either outcome.
                            setDevicesBusy(busy, null)
                        }
                    })
            }
        }
        val errorText = devicesErrorValue(error)
        if (errorText != null) Text(errorText, color = Color(0xFFB3261E), fontSize = 12.5.sp, modifier = Modifier.padding(16.dp))
        Text("ربط جهاز جديد بيتم من صفحة الويب بكود QR، ولسه مش مبني في التطبيق.", color = novaInk2, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 28.dp, vertical = 10.dp))
    }
}

private fun devicesRowsValue(rows: MutableState<JSONArray?>): JSONArray? = rows.value

private fun setDevicesRows(rows: MutableState<JSONArray?>, value: JSONArray?) {
    rows.value = value
}

private fun devicesErrorValue(error: MutableState<String?>): String? = error.value

private fun setDevicesError(error: MutableState<String?>, value: String?) {
    error.value = value
}

private fun devicesBusyValue(busy: MutableState<String?>): String? = busy.value

private fun setDevicesBusy(busy: MutableState<String?>, value: String?) {
    busy.value = value
}
