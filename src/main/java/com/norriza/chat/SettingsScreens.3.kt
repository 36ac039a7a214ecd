package com.norriza.chat

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

// The single settings hub's loaders. All pages share the same settings object + patcher.

// Fetches the signed-in user; a failure is shown through the error state.
fun loadMe(scope: CoroutineScope, me: () -> JSONObject?, setMe: (JSONObject?) -> Unit, setError: (String?) -> Unit) {
    scope.launch {
        runCatching {
            // A response without "user" sets me to null without failing.
            setMe(Repo.me().optJSONObject("user"))
        }.onFailure { setError(it.message) }
    }
}

fun save(scope: CoroutineScope, settings: MutableState<JSONObject?>, error: MutableState<String?>, path: String, value: Any) {
    // Each save runs in its own coroutine, so overlapping saves can finish in any order, and
    // the last response to arrive decides what settings holds.
    scope.launch {
        runCatching {
            val body = nest(path, value)
            val res = Repo.patchSettings(body)
            // The server's copy replaces the local object, and a reply without "settings" sets
            // it to null.
            settings.value = res.optJSONObject("settings")
        }.onFailure { error.value = it.message }
    }
}
