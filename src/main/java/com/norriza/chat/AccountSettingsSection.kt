package com.norriza.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.json.JSONObject

@Composable
internal fun LazyItemScope.AccountSettingsSection(
    onSignOut: () -> Unit,
    meState: MutableState<JSONObject?>,
    pageState: MutableState<String>
) {
    SectionLabel("الحساب والإعدادات")
    SettingsCard {
        // Shows an empty number until meState holds the profile JSON; tapping switches the page
        // key to "account".
        SettingRow("رقم الموبايل", meState.value?.optString("phone_number").orEmpty()) { pageState.value = "account" }
        // Sign-out runs the caller's callback directly instead of changing the page key.
        SettingRow("تسجيل الخروج", onClick = onSignOut)
        SettingRow("المساعدة") { pageState.value = "help" }
        SettingRow("عن التطبيق") { pageState.value = "about" }
        SettingRow("حذف الحساب") { pageState.value = "delete" }
    }
}
