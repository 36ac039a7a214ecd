package com.norriza.chat

import androidx.compose.ui.graphics.Color

/** App palette, light + dark. */
internal object Tg {
    /**
     * Each line pairs a light and a dark value. The top byte FF makes every colour fully opaque.
     */
    val bgLight = Color(0xFFFFFFFF); val bgDark = Color(0xFF17212B)        // screen background
    val inkLight = Color(0xFF000000); val inkDark = Color(0xFFF5F8FA)       // body text
    val subLight = Color(0xFF919191); val subDark = Color(0xFF8D9AA5)       // subtitles / placeholders
    val timeLight = Color(0xFF969696); val timeDark = Color(0xFF7B8A97)     // timestamps
    val lineLight = Color(0xFFE7E7E7); val lineDark = Color(0xFF23303C)     // hairlines / separators
    val pillLight = Color(0xFFE7E7E7); val pillDark = Color(0xFF25313C)     // pills
    /**
     * There is no dark counterpart for this colour or for badgeGrey.
     */
    val chipIdleLight = Color(0xFFFFFFFF)                                   // idle chip fill
    val blue = Color(0xFF007AFF); val blueDark = Color(0xFF4DA3FF)          // accent
    val badgeGrey = Color(0xFFC3C3C8)                                       // grey badge
}
