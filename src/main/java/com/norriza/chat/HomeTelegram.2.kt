package com.norriza.chat

import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray

/**
 * Top-level state outlives any single composition and is shared by every reader.
 */
private var filter by androidx.compose.runtime.mutableStateOf("all")
private var selecting by androidx.compose.runtime.mutableStateOf(false)
private var selected by androidx.compose.runtime.mutableStateOf<Set<String>>(emptySet())
private var mineStatuses by androidx.compose.runtime.mutableStateOf<JSONArray?>(null)
private var people by androidx.compose.runtime.mutableStateOf<List<StatusPerson>>(emptyList())
private var openPerson by androidx.compose.runtime.mutableStateOf<StatusPerson?>(null)
private var composing by androidx.compose.runtime.mutableStateOf(false)
private var searchOpen by androidx.compose.runtime.mutableStateOf(false)
private var query by androidx.compose.runtime.mutableStateOf("")

// Fetches the status feed and fills the own statuses and the other people's list; a failed fetch is ignored.
private fun loadStatuses(scope: CoroutineScope) {
    scope.launch {
        // On failure neither field changes, so earlier statuses and people remain.
        runCatching { Repo.statusFeed() }.onSuccess { out ->
            mineStatuses = out.optJSONArray("mine")
            people = StatusPerson.list(out.optJSONArray("others"))
        }
    }
}
