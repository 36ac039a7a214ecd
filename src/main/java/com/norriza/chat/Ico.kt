/*
 * Holds icon glyphs as single-character strings for rendering with the icon font; the object
 * constants and extension properties are both read as Ico.Name.
 */
package com.norriza.chat

// Material icon font code points
object Ico {
    const val Chat = "\ue0b7" ; const val Status = "\ue917" ; const val Call = "\ue0b0"; const val More = "\ue5d4"
    const val Search = "\ue8b6"; const val Back = "\ue5c4"; const val Attach = "\ue226"; const val Mic = "\ue029"
    const val Send = "\ue163"; const val Check = "\ue5ca"; const val Close = "\ue5cd"
    const val Add = "\ue145"; const val Block = "\ue14b"; const val Video = "\ue04b"; const val Emoji = "\ue24e"
    const val Lock = "\ue897" ; const val Wallpaper = "\ue1d9"; const val Person = "\ue7fd"; const val Settings = "\ue8b8"; const val Mute = "\ue7f6"
}
/**
 * These are extension getters, not const, so they can't appear in annotations or other
 * compile-time contexts.
 */
val Ico.Photo get() = "\ue410"; val Ico.Mail get() = "\ue158"; val Ico.Web get() = "\ue894"; val Ico.At get() = "\ue0e6"
