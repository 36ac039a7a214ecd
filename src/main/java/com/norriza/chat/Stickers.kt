package com.norriza.chat

/** Sticker codes; each one is a WebP asset at stickers/<code>.webp. */
object Stickers {
    val CODES = listOf(
        "1f600","1f603","1f604","1f601","1f606","1f605","1f923","1f602",
        "1f642","1f643","1f609","1f60a","1f60d","1f970","1f618","1f617",
        "1f61b","1f61c","1f92a","1f928","1f610","1f636","1f60f","1f612",
        "1f644","1f62c","1f62f","1f632","1f634","1f637","1f60e","1f913",
        "1f9d0","1f615","1f61f","1f641","2639","1f971","1f624","1f621",
        "1f620","1f92c","1f608","1f47f","1f480","2620","1f921","1f479",
        "1f47b","1f44d","1f44e","1f44f","1f64c","1f64f","1f44a","270c",
        "1f91d","2764","1f525","1f389",
    )

    /**
     * Builds an asset URL, so the WebP must ship under assets/stickers in the APK.
     */
    fun path(code: String) = "file:///android_asset/stickers/$code.webp"
    fun fileName(code: String) = "sticker-$code.webp"
    /**
     * Checks only the prefix [fileName] adds; null is never a sticker, and the code is not checked
     * against [CODES].
     */
    fun isSticker(name: String?) = name != null && name.startsWith("sticker-")
}
