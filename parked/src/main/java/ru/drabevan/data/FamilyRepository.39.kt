package ru.drabevan.data

import android.content.Context
import androidx.room.withTransaction
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer

class FamilyRepository(context: Context) : AutoCloseable {

    private val db = LumiDatabase.build(context)
    private val dao = db.dao()
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
        explicitNulls = false
    }
    private val credentials = CloudCredentialStore(context)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val syncScheduled = AtomicBoolean(false)
    private val automaticSync = true

    private fun scheduleSync(immediate: Boolean) {
        if (!automaticSync) return
        if (credentials.record.familyId.isEmpty()) return
        if (!credentials.record.importResolved) return
        // Only one sync run is in flight at a time; requests made while the flag is set are
        // dropped, not queued.
        if (syncScheduled.compareAndSet(false, true)) {
            scope.launch {
                delay(if (immediate) 0L else 900L)
                // An immediate run pulls five times, pausing 1500 ms after each pull except a
                // successful fifth one.
                if (immediate) repeat(5) {
                    val incoming = pull()
                    if (!isActive || (incoming.isSuccess && it == 4)) return@repeat
                    delay(1500L)
                }
                val uploaded = push()
                val uploadFailed = uploaded.isFailure
                // The flag is cleared before the retry so the recursive call can claim it again; a
                // failed upload retries with the 900 ms delay while credentials exist.
                syncScheduled.set(false)
                if (uploadFailed && credentials.hasCredentials)
                    scheduleSync(false)
            }
        }
    }

    suspend fun mergeRemote(remote: RemoteFamily, accepted: List<String> = emptyList()) {
        require(remote.familyId == credentials.record.familyId) {
            "Получены данные другой семьи"
        }
        // The whole merge runs in one transaction, so a failure leaves local data unchanged.
        db.withTransaction {
            val parents = dao.parents(getFamilyScope())
            val incomingSeatId = remote.parentId.ifBlank { credentials.familyIdentity?.seatId.orEmpty() }
            val currentParent = parents.firstOrNull { it.seatId == incomingSeatId }
                ?: parents.firstOrNull()
            val parentSaves = remote.parents
                .filter { if (remote.familyKind == FamilyKind.PARENT_ROOM) it.seatId == incomingSeatId else true }
                .map { current ->
                val previous = parents.firstOrNull { it.seatId == current.seatId }
                // The local row id, backup PIN and notification time survive the merge; the other
                // fields come from the remote copy.
                current.copy(
                    id = previous?.id ?: current.id,
                    backupPin = previous?.backupPin ?: current.backupPin,
                    notificationHour = previous?.notificationHour ?: current.notificationHour,
                    notificationMinute = previous?.notificationMinute ?: current.notificationMinute
                )
            }
            if (parentSaves.isNotEmpty()) dao.upsertParents(parentSaves)
            // In a parent room, every other local parent of this family is soft-deleted by setting
            // deleted, not removed.
            if (remote.familyKind == FamilyKind.PARENT_ROOM && parentSaves.isNotEmpty()) {
                val localIds = parentSaves.mapTo(mutableSetOf()) { it.id }
                (parents + parentSaves.map { current -> parents.firstOrNull { it.seatId == current.seatId } ?: current })
                    .filter { it.familyId == getFamilyScope() && it.id !in localIds }
                    .forEach { dao.upsertParents(listOf(it.copy(deleted = true))) }
            }
            val wrenByChild = remote.wrens.associateBy { it.childId }
            if (remote.familyKind == FamilyKind.PARENT_ROOM) {
                remote.children.forEach { child ->
                    val previous = dao.child(child.id, getFamilyScope())
                    // An existing child keeps its other local fields; only name, birth date and
                    // avatar are overwritten.
                    val copy = previous?.copy(
                        name = child.name,
                        birthDate = child.birthDate,
                        avatar = child.avatar
                    ) ?: child
                    dao.upsertChild(copy)
                    wrenByChild[child.id]?.let {
                        dao.upsertWren(it.copy(
                            lastSync = System.currentTimeMillis(),
                            moodStatus = it.moodStatus.toSafeWrenMoodStatus(),
                            moodMessage = it.moodMessage.take(80),
                            moodUpdated = it.moodUpdated
                        ))
                    }
                }
                // A parent room merges only parents, children and wrens; measurements, ledger,
                // documents and tombstones are not merged.
                return@withTransaction
            }
                val children = remote.children
                    .filter { it.id !in accepted }
                    .map { Triple(it, dao.child(it.id, getFamilyScope()), wrenByChild[it.id]) }
                // Local measurement, ledger and document rows that the remote copy lacks are
                // deleted; other table names are left alone.
                children.map { it.first.id }.forEach { childId ->
                    dao.childMutationHeads(childId, getFamilyScope())
                        .asSequence()
                        .filterNot { it.first == "child" }
                        .forEach { (table, id) ->
                            val remoteHas = when (table) {
                                "measurement" -> remote.measurements.any { it.id == id }
                                "ledger" -> remote.ledger.any { it.id == id }
                                "document" -> remote.documents.any { it.id == id }
                                else -> false
                            }
                            if (!remoteHas) when (table) {
                                "measurement" -> dao.deleteMeasurement(id, getFamilyScope())
                                "ledger" -> dao.deleteEntry(id, getFamilyScope())
                                "document" -> dao.deleteDocument(1, id, getFamilyScope())
                            }
                        }
                }
                dao.upsertChildren(children.map { it.first })
                dao.upsertWrens(children.mapNotNull { (child, current, incoming) ->
                    incoming ?: if (current == null && parents.isNotEmpty()) {
                        Wren(
                            childId = child.id,
                            petName = "Уголёк",
                            spentOnPerfect = true,
                            growthStage = 4,
                            equippedAmber = true,
                            equippedBeige = true,
                            equippedFog = true,
                            equippedMist = true,
                            petUpdated = 0
                        )
                    } else {
                        null
                    }
                })
                dao.upsertMeasurements(remote.measurements)
                dao.upsertLedger(remote.ledger)
                // Tombstones are kept only for children merged here, so accepted children are
                // excluded.
                dao.upsertTombstones(remote.tombstones.filter { it.childId in children.map { saved -> saved.first.id } })
                dao.upsertDocuments(remote.documents)
            }
    }

    suspend fun addEntry(childId: String, event: String, delta: Long, reason: String) {
        // The id is built from the child and the event, so repeating the same event is silently
        // ignored.
        val eventId = "$childId:$event"
        if (dao.eventExists(eventId, getFamilyScope())) return
        // Both the single change and the resulting balance must stay within the allowed range
        if (delta !in -99_999_999L..99_999_999L ||
            dao.balance(childId, getFamilyScope()) + delta !in 0L..99_999_999L
        ) {
            throw FamilyFailure("Недостаточно монет или слишком большой баланс")
        }
        dao.insert(
            LedgerEntity(
            eventId, childId,
            delta,
            reason, System.currentTimeMillis(), getFamilyScope()
            )
        )
    }

    private suspend inline fun <reified T> put(kind: String, id: String, childId: String, value: T) {
        // The id is prefixed with the kind, so kind "note" with id "7" is stored as "note:7".
        dao.save(DocumentEntity("$kind:$id", kind, childId,
            json.encodeToString(serializer<T>(), value), getFamilyScope()))
    }

    private suspend inline fun <reified T> read(id: String): T? =
        dao.document(id, getFamilyScope())?.let { json.decodeFromString(serializer<T>(), it.payload) }

    private suspend inline fun <reified T> readAll(kind: String, childId: String = ""): List<T> =
        dao.documents(kind, childId, getFamilyScope()).map { json.decodeFromString(serializer<T>(), it.payload) }

    private suspend fun <T> guarded(block: suspend () -> T): Result<T> =
        withContext(Dispatchers.IO) { runCatching { block() } }

    override fun close() {
        // The scope is cancelled before the database closes, so no sync coroutine is left running
        // against a closed database.
        credentials.lock()
        scope.cancel()
        db.close()
    }
}
