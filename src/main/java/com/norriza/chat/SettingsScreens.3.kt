package com.norriza.chat

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import kotlinx.coroutines.launch
import org.json.JSONObject

// The single settings hub. All pages share the same settings object + patcher.
@Composable
fun SettingsTab() {
    var page by remember { mutableStateOf("root") }

    var settings by remember { mutableStateOf<JSONObject?>(null) }
    var me by remember { mutableStateOf<JSONObject?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // Fetches the signed-in user; a failure is shown through the error state.
    fun loadMe() {
        scope.launch {
            runCatching {
                // A response without "user" sets me to null without failing.
                me = Repo.me().optJSONObject("user")
            }.onFailure { error = it.message }
        }
    }

    fun save(path: String, value: Any?) {
        // Each save runs in its own coroutine, so overlapping saves can finish in any order, and
        // the last response to arrive decides what settings holds.
        scope.launch {
            runCatching {
                val body = nest(path, value)
                val res = Repo.patchSettings(body)
                // The server's copy replaces the local object, and a reply without "settings" sets
                // it to null.
                settings = res.optJSONObject("settings")
            }.onFailure { error = it.message }
        }
    }

    var files by remember { mutableStateOf<Int?>(null) }
    var bytes by remember { mutableStateOf<Long?>(null) }
    var failed by remember { mutableStateOf<String?>(null) }
}
