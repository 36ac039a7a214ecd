package com.norriza.chat

import kotlinx.coroutines.CoroutineScope

// Reports the conversation as viewed; failures are swallowed.
internal fun updateViewStatus(id: String?): suspend CoroutineScope.() -> Unit = {
    runCatching { Repo.viewStatus(id!!) }
}
