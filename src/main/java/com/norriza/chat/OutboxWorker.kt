package com.norriza.chat

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.norriza.chat.flush as flushExt

/** Background retry: WorkManager runs this once the network is available,
 *  flushing the outbox. */
class OutboxWorker(ctx: Context, params: WorkerParameters) :
    CoroutineWorker(ctx, params) {
    override suspend fun doWork(): Result {
        // Repo.init also runs in NovaApp, so it must tolerate being called twice.
        Repo.init(applicationContext)
        // With no token, success ends this run without WorkManager retrying it.
        if (Store.token == null) return Result.success()
        // An item left pending, or any flush exception, asks WorkManager to rerun with backoff once the
        // network is available again.
        return try { if (Repo.flushExt(null)) Result.success() else Result.retry() } catch (_: Exception) { Result.retry() }
    }
    companion object {
        fun schedule(ctx: Context) {
            val req = OneTimeWorkRequest.Builder(OutboxWorker::class.java)
                .setConstraints(
                    Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
                )
                .build()
            WorkManager.getInstance(ctx)
                .enqueueUniqueWork("nova-outbox", ExistingWorkPolicy.REPLACE, req)
        }
    }
}
