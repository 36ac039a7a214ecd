/*
 * Tab tap handler: plays the tap sound, then passes key to onPick.
 */
package com.norriza.chat

private class NavTabPick(
    private val onPick: (String) -> Unit,
    private val key: String,
) : () -> Unit {
    override fun invoke() {
        Sound.play("tap")
        onPick(key)
    }
}
