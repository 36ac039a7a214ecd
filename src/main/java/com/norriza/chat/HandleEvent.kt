/*
 * Resyncs a conversation's messages for an event, swallowing every failure, a null id included.
 */
package com.norriza.chat

suspend fun Repo.handleEvent(convId: String?) {
    runCatching { syncMessages(convId!!) }
}
