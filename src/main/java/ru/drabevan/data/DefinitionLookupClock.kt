/*
 * Supplies monotonic milliseconds since boot, deep sleep included, as a callable time source.
 */
package ru.drabevan.data

import android.os.SystemClock

internal object DefinitionLookupClock : () -> Long {
    override fun invoke(): Long = SystemClock.elapsedRealtime()
}
