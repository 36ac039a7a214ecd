package com.norriza.chat

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.json.JSONObject

/* ---------------- الملف الشخصي ---------------- */

@Composable
fun ProfileScreen(me: JSONObject?, onBack: () -> Unit, onSaved: (JSONObject) -> Unit) {
    // The fields are seeded from me only once; remember has no key, so a later me does not
    // overwrite edits in progress.
    val name = remember { mutableStateOf(me?.optString("display_name") ?: "") }
    val username = remember { mutableStateOf(me?.optString("username") ?: "") }
    val about = remember { mutableStateOf(me?.optString("about") ?: "") }
    val busy = remember { mutableStateOf(false) }
    val note = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // الصورة الحالية: من السيرفر، ولو فاضية نستخدم الكاش المحلي.
    val avatar = remember {
        // A blank server value falls back to Store.myAvatar, then to "". An empty avatar shows the
        // initial and the "add photo" label.
        val a = me?.optString("avatar") ?: ""
        mutableStateOf(if (a.isBlank()) (Store.myAvatar ?: "") else a)
    }
    val photoNote = remember { mutableStateOf<String?>(null) }
    val ctx = LocalContext.current

    // مُنتقي الصور.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri: Uri? ->
        if (uri != null) {
            // Clear the previous upload message so an old result is not shown during a new upload.
            photoNote.value = null
            // The upload runs in this screen's scope and reports back into photoNote and avatar.
            scope.launch { saveProfilePhoto(ctx, uri, photoNote, onSaved, avatar) }
        }
    }

    SubScreen("الملف الشخصي", onBack) {
        SettingsCard { ProfileScreenSettingsContent(avatar, name, picker, photoNote, username, about, busy, scope, note, onSaved) }
    }
}
