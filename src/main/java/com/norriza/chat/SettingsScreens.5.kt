package com.norriza.chat

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray

// ═══════════════════════════ الحساب: رقم الموبايل ═══════════════════════════
@Composable private fun AccountScreen(onBack: () -> Unit, phone: String, onSignOut: () -> Unit) {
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

// Fetches the bot list into rows; on failure the error message goes to note.
private fun loadBots(
    scope: CoroutineScope,
    rows: MutableState<JSONArray>,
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
