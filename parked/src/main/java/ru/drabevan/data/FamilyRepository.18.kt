package ru.drabevan.data

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import ru.drabevan.model.CloudState

// This file shows part of the FamilyRepository class: the device revocation and cloud sync
// operations, plus the helpers they rely on that are declared in other parts.
//   internal fun requireParent()
//   private suspend fun syncLocked()
//   internal suspend fun api(role: String): CloudApi
//   private suspend fun <T> guarded(block: suspend () -> T): Result<T>
class FamilyRepository private constructor(
    private val applicationContext: Context
) : AutoCloseable {

    internal val credentials = CloudCredentialStore(applicationContext)
    internal val cloudMutex = Mutex()
    private val mutableCloudState = MutableStateFlow(CloudState())

    suspend fun revokeDevice(id: String): Result<Unit> = guarded {
        requireParent()
        // The session check and the revoke run under cloudMutex so another cloud operation cannot
        // interleave between them.
        cloudMutex.withLock {
            // Revoking this phone's own parent or child session is refused here, so a
            // FamilyFailure is thrown instead of calling the API.
            if (id == credentials.session("parent")?.id || id == credentials.session("child")?.id) {
                throw FamilyFailure("Для этого телефона используйте отключение аккаунта")
            }
            api("parent").revokeDevice(id)
        }
    }

    /**
     * Only failure changes cloud state here: busy is cleared, a fallback message covers null, and
     * unsupported is set only for a settings_conflict FamilyFailure.
     */
    suspend fun sync(): Result<Unit> = guarded {
        cloudMutex.withLock { syncLocked() }
    }.onFailure { error ->
        mutableCloudState.update { cloud ->
            cloud.copy(
                busy = false,
                error = error.message ?: "Не удалось синхронизировать",
                unsupported = (error as? FamilyFailure)?.code == "settings_conflict"
            )
        }
    }

}
