package com.norriza.chat

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// Queues the message; when offline, schedules the outbox worker to deliver it later.
class QueueOutgoingMessage(private val current: ConversationEntity, private val text: String, private val replyTo: Long?, private val ctx: Context, private val onlineState: MutableState<Boolean>) { suspend operator fun invoke(scope: CoroutineScope) { queue(current.id, text, replyTo); if (!onlineState.value) OutboxWorker.schedule(ctx) } }
