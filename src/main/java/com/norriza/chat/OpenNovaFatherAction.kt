/*
 * No-argument action that opens the NovaFather chat on the IO dispatcher, writing the match into
 * the shared open state.
 */
package com.norriza.chat

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class OpenNovaFatherAction(
    private val scope: CoroutineScope,
    private val open: MutableState<ConversationEntity?>,
) : () -> Unit {
    override fun invoke() { scope.launch(Dispatchers.IO) { openNovaFatherChat(open) } }
}
