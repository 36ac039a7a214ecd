/*
 * Turns a per-item key function into a lookup by position, reading items[index] on each call.
 */
package com.norriza.chat

fun <T> searchItemKeyAt(key: (T) -> Any?, items: List<T>): (Int) -> Any? = { index -> key(items[index]) }
