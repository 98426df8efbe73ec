/*
 * Common sealed type for task payloads; its variants must share this package and module.
 */
package ru.drabevan.model

import kotlinx.serialization.Serializable

@Serializable
sealed interface TaskPayload
