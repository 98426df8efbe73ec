/*
 * Holds the screen on while an active learning screen is resumed, handing the flag back on pause
 * or disposal.
 */
package ru.drabevan.app

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalView
import androidx.lifecycle.compose.LifecycleResumeEffect

@Composable
fun LearningScreenAwake(active: Boolean) {
    if (!active) return
    val view = LocalView.current
    LifecycleResumeEffect(view) {
        // Saved so that a view already kept on stays on after pause.
        val previous = view.keepScreenOn
        view.keepScreenOn = true
        onPauseOrDispose { view.keepScreenOn = previous }
    }
}
