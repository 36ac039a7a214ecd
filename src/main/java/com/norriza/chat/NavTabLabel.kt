/*
 * Draws a tab label as small semibold blue text; as an extension on AnimatedVisibilityScope it can
 * only be called inside an animated visibility block, and it is private to this file.
 */
package com.norriza.chat

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Tab label shown inside the tab's animated visibility block.
@Composable
private fun AnimatedVisibilityScope.NavTabLabel(label: String) {
    Text(
        label,
        modifier = Modifier.padding(start = 7.dp),
        color = novaBlue,
        fontSize = 12.5.sp,
        fontWeight = FontWeight.SemiBold,
    )
}
