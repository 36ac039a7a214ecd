/*
 * Calls the wrapped retry function each time the action itself is invoked.
 */
package com.norriza.chat

class RetryAction(private val retry: () -> Unit) : () -> Unit { override fun invoke() { retry() } }
