package com.norriza.chat

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

@Composable
fun ColumnScope.ThemeAndWallpaperRows(settings: MutableState<JSONObject?>, scope: CoroutineScope, error: MutableState<String?>, onWallpaper: () -> Unit) {
    SettingRow("المظهر", labelOf(sStr(settings.value, "theme", "system"))) {
        // Each tap moves system → light → dark → system. A missing theme counts as system.
        // Store keeps it too, for App's night bit now and at the next start.
        Store.theme = cycle(sStr(settings.value, "theme", "system"), listOf("system", "light", "dark"))
        save(scope, settings, error, "theme", Store.theme)
    }
    // An empty wallpaper value shows the default label. Tapping opens the wallpaper page.
    val wallpaper = sStr(settings.value, "chat.wallpaper", "")
    SettingRow("خلفية المحادثة", wallpaper.ifEmpty { "افتراضي" }, onClick = onWallpaper)
}
