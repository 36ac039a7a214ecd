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
    var name by remember { mutableStateOf(me?.optString("display_name") ?: "") }
    var username by remember { mutableStateOf(me?.optString("username") ?: "") }
    var about by remember { mutableStateOf(me?.optString("about") ?: "") }
    var busy by remember { mutableStateOf(false) }
    var note by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // الصورة الحالية: من السيرفر، ولو فاضية نستخدم الكاش المحلي.
    val avatarState = remember {
        // A blank server value falls back to Store.myAvatar, then to "". An empty avatar shows the
        // initial and the "add photo" label.
        val a = me?.optString("avatar") ?: ""
        mutableStateOf(if (a.isBlank()) (Store.myAvatar ?: "") else a)
    }
    var avatar by avatarState
    val photoNoteState = remember { mutableStateOf<String?>(null) }
    var photoNote by photoNoteState
    val ctx = LocalContext.current

    // مُنتقي الصور.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri: Uri? ->
        if (uri != null) {
            // Clear the previous upload message so an old result is not shown during a new upload.
            photoNote = null
            // The upload runs in this screen's scope and reports back into photoNote and avatar.
            scope.launch { saveProfilePhoto(ctx, uri, photoNoteState, onSaved, avatarState) }
        }
    }

    SubScreen("الملف الشخصي", onBack) {
        SettingsCard {
            // ===== الصورة الشخصية =====
            Column(Modifier.fillMaxWidth().padding(vertical = 6.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Box(Modifier.size(96.dp).clip(CircleShape).background(Brush.linearGradient(listOf(Saudi, Saudi))).border(2.dp, Gold, CircleShape), contentAlignment = Alignment.Center) {
                    // With a blank name, "أ" stands in so the circle is never empty.
                    if (avatar.isNotBlank()) Avatars.View(avatar, name.ifBlank { "أ" }, 92.dp)
                    else Text((name.ifBlank { "أ" }).take(1), color = Color.White, fontSize = 34.sp, fontWeight = FontWeight.ExtraBold)
                }
                Spacer(Modifier.height(10.dp))
                Button(onClick = { picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
                    colors = ButtonDefaults.buttonColors(containerColor = Saudi), shape = RoundedCornerShape(12.dp)) {
                    Text(if (avatar.isBlank()) "إضافة صورة" else "تغيير الصورة", color = Color.White, fontWeight = FontWeight.Bold, fontSize = 13.sp)
                }
                photoNote?.let { Text(it, color = novaInk2, fontSize = 12.sp) }
            }
            // ===== الاسم/اليوزر/النبذة =====
            OutlinedTextField(value = name, onValueChange = { name = it }, label = { Text("الاسم الظاهر") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            // Only ASCII letters, digits and '_' survive, lowercased; isLetterOrDigit alone would
            // also let Arabic letters through. For example, "Ali_9 ع!" becomes "ali_9".
            OutlinedTextField(value = username, onValueChange = { username = it.filter { c -> c.code < 128 && (c.isLetterOrDigit() || c == '_') }.lowercase() }, label = { Text("اسم المستخدم (إنجليزي)") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(value = about, onValueChange = { about = it }, label = { Text("نبذة (اختياري)") }, singleLine = false, maxLines = 4, modifier = Modifier.fillMaxWidth())
            Spacer(Modifier.height(8.dp))
            note?.let { Text(it, color = TgRed, fontSize = 12.sp, modifier = Modifier.padding(bottom = 6.dp)) }
            Button(
                onClick = {
                    busy = true; note = null; scope.launch {
                    try {
                        // Only these three fields are sent; name and about go out exactly as
                        // typed.
                        onSaved(Repo.patchMe(JSONObject().put("display_name", name).put("username", username).put("about", about)).optJSONObject("user") ?: JSONObject())
                    } catch (t: Throwable) {
                        note = "تعذر تحديث الملف"
                    } finally { busy = false }
                }
                },
                enabled = !busy, colors = ButtonDefaults.buttonColors(containerColor = Saudi),
                shape = RoundedCornerShape(14.dp), modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp)
            ) { Text("حفظ", color = Color.White, fontWeight = FontWeight.Bold) }
        }
    }
}
