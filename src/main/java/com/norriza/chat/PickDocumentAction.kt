package com.norriza.chat

class PickDocumentAction(private val docs: androidx.activity.compose.ManagedActivityResultLauncher<Array<String>, android.net.Uri?>) : () -> Unit { override fun invoke() { docs.launch(arrayOf("*/*")) } }
