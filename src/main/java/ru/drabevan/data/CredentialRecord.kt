/*
 * Holds one serializable credential snapshot for a family. Every field has an empty, null, false
 * or zero default, so a bare instance carries no identity.
 */
package ru.drabevan.data

import kotlinx.serialization.Serializable

/**
 * With kotlinx serialization, fields missing from the input fall back to these defaults.
 */
@Serializable
data class CredentialRecord(
    val familyId: String = "",
    val role: String = "",
    val child: CloudSession? = null,
    val parentVault: String = "",
    val localImportId: String = "",
    val importResolved: Boolean = false,
    val lastSyncedAt: Long = 0L,
    val verifiedGoogleFamilyId: String = "",
    val credentialEpoch: String = "",
) {
    // True only when the Google-verified family is the one currently stored.
    val previouslyGoogleAuthenticated: Boolean
        get() = verifiedGoogleFamilyId.isNotBlank() && verifiedGoogleFamilyId == familyId
}
