package com.norriza.chat

import kotlinx.coroutines.Dispatchers
import androidx.compose.runtime.MutableState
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
internal fun loadStatuses(scope: CoroutineScope, mineStatuses: MutableState<JSONArray?>, people: MutableState<List<StatusPerson>>) {
    scope.launch(Dispatchers.IO) {
        // On failure neither field changes, so earlier statuses and people remain.
        runCatching { statusFeed() }.onSuccess { out ->
            mineStatuses.value = out.optJSONArray("mine")
            people.value = StatusPerson.list(out.optJSONArray("others"))
        }
    }
}

/** The feed's own statuses and the other people; a failed fetch gives neither. */
internal suspend fun fetchStatuses(): Pair<JSONArray?, List<StatusPerson>> =
    runCatching { statusFeed() }.getOrNull().let { out -> out?.optJSONArray("mine") to StatusPerson.list(out?.optJSONArray("others")) }
