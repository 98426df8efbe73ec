package ru.drabevan.app

/**
 * Gives each route key's string form as its content key, as the navigation library's default
 * (defaultContentKey, no longer public API) does.
 */
internal val DefaultContentKeyProvider: (Any) -> Any =
    { key -> key.toString() }
