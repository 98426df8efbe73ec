package ru.drabevan.data

import android.content.Context
import javax.crypto.Cipher

class FamilyRepository(
    context: Context
) : AutoCloseable {
    /**
     * The application context keeps the store from retaining an Activity.
     */
    private val credentials = CloudCredentialStore(context.applicationContext)

    suspend fun beginParentBiometricUnlock(): Result<ParentBiometricOperation> = guarded {
        credentials.parentBiometrics.beginUnlock(parentBiometricBinding())
    }

    // Enrollment yields false; an unlock yields true once the released PIN opens the session.
    // The released PIN is wiped whether or not the unlock succeeds.
    suspend fun completeParentBiometric(operation: ParentBiometricOperation, cipher: Cipher): Result<Boolean> =
        guarded {
            val binding = parentBiometricBinding()
            when (operation.kind) {
                ParentBiometricKind.ENROLL -> {
                    // Enrollment needs an active parent session; the unlock branch skips this
                    // check because it is the path that opens one.
                    requireParent()
                    credentials.parentBiometrics.completeEnrollment(operation, cipher, binding)
                    false
                }
                ParentBiometricKind.UNLOCK -> {
                    val password = credentials.parentBiometrics.completeUnlock(operation, cipher, binding)
                    try {
                        // A false result becomes a FamilyFailure inside guarded, so true is
                        // returned only after the session opens.
                        if (!unlock(String(password))) {
                            throw FamilyFailure("Войдите по PIN. Временная блокировка действует и для биометрии.")
                        }
                        true
                    } finally {
                        password.fill('\u0000')
                    }
                }
            }
        }

    fun cancelParentBiometric(operation: ParentBiometricOperation) {
        credentials.parentBiometrics.cancel(operation)
    }

    suspend fun disableParentBiometric(): Result<Unit> = guarded {
        // Only a parent session may switch biometrics off.
        requireParent()
        credentials.invalidateParentBiometric()
    }
}
