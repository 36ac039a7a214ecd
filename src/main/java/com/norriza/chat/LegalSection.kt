/*
 * Two setting rows share one nullable state: null means neither document is shown, otherwise it
 * holds "terms" or "privacy".
 */
package com.norriza.chat

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
fun ColumnScope.LegalSection(legal: MutableState<String?>) {
    // Tapping the selected row clears it and tapping the other switches straight over, so at most
    // one is selected.
    SettingRow("شروط الاستخدام", if (legal.value == "terms") "إخفاء" else "", onClick = remember {
        { legal.value = if (legal.value == "terms") null else "terms" }
    })
    SettingRow("سياسة الخصوصية", if (legal.value == "privacy") "إخفاء" else "", onClick = remember {
        { legal.value = if (legal.value == "privacy") null else "privacy" }
    })
}
