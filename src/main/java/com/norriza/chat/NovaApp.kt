package com.norriza.chat

import android.app.Application
import androidx.work.Configuration

class NovaApp : Application(), Configuration.Provider {
    // WorkManager starts on first use from this configuration (OutboxWorker.schedule).
    override val workManagerConfiguration: Configuration get() = Configuration.Builder().build()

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
