/*
 * Renders four privacy rows, each reading one dotted key from the settings JSON with "everyone" as
 * the default, and on tap passing save that key plus a value that cycle derives from the current
 * one and an option list.
 */
package com.norriza.chat

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

@Composable
internal fun ColumnScope.PrivacySettingsCard(
    settingsState: MutableState<JSONObject?>,
    scope: CoroutineScope,
    errorState: MutableState<String?>
) {
    SettingRow("آخر ظهور", labelOf(sStr(settingsState.value, "privacy.last_seen", "everyone"))) {
        // The lambda reads settingsState again when tapped, so cycle starts from the latest stored
        // value rather than the one shown at composition.
        save(scope, settingsState, errorState, "privacy.last_seen", cycle(sStr(settingsState.value, "privacy.last_seen", "everyone"), listOf("everyone", "contacts", "nobody")))
    }
    SettingRow("صورة الملف الشخصي", labelOf(sStr(settingsState.value, "privacy.profile_photo", "everyone"))) {
        save(scope, settingsState, errorState, "privacy.profile_photo", cycle(sStr(settingsState.value, "privacy.profile_photo", "everyone"), listOf("everyone", "contacts", "nobody")))
    }
    SettingRow("النبذة", labelOf(sStr(settingsState.value, "privacy.about", "everyone"))) {
        save(scope, settingsState, errorState, "privacy.about", cycle(sStr(settingsState.value, "privacy.about", "everyone"), listOf("everyone", "contacts", "nobody")))
    }
    SettingRow("مين يقدر يضيفني", labelOf(sStr(settingsState.value, "privacy.who_can_add_me", "everyone"))) {
        // This row lists only two options, so it never offers "nobody" for this key.
        save(scope, settingsState, errorState, "privacy.who_can_add_me", cycle(sStr(settingsState.value, "privacy.who_can_add_me", "everyone"), listOf("everyone", "contacts")))
    }
}
