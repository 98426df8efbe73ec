/*
 * Supplies milliseconds since boot from a monotonic clock.
 */
package ru.drabevan.data

import android.os.SystemClock

internal object FinishedClock: () -> Long {
    override fun invoke(): Long { return SystemClock.elapsedRealtime() }
}
