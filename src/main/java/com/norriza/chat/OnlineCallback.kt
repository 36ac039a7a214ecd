/*
 * Mirrors network availability into a Compose MutableState, setting it true when a network becomes
 * available and false when one is lost.
 */
package com.norriza.chat

import android.net.ConnectivityManager
import android.net.Network
import androidx.compose.runtime.MutableState

class OnlineCallback(private val onlineState: MutableState<Boolean>) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) { onlineState.value = true }
    override fun onLost(network: Network) { onlineState.value = false }
}
