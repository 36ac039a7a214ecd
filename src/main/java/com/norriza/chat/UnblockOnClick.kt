/*
 * Click handler that launches unblockCoroutine for one stored user id in the given scope, so the
 * suspending unblock does not block the click callback.
 */
package com.norriza.chat

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray

class UnblockOnClick(private val scope: CoroutineScope, private val id: String, private val rowsState: MutableState<JSONArray?>, private val errorState: MutableState<String?>) : () -> Unit {
    override fun invoke() {
        scope.launch {
            unblockCoroutine(id, scope, rowsState, errorState)
        }
    }
}
