/*
 * Renders a list of bots from shared JSON state, with a button on each row that revokes that bot's
 * token. The rows, busy, token and note states are owned by the caller, so writes here recompose
 * whatever reads them. A revoke marks the bot busy and calls Repo.revokeBot in the given scope. On
 * success it stores the returned token and calls loadBots; on failure it puts the error message in
 * note. Busy is cleared either way.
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
import kotlinx.coroutines.launch
import org.json.JSONArray

internal class BotsScreenRowsContent(
    private val rows: MutableState<JSONArray?>,
    private val busy: MutableState<String?>,
    private val scope: CoroutineScope,
    private val token: MutableState<String?>,
    private val note: MutableState<String?>
) {
    @Composable
    fun ColumnScope.Content() {
        val list = rows.value
        when {
            // A null array shows a placeholder row, and an empty array shows a separate message
            // row.
            list == null -> SettingRow("بنحمّل…", null)
            list.length() == 0 -> SettingRow(
                "مفيش بوتات لسه",
                "ابدأ من NovaFather",
            )
            else -> (0 until list.length()).forEach { i ->
                val b = list.getJSONObject(i)
                // The id is captured for each row, so each button's lambda revokes its own bot.
                val id = b.optString("id")
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // weight(1f) gives the text column the width left over after the button.
                    Column(Modifier.weight(1f)) {
                        Text(b.optString("name"), color = novaInk, fontSize = 15.sp)
                        Text(
                            "@" + b.optString("username") + " · " + b.optString("token_prefix") + "…",
                            color = novaInk2,
                            fontSize = 12.sp,
                        )
                    }
                    TextButton(
                        onClick = {
                            busy.value = id
                            scope.launch {
                                // runCatching routes a thrown error to onFailure, so the coroutine
                                // still reaches the line that clears busy.
                                runCatching { Repo.revokeBot(id) }
                                    .onSuccess {
                                        token.value = it.optString("token")
                                        loadBots(scope, rows, note)
                                    }
                                    .onFailure { note.value = it.message }
                                // busy holds a single id, so clearing it re-enables the button on
                                // every row.
                                busy.value = null
                            }
                        },
                        // Disabled while this bot's revoke request is in flight
                        enabled = busy.value != id,
                    ) {
                        Text("إبطال التوكن")
                    }
                }
            }
        }
    }
}
