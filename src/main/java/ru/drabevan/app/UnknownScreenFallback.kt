package ru.drabevan.app

import androidx.navigation3.runtime.NavEntry

/**
 * Builds no entry: any key that reaches it throws an IllegalStateException that names the key.
 */
internal val UnknownScreenFallback: (Any) -> NavEntry<Any> =
    { error("Unknown screen $it") }
