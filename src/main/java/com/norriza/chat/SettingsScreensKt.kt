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
fun loadBlocked(scope: CoroutineScope, rows: MutableState<JSONArray?>, error: MutableState<String?>) {
    scope.launch { runCatching { Repo.blocked() }.onSuccess { setBlockedRows(rows, it) }.onFailure { setBlockedError(error, it.message) } }
}

// ═══ الأجهزة المرتبطة ═══
@Composable
fun DevicesScreen(onBack: () -> Unit) {
    // A null value means still loading, and an empty array means no devices. The card shows
    // different text for each.
    val rows = remember { mutableStateOf<JSONArray?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    // Holds the id of the device being revoked, so only that row shows as busy.
    val busy = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // The Unit key makes the first load run once per entry into the screen, not on every
    // recomposition.
    LaunchedEffect(Unit) { devicesScreenLoad82(scope, rows, error) }
    SubScreen("الأجهزة المرتبطة", onBack) {
        SettingsCard { with(DevicesListContent(rows, busy, scope, error)) { invoke() } }
        val errorText = devicesErrorValue(error)
        if (errorText != null) Text(errorText, color = Color(0xFFB3261E), fontSize = 12.5.sp, modifier = Modifier.padding(16.dp))
        Text("ربط جهاز جديد بيتم من صفحة الويب بكود QR، ولسه مش مبني في التطبيق.", color = novaInk2, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 28.dp, vertical = 10.dp))
    }
}

private fun devicesRowsValue(rows: MutableState<JSONArray?>): JSONArray? = rows.value

fun setDevicesRows(rows: MutableState<JSONArray?>, value: JSONArray?) {
    rows.value = value
}

private fun devicesErrorValue(error: MutableState<String?>): String? = error.value

fun setDevicesError(error: MutableState<String?>, value: String?) {
    error.value = value
}

private fun devicesBusyValue(busy: MutableState<String?>): String? = busy.value

private fun setDevicesBusy(busy: MutableState<String?>, value: String?) {
    busy.value = value
}

fun setBlockedRows(rows: MutableState<JSONArray?>, value: JSONArray?) {
    rows.value = value
}

fun setBlockedError(error: MutableState<String?>, value: String?) {
    error.value = value
}

fun setBlockedHandle(handle: MutableState<String>, value: String) {
    handle.value = value
}

// ═══ المحظورين ═══
@Composable
fun BlockedScreen(onBack: () -> Unit) {
    // Null rows mean still loading; the handle field blocks a user by their exact @username.
    val rows = remember { mutableStateOf<JSONArray?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val handle = remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    LaunchedEffect(Unit) { loadBlocked(scope, rows, error) }
    SubScreen("المحظورين", onBack) {
        SettingsCard { BlockedColumnContent(handle, scope, rows, error)(this) }
        SettingsCard { BlockedRowContent(rows, scope, error)(this) }
        error.value?.let { Text(it, color = Color(0xFFB3261E), fontSize = 12.5.sp, modifier = Modifier.padding(16.dp)) }
    }
}
