/*
 * Obtains a Google ID token through Credential Manager, turns sign-in failures into messages for
 * the user, and clears stored credential state. googleCredential builds a Sign in with Google
 * request from the effect's client ID and nonce, and it returns only the ID token from a custom
 * Google ID token credential. googleError maps the exceptions from that request to messages.
 * clearGoogleCredential does not depend on the other two functions.
 */
package ru.drabevan.app

import android.content.Context
import android.content.MutableContextWrapper
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.concurrent.CancellationException

/**
 * Suspends until the user finishes or dismisses the sign-in sheet, and any exception from
 * getCredential reaches the caller.
 */
internal suspend fun googleCredential(context: Context, effect: Effect.GoogleCredential): String {
    val option = GetSignInWithGoogleOption.Builder(effect.clientId)
        .setNonce(effect.nonce)
        .build()
    val request = GetCredentialRequest.Builder()
        .addCredentialOption(option)
        .build()
    val credential = CredentialManager.create(context)
        .getCredential(MutableContextWrapper(context), request).credential
    if (
        credential !is CustomCredential ||
        credential.type != GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
    ) {
        // Any other credential type ends up here, and googleError gives it the generic retry
        // message.
        throw IllegalArgumentException("Google вернул неподдерживаемый способ входа")
    }
    return GoogleIdTokenCredential.createFrom(credential.data).idToken
}

/**
 * Cancellation and no-credential are subtypes of GetCredentialException, so they are checked
 * before it.
 */
fun googleError(error: Exception): String = when (error) {
    is GetCredentialCancellationException ->
        "Вход через Google отменён. Можно попробовать снова."
    is NoCredentialException ->
        "Добавьте аккаунт Google на устройстве и попробуйте войти снова."
    is GetCredentialException ->
        "Не удалось войти через Google. Проверьте подключение и наличие аккаунта Google на устройстве."
    else -> "Не удалось подтвердить вход через Google. Попробуйте снова."
}

suspend fun clearGoogleCredential(context: Context) {
    try {
        CredentialManager.create(context).clearCredentialState(ClearCredentialStateRequest())
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (_: Exception) {
        // Failing to clear the stored credential state is ignored.
    }
}
