/*
 * Turns a per-item key function into a lookup by position, reading items[index] each time it is
 * called.
 */
package com.norriza.chat

fun <T> conversationItemKeyAt(key: (T) -> Any?, items: List<T>): (Int) -> Any? = { index -> key(items[index]) }
