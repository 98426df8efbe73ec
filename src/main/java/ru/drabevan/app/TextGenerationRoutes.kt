/*
 * Records which text-generation routes exist; available when either one does.
 */
package ru.drabevan.app

data class TextGenerationRoutes(
    val server: Boolean,
    val local: Boolean,
) {
    val available: Boolean
        get() = server || local
}
