/*
 * Plays the tap sound, then opens the system photo picker limited to images; the picked Uri, or
 * null on cancel, goes to the callback the launcher was registered with.
 */
package com.norriza.chat

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts

// Opens the Android photo picker, limited to images.
internal class WallpaperImagePickAction(
    private val imgPick: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
) : () -> Unit {
    override fun invoke() {
                    Sound.play("tap")
                    imgPick.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
    }
}
