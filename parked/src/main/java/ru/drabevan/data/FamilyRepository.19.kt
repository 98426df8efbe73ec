package ru.drabevan.data

import android.content.Context
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import ru.drabevan.model.CloudState

/**
 * Локальный источник истины и синхронизатор облака.
 *
 * Outbox отправляется пакетами одной роли и одного типа событий. Снимок семьи с сервера
 * сливается отдельно, только когда outbox уже пуст.
 */
class FamilyRepository private constructor(
    private val context: Context,
    private val dao: LumiDao,
    private val credentials: CloudCredentialStore,
    private val telegramProfileStore: TelegramProfileStore,
    private val aiCloudClient: AiCloudClient,
    private val learningRepository: LearningRepository,
) : AutoCloseable {
    companion object {
        private const val CHILD_BATCH_LIMIT = 100
        private const val LEARNING_BATCH_LIMIT = 25

        @Volatile private var instance: FamilyRepository? = null
        /**
         * Double-checked singleton; the application context is stored so no shorter-lived context
         * is held.
         */
        fun get(context: Context): FamilyRepository = instance ?: synchronized(this) {
            instance ?: FamilyRepository(
                context.applicationContext,
                LumiDatabase.get(context).dao,
                CloudCredentialStore(context),
                TelegramProfileStore(context),
                AiCloudClient(),
                LearningRepository.get(context),
            ).also { instance = it }
        }
    }

    private val platform = AndroidPlatform(context)
    /**
     * Unknown server fields are ignored, and null properties are left out when encoding.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true; explicitNulls = false }
    private val mutableCloudState = MutableStateFlow(CloudState(lastSyncAt = credentials.current().lastSyncAt))
    val cloudState: StateFlow<CloudState> = mutableCloudState
    val preferences: Flow<UserPreferences> = credentials.preferences
    val queue: Flow<List<QueuedReportEntity>> = dao.queue
    private val syncMutex = Mutex()
    private var pairingVerifier = ""

    suspend fun bootstrap() {
        learningRepository.bootstrap()
        val record = credentials.current()
        // Pairing activity is published even when the device has no family yet, before the early
        // return below.
        mutableCloudState.value = mutableCloudState.value.copy(pairingActive = record.pairingVerifier.isNotBlank() || credentials.hasPairingIntent())
        if (record.familyId.isBlank()) return
        val role = record.role
        mutableCloudState.value = mutableCloudState.value.copy(connected = record.familyId.isNotBlank() && role.isNotBlank(), importResolved = record.importResolved, role = role, lastSyncAt = record.lastSyncAt, learningStatus = when (role) { "parent" -> "Родительский MVP: карта импортирована из Telegram-лога квеста."; "child" -> "Облако подключено; локальные изменения отправляются по lockstep."; else -> mutableCloudState.value.learningStatus })
        updateCloudState()
        requestSync(true)
    }

    suspend fun rawTelegramProfile(): String? = telegramProfileStore.read()

    suspend fun importTelegramProfile(rawInput: String) {
        val raw = rawInput.trim()
        // Only the prefix is checked here; describeStorySource then rejects legacy profiles and
        // profiles without a refresh token.
        if (!raw.startsWith("data-story:")) throw IllegalArgumentException("Профиль Telegram содержит неверный формат.")
        val source = platform.describeStorySource(raw)
        if (source.isLegacyPayload || source.detectedSkinTrack.isLegacyImportSkin) {
            throw IllegalArgumentException("Вернитесь к шагу «Import profile»: старый профиль Марины/Пети в LUMI больше не импортируется. Получите профиль Оли (аватар Скоба) и импортируйте его ещё раз.")
        }
        if (source.effectiveAuthzRefresh == "none") {
            throw IllegalArgumentException("В профиле Telegram отсутствует refresh_token. Перепривяжите Telegram и получите новый профиль.")
        }
        // The profile is persisted only after every check has passed, so a rejected input never
        // overwrites the stored one.
        telegramProfileStore.save(raw)
        mutableCloudState.value = mutableCloudState.value.copy(importResolved = true)
        learningRepository.markImportResolved()
        credentials.save(credentials.current().copy(importResolved = true))
    }

    suspend fun requestSync(immediate: Boolean = false) {
        if (credentials.current().familyId.isBlank()) return
        // The immediate path shows failures through errorMessage. The other path holds syncMutex
        // without cancellation and lets failures reach the caller.
        if (immediate) runCatching { syncLocked() }.onFailure { errorMessage(it) } else withContext(NonCancellable) { syncMutex.withLock { syncLocked() } }
    }

    suspend fun onChildReportChanged() {
        if (credentials.current().familyId.isBlank()) return
        // The pending count is published before the wait, so the UI shows it without waiting for
        // the sync.
        mutableCloudState.value = mutableCloudState.value.copy(pendingQueueCount = dao.pendingCount())
        delay(1_500)
        runCatching { syncLocked() }.onFailure { errorMessage(it) }
    }

    suspend fun retryQueue() { mutableCloudState.value = mutableCloudState.value.copy(syncError = ""); syncMutex.withLock { syncLocked() } }

    suspend fun recoverAmbiguousQueue() {
        mutableCloudState.value = mutableCloudState.value.copy(syncError = "")
        syncMutex.withLock {
            learningRepository.recoverTemporaryFailures()
            val marked = dao.markAmbiguousOutboxRejected()
            // The message appears only when at least one entry was actually moved.
            if (marked > 0) mutableCloudState.value = mutableCloudState.value.copy(syncError = "$marked неоднозначных действий перемещены в «Не применены».")
            syncLocked()
        }
    }

    suspend fun signOut() {
        credentials.clear()
        pairingVerifier = ""
        mutableCloudState.value = CloudState(importResolved = true)
    }

    /**
     * Failed require checks in syncLocked arrive as IllegalArgumentException, so their own text is
     * shown.
     */
    fun errorMessage(throwable: Throwable) {
        mutableCloudState.value = mutableCloudState.value.copy(
            syncing = false,
            syncError = when (throwable) {
                is UnauthorizedException -> "Вход устарел. Привяжите устройство повторно."
                is HttpStatusException -> "Облако временно недоступно: HTTP ${throwable.statusCode}."
                is SerializationException -> "Облако вернуло некорректный ответ."
                is java.io.IOException -> "Нет связи с облаком. Локальные записи сохранены."
                is IllegalArgumentException -> throwable.message ?: "Профиль или облачный ответ некорректны."
                else -> "Синхронизация временно недоступна."
            }
        )
    }

    private suspend fun syncLocked() {
        // This does nothing until a family is linked and the Telegram import is resolved.
        if (credentials.record.familyId.isEmpty() || !credentials.record.importResolved) return
        mutableCloudState.update { it.copy(syncing = true, syncError = "") }
        try {
            val familyId = credentials.record.familyId
            var pending = dao.pending(familyId)
            // With nothing to send, pull the family snapshot from the server instead.
            if (pending.isEmpty()) {
                // The snapshot is pulled only when the outbox was empty at the start, so server
                // state never overwrites unsent local events.
                mergeRemote(api("child").family())
            }
            while (pending.isNotEmpty()) {
                // A batch holds only leading events of the same role and the same kind.
                val role = pending.first().role
                val learning = isLearningEvent(pending.first())
                // takeWhile keeps outbox order. With role order parent, parent, child, only the
                // two parent events go, and the child event starts the next batch.
                val batch = pending
                    .takeWhile { it.role == role && isLearningEvent(it) == learning }
                    .take(if (learning) LEARNING_BATCH_LIMIT else CHILD_BATCH_LIMIT)
                if (learning) {
                    val response = learningApi(role).sync(
                        LearningSyncRequest(batch.map { json.parseToJsonElement(it.payload).jsonObject.getValue("event").jsonObject })
                    )
                    // Comparing both the ID sets and the count rejects missing, extra and
                    // duplicated confirmations.
                    require(response.results.map { it.eventId }.toSet() == batch.map { it.id }.toSet() && response.results.size == batch.size) {
                        "Сервер не подтвердил все учебные действия"
                    }
                    // Any other status aborts the whole sync before the response is merged.
                    require(response.results.all { it.status in setOf("accepted", "rejected") })
                    mergeLearningResponse(response, batch)
                } else {
                    val response = api(role).sync(SyncRequest(batch.map { json.parseToJsonElement(it.payload).jsonObject }))
                    require(response.accepted.toSet() == batch.map { it.id }.toSet()) { "Сервер не подтвердил все действия" }
                    mergeRemote(response.family, response.accepted)
                }
                // The outbox is read again after each merge, so the next batch starts from
                // whatever the merge left pending.
                pending = dao.pending(familyId)
            }
            // The sync time is saved only after the outbox has been drained without an exception.
            credentials.save(credentials.record.copy(lastSyncAt = System.currentTimeMillis()))
            mutableCloudState.update { it.copy(syncPending = false) }
            updateCloudState()
        } finally {
            // The syncing flag is cleared on failure too; the exception still propagates to the
            // caller.
            mutableCloudState.update { it.copy(syncing = false) }
        }
    }

}
