/*
 * Each rule is checked in order and the first match wins; a missing PIN blocks import and the app
 * whenever children or an import exist.
 */
package ru.drabevan.app

import ru.drabevan.model.CloudState

/** Chooses the next account screen from Google, cloud-import and profile facts. */
object AccountEntryPolicy {
    fun entry(
        cloud: CloudState,
        hasPin: Boolean,
        hasChildren: Boolean,
        parentUnlocked: Boolean,
    ): AccountEntry = when {
        !cloud.previouslyGoogleAuthenticated -> AccountEntry.GOOGLE
        // E.g. no PIN, import required and unlocked gives CREATE_PIN, not IMPORT_FAMILY.
        !hasPin && (hasChildren || cloud.importRequired) -> AccountEntry.CREATE_PIN
        cloud.importRequired && parentUnlocked -> AccountEntry.IMPORT_FAMILY
        cloud.importRequired -> AccountEntry.IMPORT_PIN
        !hasChildren -> AccountEntry.CREATE_CHILD
        else -> AccountEntry.APP
    }
}
