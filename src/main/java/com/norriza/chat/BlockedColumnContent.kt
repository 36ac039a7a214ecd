/*
 * Shows a padded column with a single-line text field bound to the handle state and a full-width
 * button that blocks the entered handle. The handle, rows and error states are passed to the click
 * handler, which updates them from a coroutine launched in the given scope. Typing goes through a
 * remembered BlockedHandleSetter. The button is enabled only while the handle is not blank, so an
 * empty or spaces-only field cannot be submitted.
 */
package com.norriza.chat

import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONArray

/**
 * Builds the body as a composable object called with the card's ColumnScope; the scope itself
 * is not used.
 */
internal class BlockedColumnContent(private val handle: MutableState<String>, private val scope: CoroutineScope, private val rows: MutableState<JSONArray?>, private val error: MutableState<String?>) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // remember with no keys keeps one setter instance for the life of this composable,
                // so it is not rebuilt on each keystroke.
                OutlinedTextField(handle.value, remember { BlockedHandleSetter(handle) }, modifier = Modifier.fillMaxWidth(), label = { Text("بلوك فوري بالـ @يوزر") }, singleLine = true)
                Spacer(Modifier.height(12.dp))
                // A new click handler is built on each recomposition, but it reads handle.value
                // only when clicked, so it always uses the latest text.
                Button(
                    onClick = BlockedSearchClick(scope, handle, rows, error),
                    modifier = Modifier.fillMaxWidth().height(48.dp),
                    enabled = handle.value.isNotBlank(),
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = novaBlue)
                ) { Text("حظر") }
            }
    }
}
