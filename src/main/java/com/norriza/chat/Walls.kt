package com.norriza.chat

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.File
import java.io.FileOutputStream

/** Wallpaper resolution + custom self-picked images.
 *  Spec strings (stored by [Store]): a named wallpaper, the path of a
 *  self-picked image, [DARK] for the solid, or null (theme default). */
object Walls {
    const val DARK = "dark"

    /**
     * Called on every use, so the folder is recreated if it has been deleted.
     */
    fun dir(ctx: Context) = File(ctx.filesDir, "walls").apply { mkdirs() }

    /** Effective wallpaper spec for a chat: per-chat choice if made, else
     *  the global default, else null (theme default). */
    fun spec(convId: String?): String? = Store.wall(convId) ?: Store.wall(null)

    /** Set a chat's wallpaper; null removes the per-chat choice. */
    fun set(convId: String?, v: String?) = Store.setWall(convId, v)

    /** Downscale a picked image into the private walls dir, store it as the
     *  chat's wallpaper and return its path, or null on failure. */
    fun saveImage(ctx: Context, convId: String?, uri: Uri): String? {
        // A null stream or any read error returns null.
        val bytes = runCatching {
            ctx.contentResolver.openInputStream(uri)?.use { it.readBytes() }
        }.getOrNull() ?: return null
        // Undecodable data yields null and ends here.
        val bmp = runCatching {
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        }.getOrNull() ?: return null
        val max = 1440
        val scaled = if (maxOf(bmp.width, bmp.height) > max) {
            // For example, 4000×3000 gives f = 0.36 and becomes 1440×1080, keeping the aspect
            // ratio.
            val f = max.toFloat() / maxOf(bmp.width, bmp.height)
            runCatching {
                Bitmap.createScaledBitmap(bmp, (bmp.width * f).toInt(), (bmp.height * f).toInt(), true)
            }.getOrNull() ?: bmp
        } else bmp
        // The chat id is sanitised so it cannot form path separators. Re-picking overwrites that
        // chat's single file.
        val f = File(dir(ctx), "wall-${(convId ?: "default").replace(Regex("[^A-Za-z0-9_-]"), "_")}.jpg")
        runCatching { FileOutputStream(f).use { scaled.compress(Bitmap.CompressFormat.JPEG, 86, it) } }
            .getOrElse { return null }
        // The path is stored only after the JPEG is fully written.
        Store.setWall(convId, f.absolutePath)
        return f.absolutePath
    }
}
