/*
 * Shows the current error through AuthError inside an AnimatedVisibility scope, passing an empty
 * string when the error is null.
 */
package com.norriza.chat

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class CodeScreenErrorContent(private val error: MutableState<String?>) {
    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope) {
        with(scope) { Content() }
    }

    @Composable
    fun AnimatedVisibilityScope.Content() { AuthError(error.value ?: "") }
}
