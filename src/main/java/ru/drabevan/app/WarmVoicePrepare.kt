/*
 * Suspends until the given offline voice's prepare call returns.
 */
package ru.drabevan.app

import ru.drabevan.ai.OfflineVoice

internal suspend fun prepareWarmVoice(voice: OfflineVoice) {
    voice.prepare()
}
