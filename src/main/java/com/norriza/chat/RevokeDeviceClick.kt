/*
 * Sets busy to the tapped device's id before launching the revoke coroutine, so the button
 * disables at once. The coroutine clears busy when the call ends, whether it succeeds or fails.
 */
package com.norriza.chat

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/** onClick lambda for the non-current device row's revoke button. */
internal class RevokeDeviceClick(
    private val d: JSONObject,
    private val scope: CoroutineScope,
    private val busy: MutableState<String?>,
    private val rows: MutableState<JSONArray?>,
    private val error: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        val id = d.optString("id"); busy.value = id
        scope.launch { RevokeDeviceCoroutine(id, scope, rows, error, busy).invoke() }
    }
}
