/*
 * Describes one-off side-effect requests such as navigation, messages, cue playback, and
 * credential or biometric prompts; because it is sealed, a when over Effect can cover every case
 * without an else branch.
 */
package ru.drabevan.app

import ru.drabevan.data.ParentBiometricOperation

internal sealed interface Effect {
    data class Navigate(val screen: Screen) : Effect
    data class PlayCue(val cue: LumiCue, val eventId: String) : Effect
    data object Back : Effect
    data class Message(val text: String) : Effect
    data object SaveFamilyFile : Effect
    data class GoogleCredential(
        val challengeId: String,
        val nonce: String,
        val clientId: String,
    ) : Effect
    data object ClearGoogleCredential : Effect
    data class AuthenticateParentBiometric(val operation: ParentBiometricOperation) : Effect
}
