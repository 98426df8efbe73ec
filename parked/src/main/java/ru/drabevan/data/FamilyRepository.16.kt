package ru.drabevan.data

import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

// This file shows part 15 of the FamilyRepository class. It holds the cloud disconnect
// and family export operations, which run under the cloud mutex and the parent check.
// Members used here but declared in other parts:
//   fun parentUnlocked(): Boolean
//   fun requireParent()
//   suspend fun api(role: String): CloudApi
//   suspend fun ensureCanSwitch(s: String? = null)
//   private suspend fun chooseAvailableChild()
//   suspend fun updateCloudState()
//   private suspend fun <T> guarded(block: suspend () -> T): Result<T>
class FamilyRepository(
    private val credentials: CloudCredentialStore,
) : AutoCloseable {
    private val cloudMutex = Mutex()
    private val json = Json { ignoreUnknownKeys = true }

    @Volatile
    private var parentUntil = 0L

    suspend fun disconnectCloud(): Result<Unit> = guarded {
        // With no family ID there is nothing to disconnect, so this returns success without the
        // parent check.
        if (credentials.record.familyId.isEmpty()) return@guarded
        if (!parentUnlocked() || credentials.session("parent") == null) {
            throw FamilyFailure("Отключить семейный аккаунт может родитель")
        }
        cloudMutex.withLock {
            ensureCanSwitch()
            // Logout failures are ignored, only cancellation is passed on.
            runCatching { api("parent").logout(JsonObject(emptyMap())) }.onFailure { if (it is CancellationException) throw it }
            runCatching { api("child").logout(JsonObject(emptyMap())) }.onFailure { if (it is CancellationException) throw it }
            // Cleared only after both logout attempts, so each logout runs before the stored
            // credentials are gone.
            credentials.clear()
            // Resetting parentUntil drops any parent unlock along with the account.
            parentUntil = 0L
            chooseAvailableChild()
            updateCloudState()
        }
    }

    suspend fun exportFamily(): Result<String> = guarded {
        requireParent()
        // Sharing cloudMutex with disconnectCloud keeps an export from running while credentials
        // are being cleared.
        cloudMutex.withLock {
            val family = api("parent").exportFamily()
            json.encodeToString(family)
        }
    }
}
