package ru.drabevan.data

import android.content.Context
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class FamilyRepository(private val context: Context) : AutoCloseable {
    private val cloudMutex = Mutex()

    private val credentials = CloudCredentialStore(context)

    // Fetches the child's family from the cloud under the cloud lock, merges it locally,
    // updates the stored credentials and refreshes the cloud state.
    suspend fun useCloudFamily(): Result<Unit> = guarded {
        val account = credentials.record
        // An empty familyId stops the call here, before any network request; require throws
        // IllegalArgumentException with the shown message.
        require(account.familyId.isNotEmpty()) { "Сначала подключите аккаунт" }
        // Only the fetch holds cloudMutex; merging and saving run after it is released.
        val remote = cloudMutex.withLock { api("child").family() }
        mergeRemote(remote)
        credentials.save(credentials.record.copy(localMode = true))
        chooseAvailableChild()
        updateCloudState()
    }

}
