/*
 * Unregisters an OnlineCallback when a Compose DisposableEffect leaves composition, so network
 * changes stop updating state.
 */
package com.norriza.chat

import android.net.ConnectivityManager
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

class NetworkCallbackDisposable(private val scope: DisposableEffectScope, private val manager: ConnectivityManager, private val callback: OnlineCallback) : DisposableEffectResult {
    /**
     * Any exception from unregistering is swallowed.
     */
    override fun dispose() { runCatching { manager.unregisterNetworkCallback(callback) }}
}
