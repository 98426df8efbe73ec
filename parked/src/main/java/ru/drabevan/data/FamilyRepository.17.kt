package ru.drabevan.data

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import ru.drabevan.model.CloudDevice

class FamilyRepository : AutoCloseable {
    private val cloudMutex = Mutex()

    suspend fun deleteChild(id: String): Result<Unit> = guarded {
        requireParent()
        // Held across the delete, refetch and state update so no other locked call sees the family
        // halfway changed.
        cloudMutex.withLock {
            ensureCanSwitch()
            api("parent").deleteChild(id)
            mergeRemote(api("child").family())
            chooseAvailableChild()
            updateCloudState()
        }
    }

    suspend fun listDevices(): Result<List<CloudDevice>> = guarded {
        requireParent()
        cloudMutex.withLock {
            api("parent").devices().devices
        }
    }
}
