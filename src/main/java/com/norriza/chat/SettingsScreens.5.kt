package com.norriza.chat

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.CoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.json.JSONArray

// ═══════════════════════════ الحساب: رقم الموبايل ═══════════════════════════
@Composable fun AccountScreen(onBack: () -> Unit, phone: String, onSignOut: () -> Unit) {
    // Input starts empty; the current number arrives separately as phone.
    val number = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val note = remember { mutableStateOf<String?>(null) }
    // This scope is cancelled when the screen leaves composition, stopping any request started
    // from it.
    val scope = rememberCoroutineScope()
    SubScreen("الحساب", onBack) {
        SectionLabel("رقم الموبايل")
        SettingsCard { accountPhoneSettings(phone, number, busy, scope, note) }
        SectionLabel("الحساب")
        SettingsCard { accountSignOutSettings(onSignOut) }
    }
}

// Current number, a field for a new one and its save row; the result goes to note.
@Composable
private fun ColumnScope.accountPhoneSettings(
    phone: String,
    number: MutableState<String>,
    busy: MutableState<Boolean>,
    scope: CoroutineScope,
    note: MutableState<String?>,
) {
    SettingRow("الرقم الحالي", phone.ifBlank { "—" })
    OutlinedTextField(number.value, { number.value = it.filter { c -> c.isDigit() || c == '+' } },
        label = { Text("رقم جديد") }, singleLine = true, modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp))
    SettingRow(if (busy.value) "بنحفظ…" else "حفظ الرقم", note.value) {
        if (!busy.value && number.value.isNotBlank()) {
            busy.value = true; note.value = null
            scope.launch {
                runCatching { Repo.setPhone(number.value) }
                    .onSuccess { note.value = "اتحفظ الرقم." }
                    .onFailure { note.value = it.message }
                busy.value = false
            }
        }
    }
}

@Composable
private fun ColumnScope.accountSignOutSettings(onSignOut: () -> Unit) = SettingRow("تسجيل الخروج", onClick = onSignOut)

// Fetches the bot list into rows; on failure the error message goes to note.
fun loadBots(
    scope: CoroutineScope,
    rows: MutableState<JSONArray?>,
    note: MutableState<String?>,
) {
    scope.launch {
        // On failure rows keeps its previous list; an exception without a message sets note to
        // null.
        runCatching { Repo.bots() }
            .onSuccess { rows.value = it }
            .onFailure { note.value = it.message }
    }
}
