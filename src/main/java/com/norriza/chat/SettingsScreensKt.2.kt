package com.norriza.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray

// Loads the device list; on success it fills the rows, on failure it stores the error message.
fun devicesScreenLoad82(scope: CoroutineScope, rows: MutableState<JSONArray?>, error: MutableState<String?>) {
    // runCatching turns any exception from Repo.devices() into the error state, so a failed load
    // shows a message instead of escaping the coroutine.
    scope.launch {
        runCatching { Repo.devices() }
            .onSuccess { setDevicesRows(rows, it) }
            .onFailure { setDevicesError(error, it.message) }
    }
}

@Composable
fun BotsScreen(onBack: () -> Unit, onOpenNovaFather: () -> Unit) {
    // These remembered states live only while this screen stays in composition; leaving it drops
    // the rows, token and note.
    val rows = remember { mutableStateOf<JSONArray?>(null) }
    val token = remember { mutableStateOf<String?>(null) }
    val note = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // Keyed on Unit, this runs once when the screen enters composition, not again on
    // recomposition.
    LaunchedEffect(Unit) {
        loadBots(scope, rows, note)
    }

    SubScreen("\u0627\u0644\u0628\u0648\u062a\u0627\u062a", onBack) {
        SectionLabel("\u0627\u0639\u0645\u0644 \u0628\u0648\u062a")
        SettingsCard {
            Text(
                "NovaFather",
                modifier = Modifier.clickable(onClick = onOpenNovaFather).padding(16.dp)
            )
        }

        // A freshly issued token is only shown once.
        if (token.value != null) {
            SectionLabel("\u0627\u0644\u062a\u0648\u0643\u0646 \u2014 \u0647\u064a\u0638\u0647\u0631 \u0645\u0631\u0629 \u0648\u0627\u062d\u062f\u0629 \u0628\u0633")
            SettingsCard {
                Text(token.value ?: "", modifier = Modifier.padding(16.dp))
            }
        }

        SectionLabel("\u0628\u0648\u062a\u0627\u062a\u0643")
        SettingsCard { with(BotsScreenRowsContent(rows, busy, scope, token, note)) { Content() } }

        if (note.value != null) {
            Text(
                note.value!!,
                modifier = Modifier.padding(16.dp),
                color = Color(0xFFB3261E),
                fontSize = 12.5.sp
            )
        }

        Text(
            "\u0623\u0648\u0627\u0645\u0631 NovaFather: /newbot \u00b7 /mybots \u00b7 /token <username> \u00b7 /delete <username>",
            modifier = Modifier.padding(horizontal = 28.dp, vertical = 10.dp),
            color = novaInk3,
            fontSize = 12.sp
        )
    }
}
