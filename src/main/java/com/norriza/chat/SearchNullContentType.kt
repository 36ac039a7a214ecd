/*
 * Content-type function that ignores its argument and returns null for every search item.
 */
package com.norriza.chat

val searchNullContentType: (Any?) -> Any? = { null }
