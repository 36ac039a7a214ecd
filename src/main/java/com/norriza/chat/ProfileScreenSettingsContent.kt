/*
 * Builds the profile-editing form and sends its edits to the server. Each field lives in a
 * MutableState holder owned by the caller, so values survive recomposition and the caller sees
 * every edit. updateProfile wraps the PATCH so that a failure never throws into the UI and instead
 * returns a JSON object with ok set to false. Tapping save starts a coroutine in the passed scope.
 * That coroutine marks busy, clears the old note, trims the fields and calls updateProfile, then
 * either passes the returned user object to onSaved or shows the error under the button.
 */
package com.norriza.chat

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/** PATCH /api/me with the profile fields; a refused save comes back as {ok: false, error}. */
suspend fun Api.Companion.updateProfile(name: String, username: String, about: String): JSONObject = runCatching {
    // On success, updateProfile returns the same object patchMe gave back, with ok added, so its
    // other fields, such as the user object the save button reads, stay with it. If the exception
    // has a null message, org.json's put drops the error key, and the caller's optString fallback
    // then applies.
    Repo.patchMe(JSONObject().put("display_name", name).put("username", username).put("about", about)).put("ok", true)
}.getOrElse { JSONObject().put("ok", false).put("error", it.message) }

/**
 * Must be called inside a Column, since it is a ColumnScope extension; it adds one padded column
 * to that parent.
 */
@Composable
fun ColumnScope.ProfileScreenSettingsContent(
    avatarState: MutableState<String>,
    nameState: MutableState<String>,
    picker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    photoNoteState: MutableState<String?>,
    usernameState: MutableState<String>,
    aboutState: MutableState<String>,
    busyState: MutableState<Boolean>,
    scope: CoroutineScope,
    noteState: MutableState<String?>,
    onSaved: (JSONObject) -> Unit
) {
    // Delegating to the holders makes assignments such as name = it write through to the caller's
    // state; avatar and photoNote are val because this form only displays them.
    val avatar by avatarState
    var name by nameState
    val photoNote by photoNoteState
    var username by usernameState
    var about by aboutState
    var busy by busyState
    var note by noteState
                Column(modifier = Modifier.padding(16.dp)) {
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // Falls back to a placeholder initial while the name is blank
                        Avatars.View(avatar, name.ifBlank { "أ" }, 96.dp)
                        // Limits the system photo picker to images; the chosen Uri goes to the
                        // launcher's own callback, not to this composable.
                        TextButton(onClick = {
                            picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                        }) {
                            Text(if (avatar.isBlank()) "إضافة صورة" else "تغيير الصورة")
                        }
                        // Shown only while photoNote is non-null, in the same style as the save
                        // error below.
                        photoNote?.let {
                            Text(
                                it,
                                color = Color(0xFFB3261E),
                                fontSize = 12.sp
                            )
                        }
                        Spacer(Modifier.height(4.dp))
                    }
                    OutlinedTextField(
                        value = name,
                        onValueChange = { name = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("الاسم") },
                        singleLine = true
                    )
                    Spacer(Modifier.height(10.dp))
                    OutlinedTextField(
                        value = username,
                        onValueChange = { username = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("المعرف") },
                        singleLine = true
                    )
                    Spacer(Modifier.height(10.dp))
                    // Not singleLine, so the bio wraps and shows up to three lines.
                    OutlinedTextField(
                        value = about,
                        onValueChange = { about = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("نبذة") },
                        maxLines = 3
                    )
                    Spacer(Modifier.height(14.dp))
                    // Enabled only when no save is running, the name has non-blank text and the
                    // username is at least three characters long, counted on the raw text before
                    // the trim applied at send time.
                    Button(
                        onClick = {
                            scope.launch {
                                // Setting busy first disables the button for the whole request,
                                // which prevents a second save from starting in parallel; clearing
                                // note removes the previous error.
                                busy = true
                                note = null
                                // The username is trimmed and lowercased, so "Ali " is sent as
                                // "ali"; name and about are only trimmed.
                                val response = Api.updateProfile(
                                    name = name.trim(),
                                    username = username.trim().lowercase(),
                                    about = about.trim()
                                )
                                if (response.optBoolean("ok")) {
                                    // A success without a user object still calls onSaved, passing
                                    // an empty JSONObject.
                                    onSaved(response.optJSONObject("user") ?: JSONObject())
                                } else {
                                    // Uses the default message when the error key is absent, as
                                    // happens when the caught exception had no message.
                                    note = response.optString("error", "تعذر حفظ البيانات")
                                }
                                // Reset on both branches, because updateProfile returns a result
                                // rather than throwing on failure.
                                busy = false
                            }
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(48.dp),
                        enabled = !busy && name.isNotBlank() && username.length >= 3,
                        shape = RoundedCornerShape(14.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = novaBlue)
                    ) {
                        Text(if (busy) "جارٍ الحفظ…" else "حفظ التعديلات", fontWeight = FontWeight.Bold)
                    }
                    note?.let {
                        Spacer(Modifier.height(10.dp))
                        Text(
                            it,
                            color = Color(0xFFB3261E),
                            fontSize = 12.sp
                        )
                    }
                }
}
