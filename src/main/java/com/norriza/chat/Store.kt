package com.norriza.chat

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.mutableStateOf
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/** Tiny at-rest storage (token, my id/name/avatar) in EncryptedSharedPreferences. */
object Store {
    private lateinit var prefs: SharedPreferences

    fun init(ctx: Context) {
        // Later calls are no-ops. Any property read before the first call throws, since prefs is
        // lateinit.
        if (::prefs.isInitialized) return
        val key = MasterKey.Builder(ctx).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
        // Key names and values are both encrypted under the Android Keystore master key.
        prefs = EncryptedSharedPreferences.create(
            ctx, "nova_secure", key,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }

    var token: String?
        get() = prefs.getString("token", null)
        set(v) = prefs.edit().putString("token", v).apply()
    var myId: String?
        get() = prefs.getString("me", null)
        set(v) = prefs.edit().putString("me", v).apply()
    var myName: String?
        get() = prefs.getString("name", null)
        set(v) = prefs.edit().putString("name", v).apply()
    var myAvatar: String?
        get() = prefs.getString("avatar", null)
        set(v) = prefs.edit().putString("avatar", v).apply()
    var pendingInvite: String?
        get() = prefs.getString("invite", null)
        set(v) = prefs.edit().putString("invite", v).apply()

    /** Whether the permission flow has been completed. */
    var permsDone: Boolean
        get() = prefs.getBoolean("perms_done", false)
        set(v) = prefs.edit().putBoolean("perms_done", v).apply()

    var perms: String
        get() = prefs.getString("perms", "") ?: ""
        set(v) = prefs.edit().putString("perms", v).apply()

    /** Global wallpaper setting, or null when none is chosen. */
    var wallpaper: String?
        get() = prefs.getString("wallpaper", null)
        set(v) = prefs.edit().putString("wallpaper", v).apply()

    /** Theme setting ("system", "light" or "dark"), kept beside the server's "theme"; a Compose
     *  state, so App's night bit follows a change at once. */
    var theme: String
        get() = themeNow.value
        set(v) { themeNow.value = v; prefs.edit().putString("theme", v).apply() }
    private val themeNow by lazy { mutableStateOf(prefs.getString("theme", "system") ?: "system") }

    /** Per-chat wallpaper; a null chat id means the default slot. Setting
     *  null removes the stored choice. */
    fun wall(convId: String?): String? = prefs.getString("wall_${convId ?: "default"}", null)
    fun setWall(convId: String?, v: String?) {
        val k = "wall_${convId ?: "default"}"
        // Removing rather than storing null lets [wall] fall back to the default slot.
        prefs.edit().apply { if (v == null) remove(k) else putString(k, v) }.apply()
    }

    /** Recently used emojis, newest first (max 24). */
    fun recentEmoji(): List<String> =
        (prefs.getString("emoji_recent", "") ?: "").split(",").filter { it.isNotBlank() }

    fun pushEmoji(e: String) {
        // Moves e to the front without duplicates and keeps 24. For example, [a, b, c] with b
        // pushed becomes [b, a, c].
        val next = (listOf(e) + recentEmoji().filter { it != e }).take(24)
        prefs.edit().putString("emoji_recent", next.joinToString(",")).apply()
    }

    /** When the trial started (epoch ms). 0 = not started yet. */
    var trialStartedAt: Long
        get() = prefs.getLong("trial_started", 0L)
        set(v) = prefs.edit().putLong("trial_started", v).apply()

    /** Ids of starred messages, kept on this device. */
    var starred: Set<String>
        get() = prefs.getStringSet("starred", emptySet()) ?: emptySet()
        set(v) {
            // Always pass a new set; the set returned by the getter must not be changed in place.
            prefs.edit().putStringSet("starred", v).apply()
        }

    /** First-login welcome card, shown once. */
    var welcomed: Boolean
        get() = prefs.getBoolean("welcomed", false)
        set(v) = prefs.edit().putBoolean("welcomed", v).apply()

    /** Sounds on/off. */
    var sounds: Boolean
        get() = prefs.getBoolean("sounds", true)
        set(v) = prefs.edit().putBoolean("sounds", v).apply()


    /**
     * Only login identity is wiped. Wallpapers, stars, emoji history, trial start and flags
     * survive sign-out.
     */
    fun clear() {
        prefs.edit().remove("token").remove("me").remove("name").remove("avatar").apply()
    }
}
