/*
 * A button click handler that cleans up the entered handle and launches blockedSearch in the given
 * scope with the shared states.
 */
package com.norriza.chat

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray

internal class BlockedSearchClick(private val scope: CoroutineScope, private val handle: MutableState<String>, private val rows: MutableState<JSONArray?>, private val error: MutableState<String?>) : () -> Unit {
    override fun invoke() {
        // Trimming comes first so that a leading @ after spaces is still removed: "  @user1 "
        // becomes "user1".
        val h = handle.value.trim().removePrefix("@")
        scope.launch { blockedSearch(h, handle, scope, rows, error) }
    }
}
