/*
 * Shows the system biometric prompt for a parent operation and suspends until it resolves. It
 * returns the operation's cipher only when authentication succeeds with that same cipher instance.
 * Before showing anything, authenticate checks the companion's availability, which also supplies
 * the user-facing reason text. When biometrics are unavailable, the user presses the PIN button,
 * the prompt reports an error, the activity is finishing, or showing the prompt throws, the result
 * is null. Callers can then fall back to the PIN.
 */
package ru.drabevan.app

import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.hardware.fingerprint.FingerprintManager
import android.os.Build
import android.os.CancellationSignal
import androidx.core.content.ContextCompat
import javax.crypto.Cipher
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import ru.drabevan.data.ParentBiometricKind
import ru.drabevan.data.ParentBiometricOperation

class ParentBiometricPrompt(private val activity: Activity) {
    /**
     * Runs on the main thread, skipping a redispatch when already there, so the continuation and
     * the main-executor callbacks share one thread.
     */
    suspend fun authenticate(operation: ParentBiometricOperation): Cipher? = withContext(Dispatchers.Main.immediate) {
        suspendCancellableCoroutine { continuation ->
            val initialState = availability(activity)
            // The same check as the settings screen uses, so no prompt is shown when availability
            // would report false.
            if (!initialState.available) {
                continuation.resume(null)
                return@suspendCancellableCoroutine
            }
            val signal = CancellationSignal()
            // Cancelling the coroutine cancels the signal passed to authenticate below, which
            // stops the system prompt.
            continuation.invokeOnCancellation { signal.cancel() }
            val executor = ContextCompat.getMainExecutor(activity)
            val builder = BiometricPrompt.Builder(activity)
                .setTitle(
                    if (operation.kind == ParentBiometricKind.ENROLL) {
                        "Включить вход по биометрии"
                    } else {
                        "Вход для родителя"
                    }
                )
                .setSubtitle("Подтвердите биометрию этого устройства")
                .setNegativeButton("Использовать PIN", executor) { _, _ ->
                    if (continuation.isActive) continuation.resume(null)
                }
            // BIOMETRIC_STRONG is only requested on API 30 and above; older versions set no
            // authenticator restriction.
            if (Build.VERSION.SDK_INT >= 30) {
                builder.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
            }
            if (Build.VERSION.SDK_INT >= 29) builder.setConfirmationRequired(true)

            val callback = object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    // Only the cipher bound to this operation is accepted.
                    val cipher = result.cryptoObject?.cipher?.takeIf { it === operation.cipher }
                    // The isActive checks here and in the other callbacks stop a second callback
                    // from resuming again, which would throw. An example is an error arriving
                    // after the negative button.
                    if (continuation.isActive) continuation.resume(cipher)
                }

                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    if (continuation.isActive) continuation.resume(null)
                }
            }
            // This is rechecked just before showing the prompt, so nothing appears for an already
            // cancelled request or a dying activity.
            if (!continuation.isActive || activity.isFinishing || activity.isDestroyed) {
                if (continuation.isActive) continuation.resume(null)
                return@suspendCancellableCoroutine
            }
            try {
                builder.build().authenticate(
                    BiometricPrompt.CryptoObject(operation.cipher),
                    signal,
                    executor,
                    callback
                )
            } catch (e: Exception) {
                // Any exception from build or authenticate becomes a null result instead of
                // propagating to the caller.
                if (continuation.isActive) continuation.resume(null)
            }
        }
    }

    companion object {
        /**
         * Checks run in order. A device without a secure lock screen is rejected first. On API 30
         * and above, the device must report BIOMETRIC_SUCCESS for strong biometrics. Below that,
         * it needs fingerprint hardware with enrolled fingerprints. For example, on API 28 with a
         * secure lock but no enrolled fingerprint, this returns available false with the
         * unavailable reason.
         */
        fun availability(context: Context): ParentBiometricUiState {
            val keyguard = context.getSystemService(KeyguardManager::class.java)
            if (keyguard == null || !keyguard.isDeviceSecure) {
                return ParentBiometricUiState(
                    reason = "Настройте блокировку и биометрию устройства. PIN Lumi остаётся доступен.",
                )
            }
            val hasBiometric = if (Build.VERSION.SDK_INT >= 30) {
                val manager = context.getSystemService(BiometricManager::class.java) ?: return ParentBiometricUiState(
                    reason = "Сильная биометрия недоступна. Используйте PIN.",
                    available = false,
                )
                // Only BIOMETRIC_SUCCESS counts; any other status, such as no hardware or nothing
                // enrolled, gives false.
                manager.canAuthenticate(
                    BiometricManager.Authenticators.BIOMETRIC_STRONG
                ) == BiometricManager.BIOMETRIC_SUCCESS
            } else {
                // The deprecated fingerprint API is the only check here, used where
                // BiometricManager.canAuthenticate with authenticators is missing.
                @Suppress("DEPRECATION")
                context.getSystemService(FingerprintManager::class.java)?.let {
                    it.isHardwareDetected && it.hasEnrolledFingerprints()
                } ?: false
            }
            return ParentBiometricUiState(
                reason = if (hasBiometric) {
                    "Биометрия хранится только на этом устройстве. PIN остаётся доступен."
                } else {
                    "Сильная биометрия недоступна. Используйте PIN."
                },
                available = hasBiometric,
            )
        }
    }
}
