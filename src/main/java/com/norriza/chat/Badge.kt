/*
 * Holds an optional text-and-emoji badge; blank parts become null, and a badge with no content
 * becomes no badge.
 */
package com.norriza.chat

data class Badge(val text: String?, val emoji: String?) {
    val isEmpty: Boolean
        get() = (text.isNullOrBlank()) && (emoji.isNullOrBlank())

    companion object {
        fun of(text: String?, emoji: String?): Badge? {
            val b = Badge(text?.trim()?.takeIf { it.isNotBlank() }, emoji?.trim()?.takeIf { it.isNotBlank() })
            return if (b.isEmpty) null else b
        }
    }
}
