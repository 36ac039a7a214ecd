/*
 * Renders the device list held in shared JSON state: a loading line while the state is null, an
 * empty-list line for a zero-length array, otherwise one row per device with its name and
 * platform. Each device not marked current gets a button wired to RevokeDeviceClick, which shares
 * the same rows, busy and error states. So the button disables while its id sits in busy, and the
 * list redraws once rows is replaced.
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

/** Body of the devices settings card (loading / empty / per-device rows with revoke buttons). */
internal class DevicesListContent(
    private val rows: MutableState<JSONArray?>,
    private val busy: MutableState<String?>,
    private val scope: CoroutineScope,
    private val error: MutableState<String?>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        // The null branch must come first, because the later branches dereference rows.value with
        // !!.
        when {
            rows.value == null -> SettingRow("بنحمّل…")
            rows.value!!.length() == 0 -> SettingRow("مفيش أجهزة")
            else -> (0 until rows.value!!.length()).forEach { i ->
                val d = rows.value!!.getJSONObject(i)
                // A missing "current" key reads as false, so such a device gets a revoke button.
                val isCurrent = d.optBoolean("current")
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(Modifier.weight(1f)) {
                        // A missing or empty name falls back to the generic label.
                        Text(d.optString("name").ifEmpty { "جهاز" }, color = novaInk, fontSize = 15.sp)
                        Text(
                            (if (isCurrent) "الجهاز الحالي · " else "") + d.optString("platform"),
                            color = novaInk2, fontSize = 12.sp
                        )
                    }
                    if (!isCurrent) {
                        TextButton(
                            onClick = RevokeDeviceClick(d, scope, busy, rows, error),
                            enabled = busy.value != d.optString("id")
                        ) {
                            Text("إلغاء الربط")
                        }
                    } else Text("هنا", color = novaInk3, fontSize = 12.sp)
                }
            }
        }
    }
}
