/*
 * Launches the visual media picker limited to videos through VideoOnly; the chosen Uri, or null on
 * cancel, goes to the launcher's callback.
 */
package com.norriza.chat

import androidx.activity.result.contract.ActivityResultContracts

class PickVideoAction(private val video: androidx.activity.compose.ManagedActivityResultLauncher<androidx.activity.result.PickVisualMediaRequest, android.net.Uri?>) : () -> Unit { override fun invoke() { video.launch(androidx.activity.result.PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.VideoOnly)) } }
