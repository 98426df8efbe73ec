package ru.drabevan.app

import androidx.navigation3.runtime.defaultContentKey

/**
 * Passes each route key to the navigation library's defaultContentKey.
 */
private val DefaultContentKeyProvider: (Any) -> Any =
    { key -> defaultContentKey(key) }
