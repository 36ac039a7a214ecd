/*
 * Launches the visual media picker limited to images through ImageOnly; the chosen Uri, or null on
 * cancel, goes to the launcher's callback.
 */
package com.norriza.chat

import androidx.activity.result.contract.ActivityResultContracts

class PickImageAction(private val gallery: androidx.activity.compose.ManagedActivityResultLauncher<androidx.activity.result.PickVisualMediaRequest, android.net.Uri?>) : () -> Unit { override fun invoke() { gallery.launch(androidx.activity.result.PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) } }
