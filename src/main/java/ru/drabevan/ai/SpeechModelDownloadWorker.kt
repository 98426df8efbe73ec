/*
 * WorkManager builds this coroutine worker from the context and parameters it supplies, then calls
 * doWork.
 */
package ru.drabevan.ai

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

class SpeechModelDownloadWorker(
    context: Context,
    parameters: WorkerParameters
) : CoroutineWorker(context, parameters) {
    /**
     * Returning Result.failure() makes WorkManager mark the work as failed, without a retry.
     */
    override suspend fun doWork(): Result = Result.failure()
}
