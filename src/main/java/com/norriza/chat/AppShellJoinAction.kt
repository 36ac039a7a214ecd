package com.norriza.chat

import kotlinx.coroutines.Dispatchers
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * A non-empty link always wins over the handle; one ending in '/', like "a/b/", gives no code and
 * launches nothing.
 */
internal class AppShellJoinAction(
    private val scope: CoroutineScope,
    private val invite: MutableState<String>,
    private val handle: MutableState<String>,
    private val asking: MutableState<Boolean>,
    private val joinNote: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        val link = invite.value.trim()
        val h = handle.value.trim()
        // رمز الدعوة: آخر جزء من الرابط بعد الشرطة المائلة، دون معاملات الاستعلام
        val code = link.substringAfterLast('/').substringBefore('?').trim()
        when {
            link.isNotEmpty() && code.isNotEmpty() ->
                scope.launch { joinGroup(code, asking, joinNote) }
            link.isEmpty() && h.isNotEmpty() -> {
                // Only the handle path clears asking here; joinGroup gets asking itself.
                asking.value = false
                scope.launch(Dispatchers.IO) { startDmAction(h, asking, joinNote) }
            }
        }
    }
}
