/*
 * Renders an about block: the title, the given version after a fixed label, a sticker license
 * credit and a short description paragraph, stacked top to bottom and start-aligned within 16 dp
 * padding.
 */
package com.norriza.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Declared on ColumnScope, so it can only be called inside a Column, though it lays out its own
 * nested Column.
 */
@Composable
fun ColumnScope.AboutVersionSection(version: String) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text("Nova", color = novaInk, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Text("نسخة " + version, color = novaInk2, fontSize = 13.sp)
        Spacer(Modifier.height(6.dp))
        Text("الملصقات: Twemoji (CC-BY 4.0)", color = novaInk2, fontSize = 12.sp)
        Spacer(Modifier.height(10.dp))
        // The 20 sp line height on 13 sp text gives the wrapped paragraph extra spacing.
        Text(
            "تطبيق محادثات بسيط: رسايل، حالات، وبوتات. الرسايل بتتشحن على سيرفر Nova وبتتخزن على جهازك عشان تقراها من غير نت.",
            color = novaInk2, fontSize = 13.sp, lineHeight = 20.sp
        )
    }
}
