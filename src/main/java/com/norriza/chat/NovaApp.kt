package com.norriza.chat

import android.app.Application

class NovaApp : Application() {
    /**
     * Runs once per process before any activity or worker starts, so both subsystems are ready
     * first.
     */
    override fun onCreate() {
        super.onCreate()
        CrashLog.init(this)
        Repo.init(this)
    }
}
