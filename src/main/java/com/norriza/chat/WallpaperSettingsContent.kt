/*
 * Renders the wallpaper choices inside a settings column. One row opens the system photo picker,
 * and two rows write a fixed choice through Walls.set and then increment wallTick. The current
 * choice arrives as wallSpec and decides which row shows a check icon.
 */
package com.norriza.chat

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun ColumnScope.WallpaperSettingsContent(
    imgPick: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    wallSpec: String?,
    wallTick: MutableState<Int>
) {
    Column(Modifier.padding(12.dp)) {
        Row(Modifier.fillMaxWidth().clickable {
            // ImageOnly limits the picker to images. The picked Uri, or null on cancel, goes to
            // the callback registered with imgPick, not back into this function.
            imgPick.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
        }.padding(horizontal = 6.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("صورة من المعرض", fontSize = 15.sp, color = novaInk, modifier = Modifier.weight(1f))
            // A spec starting with "/" counts as a picked image path. For example, "/a.jpg" checks
            // this row, while Walls.DARK or null do not.
            if (wallSpec?.startsWith("/") == true) MIcon(Ico.Check, 18.dp, novaBlue)
        }
        // Bumping wallTick after writing the global wallpaper lets readers of that state react to the
        // new spec.
        Row(Modifier.fillMaxWidth().clickable(onClick = remember { { Walls.set(null, Walls.DARK); wallTick.value++ } }).padding(horizontal = 6.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("خلفية داكنة", fontSize = 15.sp, color = novaInk, modifier = Modifier.weight(1f))
            // Only exact equality with Walls.DARK checks this row, so a path spec never marks it.
            if (wallSpec == Walls.DARK) MIcon(Ico.Check, 18.dp, novaBlue)
        }
        // Passing null as the spec clears the stored choice; the first argument is null exactly as
        // in the dark row.
        Row(Modifier.fillMaxWidth().clickable(onClick = remember { { Walls.set(null, null); wallTick.value++ } }).padding(horizontal = 6.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("الافتراضي", fontSize = 15.sp, color = novaInk, modifier = Modifier.weight(1f))
            // A null wallSpec is the state the row above writes, so this check follows a reset
            // once the caller recomposes.
            if (wallSpec == null) MIcon(Ico.Check, 18.dp, novaBlue)
        }
    }
}
