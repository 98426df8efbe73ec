package ru.drabevan.data

import android.content.Context
import android.os.SystemClock
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonObject
import ru.drabevan.model.FamilyLink

// Pairing, invitation and invitation-acceptance calls, each run under the cloud mutex with the
// parent session checked first.
class FamilyRepository(
    context: Context,
) : AutoCloseable {
    private val credentials = CloudCredentialStore(context)
    private val cloudMutex = Mutex()

    /**
     * Volatile because it is written inside the mutex, so reads from other threads see the new
     * deadline.
     */
    @Volatile
    private var parentUntil = 0L

    suspend fun createPairing(childIds: List<String>): Result<FamilyLink> = guarded {
        requireParent()
        cloudMutex.withLock { api("parent").pairing(PairingRequest(childIds)) }
    }

    suspend fun createInvitation(): Result<FamilyLink> = guarded {
        requireParent()
        cloudMutex.withLock {
            api("parent").invitation(JsonObject(emptyMap()))
        }
    }

    suspend fun acceptInvitation(code: String): Result<Unit> = guarded {
        requireParent()
        cloudMutex.withLock {
            // Checked inside the lock, so no other cloud call can change the state between this
            // check and the accept request.
            ensureCanSwitch()
            val login = api("parent").accept(CodeRequest(code))
            // Carries the earlier Google sign-in flag into the new login.
            credentials.login(login, preserveGoogle = credentials.record.previouslyGoogleAuthenticated)
            // Parent access stays open for five minutes after accepting.
            parentUntil = SystemClock.elapsedRealtime() + 300_000L
            activateLogin()
        }
    }
}
