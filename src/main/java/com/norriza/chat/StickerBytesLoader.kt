package com.norriza.chat

import android.content.Context

/** Sticker asset bytes by code; null when the asset can't be read. */
object StickerBytesLoader {
    fun load(context: Context, code: String): ByteArray? = try {
        // use closes the asset stream even when readBytes throws.
        context.assets.open("stickers/$code.webp").use { it.readBytes() }
    } catch (_: Throwable) {
        null
    }
}
