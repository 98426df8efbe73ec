/*
 * Serializable holder binding a family ID to a session; the device session defaults to null.
 */
package ru.drabevan.data

import kotlinx.serialization.Serializable

@Serializable
data class CloudLogin(
    val familyId: String,
    val session: CloudSession,
    val deviceSession: CloudSession? = null
)
