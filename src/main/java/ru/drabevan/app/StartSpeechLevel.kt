/*
 * Passes the live audio level into reading state, but only for the current voice session while
 * listening.
 */
package ru.drabevan.app

import kotlinx.coroutines.flow.update

internal fun LumiViewModel.startSpeechLevel(token: LearningSessionToken, forTopic: Boolean, level: Float) {
    if (!voiceCurrent(token, forTopic) || !state.value.reading.listening) return
    this.state.update {
        it.copy(reading = it.reading.copy(audioLevel = level))
    }
}
