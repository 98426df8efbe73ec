package ru.drabevan.app

import android.content.Context
import android.database.ContentObserver
import android.os.Handler

import androidx.compose.runtime.MutableState

internal class ReducedMotionObserver(
    private val context: Context,
    private val reducedMotion: MutableState<Boolean>,
    handler: Handler,
) : ContentObserver(handler) {
    /**
     * Rereads the system setting on every change rather than relying on selfChange.
     */
    override fun onChange(selfChange: Boolean) {
        reducedMotion.value = readSystemReducedMotion(context)
    }
}
