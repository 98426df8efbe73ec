/*
 * Closes the given offline voice.
 */
package ru.drabevan.app

import ru.drabevan.ai.OfflineVoice

internal fun closeWarmVoice(voice: OfflineVoice) {
    voice.close()
}
