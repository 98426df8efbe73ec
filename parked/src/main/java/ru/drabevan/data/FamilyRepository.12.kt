package ru.drabevan.data

import android.content.Context
import android.os.SystemClock
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import ru.drabevan.model.CloudState

// This file is an excerpt of the FamilyRepository class. It holds the Google login and
// pairing-claim flows, which run under the cloud mutex and report failures as Results.
// The other members of the class are declared in other parts of the file.
// Members used here, declared elsewhere in the class:
//   val cloudState: StateFlow<CloudState>
//   private suspend fun ensureCanSwitch(targetFamilyId: String? = null)
//   private suspend fun activateLogin()
//   suspend fun updateCloudState()
//   private suspend fun <T> guarded(block: suspend () -> T): Result<T>
class FamilyRepository private constructor(
    context: Context,
    private val testApi: CloudApi? = null,
) : AutoCloseable {
    val credentials = CloudCredentialStore(context.applicationContext)
    private val http = CloudHttp(authStore = credentials)
    private val cloudMutex = Mutex()
    /**
     * Written under cloudMutex; volatile lets lock-free readers see the new deadline.
     */
    @Volatile
    private var parentUntil = 0L

    suspend fun completeGoogleLogin(challengeId: String, idToken: String, deviceName: String): Result<CloudState> =
        guarded {
        cloudMutex.withLock {
            val api = testApi ?: http.publicApi
            // Device names are capped at 80 characters; shorter names pass unchanged.
            val response = api.login(LoginRequest(challengeId = challengeId, idToken = idToken, deviceName = deviceName.take(80)))
            // Runs before credentials.login, so a refused family switch throws while the stored
            // credentials are still unchanged.
            ensureCanSwitch(response.familyId)
            credentials.login(response, googleAuthenticated = true)
            // Parent session stays unlocked for five minutes after a Google login.
            parentUntil = SystemClock.elapsedRealtime() + 300_000L
            updateCloudState()
            activateLogin()
            cloudState.value
        }
        }

    suspend fun claimPairing(code: String, deviceName: String): Result<Unit> = guarded {
        // Checked before taking cloudMutex, so this rejection never waits on other cloud work.
        if (!credentials.record.previouslyGoogleAuthenticated) throw FamilyFailure("Сначала родителю нужно войти через Google", "google_login_required")
        cloudMutex.withLock {
            ensureCanSwitch()
            val api = testApi ?: http.publicApi
            val response = api.claim(PairingClaim(pairingToken = code, deviceName = deviceName.take(80)))
            credentials.login(response)
            // Unlike a Google login, a pairing claim leaves the parent session locked, clearing
            // any unlock left from an earlier login.
            parentUntil = 0L
            activateLogin()
        }
    }
}
