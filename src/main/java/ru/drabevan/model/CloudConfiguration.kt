package ru.drabevan.model

import kotlinx.serialization.Serializable

/** Serializable cloud settings; every field falls back to its default when absent. */
@Serializable
data class CloudConfiguration(
    val googleClientId: String = "",
    val googleEnabled: Boolean = false,
    val modelEnabled: Boolean = false,
    val audioUploads: Boolean = false,
    val protocolVersion: Int = 1,
)
