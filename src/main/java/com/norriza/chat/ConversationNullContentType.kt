/*
 * Content-type function that ignores its argument and returns null, so every item gets the same
 * type.
 */
package com.norriza.chat

val conversationNullContentType: (Any?) -> Any? = { null }
