package ru.drabevan.app

import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.runtime.getValue
import androidx.compose.runtime.CompositionLocalProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint
class MainActivity : ComponentActivity() {
    /**
     * The viewModels() delegate keeps this model across configuration changes, so onCreate
     * reattaches.
     */
    private val model: LumiViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            // Collection pauses below STARTED, so state changes while stopped do not recompose.
            val state by model.uiState.collectAsStateWithLifecycle()
            // Reduced motion is on when either the system or the user setting asks for it
            val reducedMotion = systemReducedMotion() || state.settings.reducedMotion
            LumiTheme {
                CompositionLocalProvider(
                    LocalReducedMotion provides reducedMotion,
                ) {
                    LumiApp(state, model)
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        model.foreground()
    }

    /**
     * background() runs before super.onStop() and foreground() after super.onStart(), so the
     * model's foreground span stays inside the started lifecycle.
     */
    override fun onStop() {
        model.background()
        super.onStop()
    }
}
