package ru.drabevan.data

import android.content.Context
import android.os.SystemClock
import android.util.Base64
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import java.security.MessageDigest
import java.security.SecureRandom
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

class FamilyRepository private constructor(
    context: Context,
    private val scope: CoroutineScope
) : AutoCloseable {
    private val credentials = CloudCredentialStore(context.applicationContext)

    private val prefs: DataStore<Preferences> = context.applicationContext.familyDataStore
    private val pinKey = stringPreferencesKey("parent_pin")
    private val failures = intPreferencesKey("failed_attempts")
    private val lockedUntilKey = longPreferencesKey("locked_until")

    @Volatile private var parentUntil: Long = 0

    /** Задаёт родительский PIN. Если PIN уже задан, сменить его можно только в открытом родительском режиме. */
    suspend fun setPin(pin: String): Result<Unit> = guarded {
        // The first PIN can be set freely; replacing it needs open parent mode.
        if (hasPin()) requireParent()
        require(ParentPinPolicy.isValid(pin)) { "PIN должен содержать от 4 до 12 цифр" }
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val encoded = Base64.encodeToString(salt, Base64.NO_WRAP) + ":" +
            Base64.encodeToString(hash(pin, salt), Base64.NO_WRAP)
        prefs.edit {
            it[pinKey] = encoded
            it.remove(failures)
            it.remove(lockedUntilKey)
        }
        // The binding is derived from the stored salt:hash string, and a fresh salt changes that
        // string, so the old enrollment is dropped first.
        credentials.invalidateParentBiometric()
        // Родительский режим остаётся открытым пять минут.
        parentUntil = SystemClock.elapsedRealtime() + 300_000
        credentials.sealParent(pin)
    }

    /** Временно открывает родительский режим после проверки PIN с защитой от перебора. */
    suspend fun unlock(pin: String): Boolean = withContext(Dispatchers.IO) {
        val current = prefs.data.first()
        val lockedUntil = current[lockedUntilKey] ?: 0L
        // The lock deadline is persisted, so it uses wall-clock millis, which survive a restart;
        // the in-memory parent window uses elapsedRealtime instead.
        if (lockedUntil > System.currentTimeMillis()) return@withContext false
        val stored = current[pinKey] ?: return@withContext false
        // The stored value is "salt:hash", both Base64 without wrapping, as written by setPin.
        val parts = stored.split(':')
        val salt = Base64.decode(parts[0], Base64.NO_WRAP)
        val actual = hash(pin, salt)
        val expected = Base64.decode(parts[1], Base64.NO_WRAP)
        val ok = MessageDigest.isEqual(actual, expected)
        prefs.edit {
            if (ok) {
                it.remove(failures)
                it.remove(lockedUntilKey)
            } else {
                // The count is read and written inside one edit transaction, so concurrent wrong
                // attempts are not lost.
                val attempts = (it[failures] ?: 0) + 1
                it[failures] = attempts
                if (attempts >= FamilyConfig.PIN_ATTEMPTS) {
                    it[lockedUntilKey] = System.currentTimeMillis() + FamilyConfig.PIN_LOCK_MS
                    // The counter resets when the lock is set, so after it expires the full
                    // PIN_ATTEMPTS are available again.
                    it.remove(failures)
                }
            }
        }
        if (ok) {
            credentials.unlockParent(pin)
            // Родительский режим остаётся открытым пять минут.
            parentUntil = SystemClock.elapsedRealtime() + 300_000
        }
        ok
    }

    private suspend fun parentBiometricBinding(): ParentBiometricBinding {
        val store = credentials
        val pinHash = prefs.data.first()[pinKey]
            ?: throw FamilyFailure("Сначала установите PIN")
        return store.biometricBinding(pinHash)
            ?: throw FamilyFailure("Биометрию включает родитель после входа через Google")
    }

    suspend fun parentBiometricEnabled(): Boolean = withContext(Dispatchers.IO) {
        // A missing PIN or binding reports false rather than failing.
        runCatching {
            credentials.parentBiometrics.isEnabled(parentBiometricBinding())
        }.getOrDefault(false)
    }

    suspend fun beginParentBiometricEnrollment(
        pin: String
    ): Result<ParentBiometricOperation> = guarded {
        requireParent()
        // The PIN is checked again even in parent mode; a wrong entry counts toward the lockout,
        // and a right one extends the window.
        if (!unlock(pin)) {
            throw FamilyFailure("PIN не подошёл. После пяти попыток нужно подождать.")
        }
        credentials.parentBiometrics.beginEnrollment(parentBiometricBinding(), pin)
    }

}
