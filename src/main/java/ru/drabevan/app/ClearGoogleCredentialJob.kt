/*
 * Forwards a credential-clearing request to clearGoogleCredential, suspending until it finishes.
 */
package ru.drabevan.app

import android.content.Context

internal class ClearGoogleCredentialJob(
    private val context: Context
) {
    suspend fun run() { clearGoogleCredential(context) }
}
