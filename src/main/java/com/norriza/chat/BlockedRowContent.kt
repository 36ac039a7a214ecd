/*
 * Draws the blocked-users list from a shared JSONArray state. It shows a loading row while the
 * state is null and an empty-state row when the array has no entries. Otherwise it draws one row
 * per entry with the name, the handle and an unblock button. Each button gets its own
 * UnblockOnClick holding that row's id plus the same scope and states.
 */
package com.norriza.chat

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONArray

// Content of the blocked-users settings card.
class BlockedRowContent(private val rowsState: MutableState<JSONArray?>, private val scope: CoroutineScope, private val errorState: MutableState<String?>) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        // Null means the list has not been loaded yet.
        if (readRows(rowsState) == null) {
            SettingRow("بنحمّل…")
        } else if (readRows(rowsState)!!.length() == 0) {
            SettingRow("مفيش حد محظور")
        } else {
            for (j in 0 until readRows(rowsState)!!.length()) {
                val row = readRows(rowsState)!!.getJSONObject(j)
                // optString returns "" for a missing key, so an entry like {"user_id":"7"} still
                // yields id "7".
                var id = row.optString("id")
                // If both keys are missing, id stays "" and is passed on as is.
                if (id.length == 0) {
                    id = row.optString("user_id")
                }
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The weight makes the text column take the leftover width, which pushes the
                    // button to the end.
                    Column(Modifier.weight(1f)) {
                        var name = row.optString("display_name")
                        // Falls back to username when display_name is absent or empty.
                        if (name.length == 0) {
                            name = row.optString("username")
                        }
                        Text(name, color = novaInk, fontSize = 15.sp)
                        Text("@" + row.optString("username"), color = novaInk2, fontSize = 12.sp)
                    }
                    TextButton(onClick = UnblockOnClick(scope, id, rowsState, errorState)) {
                        Text("فك الحظر")
                    }
                }
            }
        }
    }
}

/**
 * Reading .value inside a composable makes the caller recompose when the list changes.
 */
private fun readRows(rows: MutableState<JSONArray?>): JSONArray? = rows.value
