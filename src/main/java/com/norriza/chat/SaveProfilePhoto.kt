/*
 * Encodes a picked image off the main thread and patches the profile avatar with it. On success it
 * updates the avatar state, Store and the caller; on failure it writes a note to photoNote.
 */
package com.norriza.chat

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Encode the picked photo and save it as the profile avatar. */
suspend fun saveProfilePhoto(
    ctx: Context,
    uri: Uri,
    photoNote: MutableState<String?>,
    onSaved: (JSONObject) -> Unit,
    avatar: MutableState<String>,
) {
    // encode off the main thread, then upload the avatar
    val dataUrl = withContext(Dispatchers.IO) { Avatars.fromUri(ctx, uri) }
    // When no data URL comes back, nothing is uploaded and saved stays null.
    val saved = dataUrl?.let {
        runCatching { Repo.patchMe(JSONObject().put("avatar", it)) }
    }
    if (saved != null && saved.isSuccess) {
        val u = saved.getOrThrow().optJSONObject("user") ?: JSONObject()
        // The server's avatar string is used if present; a blank one falls back to the locally
        // encoded data URL.
        avatar.value = u.optString("avatar").ifBlank { dataUrl.orEmpty() }
        Store.myAvatar = avatar.value
        onSaved(u)
    }
    when {
        dataUrl == null -> photoNote.value = "الصورة كبيرة أو مش مقروءة، جرّب صورة تانية"
        saved != null && saved.isFailure -> photoNote.value = saved.exceptionOrNull()?.message
    }
}
