/*
 * Flags computed from CloudState by AccountAccessPolicy.capabilities.
 */
package ru.drabevan.model

data class AccountCapabilities(
    val canUseCachedFamily: Boolean,
    val canRequestServerStories: Boolean,
    val canRequestServerDefinitions: Boolean,
    val requiresGoogleLogin: Boolean,
)
