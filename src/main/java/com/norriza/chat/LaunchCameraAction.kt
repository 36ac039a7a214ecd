/*
 * Launches the Bitmap-returning launcher with a null input when invoked, and swallows any
 * exception thrown by launch.
 */
package com.norriza.chat

class LaunchCameraAction(private val rowScope: androidx.compose.foundation.layout.RowScope, private val launcher: androidx.activity.compose.ManagedActivityResultLauncher<Void?, android.graphics.Bitmap?>) : () -> Unit { override fun invoke() { kotlin.runCatching { launcher.launch(null) } } }
