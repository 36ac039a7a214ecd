/*
 * Adapts onUnblock into a callable action object that forwards each invocation unchanged.
 */
package com.norriza.chat

internal class UnblockAction(private val onUnblock: () -> Unit) : () -> Unit {
    override fun invoke() = onUnblock()
}
