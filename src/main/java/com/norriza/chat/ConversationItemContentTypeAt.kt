/*
 * Turns a per-item content-type function into a lookup by position in a fixed list; an index
 * outside the list throws.
 */
package com.norriza.chat

fun <T> conversationItemContentTypeAt(contentType: (T) -> Any?, items: List<T>): (Int) -> Any? =
    { index -> contentType(items[index]) }
