/*
 * Builds a single server-media summary row from three state holders.
 */
package com.norriza.chat

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Server storage summary: file count and total size. */
@Composable
fun ColumnScope.MediaSummaryRow(
    failed: MutableState<String?>,
    bytes: MutableState<Long?>,
    files: MutableState<Int?>,
) {
    // An error message takes priority. While the byte total is null the row shows a computing
    // note, and after that it shows the file count with humanSize of the bytes.
    val mediaValue = failed.value ?: if (bytes.value == null) "بنحسب…" else "${files.value} ملف · ${humanSize(bytes.value!!)}"
    SettingRow("الوسايط على السيرفر", mediaValue, false, null)
}
