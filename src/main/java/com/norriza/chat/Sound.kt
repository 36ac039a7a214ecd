package com.norriza.chat

import android.content.Context
import android.media.AudioAttributes
import android.media.SoundPool

/** أصوات قصيرة للواجهة عبر SoundPool، تُشغَّل بأسمائها. */
object Sound {
    private var pool: SoundPool? = null
    private val ids = HashMap<String, Int>()
    var enabled: Boolean = true

    /** يحمّل الأصوات مرّة واحدة؛ لا يفعل شيئاً إن حُمّلت من قبل. */
    fun init(ctx: Context) {
        if (pool != null) return
        // Reads the saved preference, overriding any value set on enabled before the first init.
        enabled = Store.sounds
        val p = SoundPool.Builder()
            .setMaxStreams(4)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build(),
            )
            .build()
        ids["tap"] = p.load(ctx, R.raw.tap, 1)
        ids["tick"] = p.load(ctx, R.raw.tick, 1)
        ids["pop"] = p.load(ctx, R.raw.pop, 1)
        ids["whoosh"] = p.load(ctx, R.raw.whoosh, 1)
        ids["chime"] = p.load(ctx, R.raw.chime, 1)
        ids["thud"] = p.load(ctx, R.raw.thud, 1)
        // Set last, so play() stays silent until every sound has been queued for loading.
        pool = p
    }

    /** [kind]: أحد الأسماء tap · tick · pop · whoosh · chime · thud؛ غيرها يُتجاهل. */
    fun play(kind: String, volume: Float = 0.45f) {
        if (!enabled) return
        val p = pool ?: return
        val id = ids[kind] ?: return
        // Playback errors are swallowed so a sound never breaks the caller.
        runCatching { p.play(id, volume, volume, 1, 0, 1f) }
    }

    /**
     * Turning sounds off keeps the pool loaded; turning on loads it only once.
     */
    fun setEnabled(ctx: Context, on: Boolean) {
        enabled = on
        Store.sounds = on
        if (on) init(ctx)
    }
}
