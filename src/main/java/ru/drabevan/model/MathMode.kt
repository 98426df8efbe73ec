/*
 * Serializable enum with two modes, SIMPLE and NOTEBOOK.
 */
package ru.drabevan.model

import kotlinx.serialization.Serializable

@Serializable
enum class MathMode { SIMPLE, NOTEBOOK }
