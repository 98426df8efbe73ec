/*
 * Waits the given milliseconds, forgets the pending retry job, then resumes reading if ready.
 */
package ru.drabevan.app

internal suspend fun LumiViewModel.retryReadingMicrophoneAfter(wait: Long) {
    kotlinx.coroutines.delay(wait)
    readingRetryJob = null
    resumeReadingIfReady()
}
