/*
 * Processes a speech result under the reading write lock, so results are handled one at a time.
 */
package ru.drabevan.app

import java.util.concurrent.CancellationException

import kotlinx.coroutines.sync.withLock

import ru.drabevan.ai.SpeechResult

internal suspend fun LumiViewModel.startSpeechRead(token: LearningSessionToken, forTopic: Boolean, result: SpeechResult) {
    try {
        readingWrites.withLock {
            onSpeech(result, token, forTopic)
        }
    } catch (failed: CancellationException) {
        throw failed
    } catch (failed: Exception) {
        // Errors from a session that is no longer current are dropped silently.
        if (voiceCurrent(token, forTopic)) {
            stopAudio()
            fail(failed.message ?: "Не удалось сохранить чтение")
        }
    }
}
