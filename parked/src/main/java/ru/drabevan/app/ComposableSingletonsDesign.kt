package ru.drabevan.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import ru.drabevan.model.Coins

// Shared content lambda for the animated coin counter.
internal object `ComposableSingletons$DesignKt` {

    /**
     * The value is the count passed in by the animated content; during a transition this runs for
     * both the outgoing and incoming count.
     */
    internal val `lambda$1829463873`: @Composable AnimatedContentScope.(Long) -> Unit = { value: Long ->
        Text(
            text = Coins.format(value),
            fontWeight = FontWeight.Medium,
            fontFamily = numberFont,
        )
    }
}
