package com.norriza.chat

/** One page of the welcome pager. */
internal data class WelcomePage(val title: String, val body: String, val glyph: String)
