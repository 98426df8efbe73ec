/*
 * Decides which text backends may run by masking availability flags with a mode.
 */
package ru.drabevan.app

import ru.drabevan.ai.TextGenerationMode

object TextGenerationPolicy {
    /**
     * AUTO passes both flags through; LOCAL and SERVER force the other route off. For example,
     * SERVER with both available gives server only.
     */
    fun routes(
        mode: TextGenerationMode,
        localAvailable: Boolean,
        serverAvailable: Boolean,
    ): TextGenerationRoutes = when (mode) {
        TextGenerationMode.AUTO -> TextGenerationRoutes(
            server = serverAvailable,
            local = localAvailable,
        )
        TextGenerationMode.LOCAL -> TextGenerationRoutes(
            server = false,
            local = localAvailable,
        )
        TextGenerationMode.SERVER -> TextGenerationRoutes(
            server = serverAvailable,
            local = false,
        )
    }

    /**
     * Stories ignore the mode and never route locally.
     */
    fun storyRoutes(
        serverAvailable: Boolean,
    ): TextGenerationRoutes = TextGenerationRoutes(
        server = serverAvailable,
        local = false,
    )
}
