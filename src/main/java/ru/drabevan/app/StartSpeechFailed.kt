/*
 * Handles a speech start failure for the current session only: it stops the session, records the
 * error with feedback, and retries the microphone when reading.
 */
package ru.drabevan.app

import kotlinx.coroutines.flow.update

internal fun LumiViewModel.startSpeechFailed(token: LearningSessionToken, forTopic: Boolean, error: String) {
    if (!voiceCurrent(token, forTopic)) return
    stopSpeechSession()
    this.state.update {
        it.copy(
            reading = it.reading.copy(
                feedback = if (forTopic) "Не удалось услышать речь. Попробуй ещё раз." else "Восстанавливаю микрофон…",
                listeningError = error
            )
        )
    }
    // Topic voice only asks the child to retry; reading restarts the microphone itself.
    if (!forTopic) {
        retryReadingMicrophone()
    }
}
