/*
 * Lets the user pick a chat wallpaper from a modal bottom sheet: a gallery image, the dark plain
 * style, or the default. The spec currently stored for the chat is read once through Walls.spec to
 * mark the selected row. Gallery picks are copied by Walls.saveImage on the IO dispatcher, while
 * the other two choices write straight away through Walls.set. Each successful change plays a tap
 * sound, calls onChanged, then onDismiss, so the caller can refresh before the sheet closes.
 */
package com.norriza.chat

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Bottom-sheet wallpaper picker for a chat. [convId] null = the global default.
 */
@Composable
fun WallpaperPicker(convId: String?, onDismiss: () -> Unit, onChanged: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val sheet = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    var busy by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf<String?>(null) }
    // Keyed on convId, so the spec is read again only when convId changes, not on every
    // recomposition.
    val current = remember(convId) { Walls.spec(convId) }

    val pick = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) {
            // The flag is set before the coroutine starts. That makes the gallery row show its
            // busy glyph and ignore taps at once, and it clears any earlier error.
            busy = true; err = null
            scope.launch {
                // Runs off the main thread; a null result means the image could not be stored and
                // shows the error text instead of closing.
                val path = withContext(Dispatchers.IO) { Walls.saveImage(ctx, convId, uri) }
                busy = false
                // busy is reset on both outcomes, so a failed save leaves the gallery row usable
                // for another try.
                if (path == null) err = "مش قادر أستخدم الصورة دي" else {
                    Sound.play("tap"); onChanged(); onDismiss()
                }
            }
        }
    }

    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheet, containerColor = novaSurface) {
        Column(Modifier.padding(horizontal = 18.dp).padding(bottom = 28.dp)) {
            Text("خلفية المحادثة", fontSize = 17.sp, fontWeight = FontWeight.Bold, color = Color(0xFFE6ECF8))
            Spacer(Modifier.height(4.dp))
            Text(
                if (convId == null) "بتتطبق على كل المحادثات" else "بتتطبق على المحادثة دي بس",
                fontSize = 12.sp, color = novaInk2,
            )
            Spacer(Modifier.height(14.dp))

            // A spec starting with "/" counts as a saved image path. The row gets the busy flag so
            // its icon changes while a save runs.
            WallRow("صورة من المعرض", "أي صورة من صورك", current?.startsWith("/") == true, busy) {
                // Stops a second picker from opening while the first image is still being saved.
                if (!busy) pick.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
            }
            // Stores Walls.DARK at once on the calling thread, with no busy state.
            WallRow("خلفية داكنة", "أسود مائل للأزرق بدون نقوش", current == Walls.DARK, false) {
                Sound.play("tap"); Walls.set(convId, Walls.DARK); onChanged(); onDismiss()
            }
            // A null spec is the default. Storing null for this chat, or for the global setting
            // when convId is null, makes it match current == null.
            WallRow("الافتراضي", "خلفية Nova الداكنة بالنقوش", current == null, false) {
                Sound.play("tap"); Walls.set(convId, null); onChanged(); onDismiss()
            }

            // Shown only after a failed save; the next pick clears it at the start.
            err?.let { Spacer(Modifier.height(8.dp)); Text(it, color = Color(0xFFFF8A80), fontSize = 12.5.sp) }
            Spacer(Modifier.height(10.dp))
            Text(
                "الصورة بتتحفظ على الجهاز بس، ومش بتترفع للسيرفر.",
                fontSize = 11.5.sp, color = Color(0xFF5C659E),
            )
        }
    }
}

/**
 * One tappable card showing an icon tile, a title and subtitle, and a check mark when selected.
 */
@Composable
private fun WallRow(title: String, sub: String, selected: Boolean, busy: Boolean, onClick: () -> Unit) {
    // The click sits after the background but before the inner padding. The whole rounded card is
    // tappable, while the outer vertical padding stays an unpainted gap between cards.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
            .background(Color(0xFF11182B), RoundedCornerShape(14.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier
                .size(38.dp)
                .background(
                    Brush.verticalGradient(listOf(NovaDark.BlueLight, NovaDark.Blue)),
                    RoundedCornerShape(11.dp),
                ),
            contentAlignment = Alignment.Center,
        ) {
            Text(if (busy) "…" else "◧", color = Color.White, fontSize = 17.sp)
        }
        Spacer(Modifier.width(12.dp))
        // The weight pushes the check mark against the right edge of the card.
        Column(Modifier.weight(1f)) {
            Text(title, fontSize = 14.5.sp, color = Color(0xFFE6ECF8))
            Text(sub, fontSize = 11.5.sp, color = novaInk2)
        }
        if (selected) Text("✓", color = Color(0xFF5B9CFF), fontSize = 17.sp, fontWeight = FontWeight.Bold)
    }
}
