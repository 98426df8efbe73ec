/*
 * Keeps a family's profiles, settings, coin ledger, rewards, stories and learning tasks in a Room
 * database and a preferences DataStore, and mirrors changes to a family cloud service. Public
 * operations run inside `guarded`, which turns exceptions into `Result` failures that carry a
 * `FamilyFailure`. Most writes go through `change`, which runs the edit in a transaction, compares
 * documents and ledger rows before and after, and queues the difference as one outbox entry.
 * `sync` takes `cloudMutex`, sends the outbox in batches and merges the server's replies through
 * `mergeRemote`. `familyScope` decides which rows every read and write touches, and parent actions
 * need the PIN window in `parentUntil`.
 */
package ru.drabevan.data

import android.content.Context
import android.os.SystemClock
import android.util.Base64
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStoreFile
import androidx.room.Room
import androidx.room.withTransaction
import java.io.IOException
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import kotlin.Result
import kotlin.coroutines.coroutineContext
import kotlin.uuid.ExperimentalUuidApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.serializer
import retrofit2.HttpException
import ru.drabevan.model.AppSettings
import ru.drabevan.model.BookCatalog
import ru.drabevan.model.BookIntegrity
import ru.drabevan.model.CatalogReadingBrief
import ru.drabevan.model.ChildProfile
import ru.drabevan.model.ClockDefinition
import ru.drabevan.model.CloudConfiguration
import ru.drabevan.model.CloudDevice
import ru.drabevan.model.CloudState
import ru.drabevan.model.Coins
import ru.drabevan.model.CompletionResult
import ru.drabevan.model.DayDefinition
import ru.drabevan.model.DayProgress
import ru.drabevan.model.FamilyLink
import ru.drabevan.model.GameTaskRequest
import ru.drabevan.model.GoogleLoginChallenge
import ru.drabevan.model.HintResult
import ru.drabevan.model.LearningAdaptation
import ru.drabevan.model.LearningCalendar
import ru.drabevan.model.LearningCapabilities
import ru.drabevan.model.LearningCatalog
import ru.drabevan.model.LearningCompletionProof
import ru.drabevan.model.LearningDay
import ru.drabevan.model.LearningGameState
import ru.drabevan.model.LearningGenerationRequest
import ru.drabevan.model.LearningPeriods
import ru.drabevan.model.LearningSettingsV2
import ru.drabevan.model.LearningSkillState
import ru.drabevan.model.LearningTaskFactory
import ru.drabevan.model.LearningTaskRecord
import ru.drabevan.model.LearningValidator
import ru.drabevan.model.LearningWeek
import ru.drabevan.model.MascotNames
import ru.drabevan.model.MathDefinition
import ru.drabevan.model.MathOperationSkill
import ru.drabevan.model.MathProof
import ru.drabevan.model.MathTask
import ru.drabevan.model.MathTaskRequest
import ru.drabevan.model.MemoryDefinition
import ru.drabevan.model.MemoryState
import ru.drabevan.model.MissionRules
import ru.drabevan.model.NotebookEngine
import ru.drabevan.model.NotebookState
import ru.drabevan.model.Operation
import ru.drabevan.model.PatternDefinition
import ru.drabevan.model.Reward
import ru.drabevan.model.RewardRequest
import ru.drabevan.model.RouteDefinition
import ru.drabevan.model.SavedWord
import ru.drabevan.model.ShopDefinition
import ru.drabevan.model.Story
import ru.drabevan.model.StoryGenerationProgress
import ru.drabevan.model.StoryOrderDefinition
import ru.drabevan.model.StoryPolicy
import ru.drabevan.model.TaskAuthority
import ru.drabevan.model.TaskDefinition
import ru.drabevan.model.TaskPayload
import ru.drabevan.model.VocabularyAssessment
import ru.drabevan.model.VocabularyAssessmentResult
import ru.drabevan.model.VocabularyQuestion
import ru.drabevan.model.VocabularyTraining
import ru.drabevan.model.VocabularyTrainingResult
import ru.drabevan.model.WeekDefinition
import ru.drabevan.model.WeekProgress
import ru.drabevan.model.WordContextDefinition
import ru.drabevan.model.WordExplanation
import ru.drabevan.model.learningJson

/**
 * Локальный источник истины и синхронизатор облака.
 *
 * Outbox отправляется пакетами одной роли и одного типа событий. Снимок семьи с сервера
 * сливается отдельно, только когда outbox уже пуст.
 */
class FamilyRepository internal constructor(
    context: Context,
    databaseName: String,
    private val testApi: CloudApi?,
    private val automaticSync: Boolean = false,
    private val testLearningApi: LearningCloudApi? = null,
    private val testBookApi: BookCloudApi? = null,
    internal val testDefinitionApi: DefinitionCloudApi? = null,
    private val testVocabularyApi: VocabularyCloudApi? = null,
) : AutoCloseable {
    /**
     * Stored cloud account for this database name; its `record` supplies the family id, role,
     * import flag and sessions that almost every method reads before acting.
     */
    internal val credentials = CloudCredentialStore(context.applicationContext, databaseName)
    /**
     * Builds the HTTP clients from the stored credentials; the parent, child, learning, book,
     * vocabulary and public APIs come from here whenever no test API was passed in.
     */
    internal val http = CloudHttp(credentials)
    private val applicationContext: Context = context.applicationContext
    /**
     * Cache for word definitions, given a wall-clock source in milliseconds; `explainWord` asks it
     * with a `DefinitionKey` and a loader that runs `fetchDefinition`.
     */
    private val definitionLookup = DefinitionLookup { System.currentTimeMillis() }
    /**
     * Holds the learning catalog after the first successful read of the bundled asset; nothing in
     * this class clears it, so later calls reuse the first parsed catalog.
     */
    private var catalogCache: LearningCatalog? = null
    /**
     * Serialises cloud calls and credential switches. `syncLocked` and
     * `confirmGenerationNameLocked` expect the caller to hold it already, which is why they can
     * call each other without locking again.
     */
    internal val cloudMutex = Mutex()
    /**
     * `scheduleSync` launches a background job only when it can flip this from false to true, so
     * calls made while it is true start no second job.
     */
    internal val syncScheduled = AtomicBoolean(false)
    /**
     * Seeds the cloud state from the stored record before the first `updateCloudState` fills in
     * counts; `importRequired` starts true when a family is linked but its import is not yet
     * resolved.
     */
    private val mutableCloudState = MutableStateFlow(CloudState(
        enabled = credentials.record.familyId.isNotEmpty(),
        familyId = credentials.record.familyId,
        role = credentials.record.role,
        lastSyncedAt = credentials.record.lastSyncedAt,
        importRequired = credentials.record.familyId.isNotEmpty() && !credentials.record.importResolved,
        previouslyGoogleAuthenticated = credentials.record.previouslyGoogleAuthenticated
    ))
    // Публичное состояние только для чтения.
    val cloudState: StateFlow<CloudState> = mutableCloudState.asStateFlow()
    /**
     * Uses a SupervisorJob, so one failed background job does not cancel the sync loop or the
     * DataStore. `close` cancels this scope, which stops both.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * The database file shares its name with the credential store and the preferences file, so
     * each database name gets a separate family.
     */
    internal val db = Room.databaseBuilder(context.applicationContext, LumiDatabase::class.java, databaseName)
        .addMigrations(LumiDatabase.MIGRATION_1_2).build()
    internal val dao = db.dao()
    /**
     * `ignoreUnknownKeys` tolerates extra server fields, `encodeDefaults` writes default values
     * into outbox payloads, and polymorphic types are told apart by a "kind" field.
     */
    internal val json = Json { ignoreUnknownKeys = true; encodeDefaults = true; classDiscriminator = "kind" }
    /**
     * The preferences file is named after the database and runs in the repository scope, so it
     * stops when `close` cancels that scope.
     */
    internal val prefs = PreferenceDataStoreFactory.create(scope = scope) { context.preferencesDataStoreFile(databaseName) }
    internal val settingsKey = stringPreferencesKey("settings")
    /**
     * Holds the parent PIN as "salt:hash", both Base64 without line breaks; `setPin` writes it and
     * `unlock` splits it on the colon.
     */
    internal val pinKey = stringPreferencesKey("parent_pin")
    internal val failedKey = intPreferencesKey("failed_pin")
    /**
     * Lockout end in wall-clock milliseconds; `unlock` refuses every attempt while the current
     * time is before it.
     */
    internal val lockedUntilKey = longPreferencesKey("locked_until")
    private val activeKey = stringPreferencesKey("active_child")
    /** Настройки зависят от prefs, CloudState и факта записи document "settings:". */
    val settings: Flow<AppSettings> = combine(
        prefs.data,
        mutableCloudState,
        db.invalidationTracker.createFlow("documents")
    ) { values, _, _ ->
        val local = values[settingsKey]?.let { json.decodeFromString<AppSettings>(it) }
            ?: AppSettings()
        // Outside the local scope the synced "settings:" document wins, but the model paths, the
        // speech paths and the onboarding flag are always kept from this device. For example, a
        // phone with its own llmPath keeps it even after another device saves new family settings.
        if (familyScope == "local") local
        else dao.document("settings:", familyScope)?.let {
            json.decodeFromString<AppSettings>(it.payload).copy(
                llmPath = local.llmPath,
                speechPath = local.speechPath,
                ttsPath = local.ttsPath,
                onboardingDone = local.onboardingDone
            )
        } ?: local
    }
    /** Активный id перечитывается при каждом изменении CloudState. */
    val activeChild: Flow<String> = combine(prefs.data, mutableCloudState) { values, _ ->
        values[selectionKey()] ?: ""
    }

    /**
     * Refreshes the cloud state once at start-up. It then polls only when automatic sync is on;
     * with the test constructor the loop ends after that first refresh.
     */
    init {
        // Фоновая синхронизация каждые 30 секунд, пока включена автосинхронизация.
        scope.launch {
            updateCloudState()
            while (isActive && automaticSync) {
                delay(30_000L)
                // Syncs only after a Google login and a resolved import. The returned Result is
                // dropped here, because `sync` already writes any failure into `cloudState`.
                if (credentials.record.previouslyGoogleAuthenticated && credentials.record.importResolved) sync()
            }
        }
    }

    /**
     * The public constructor passes no test APIs and turns automatic sync on; the database name
     * defaults to "lumi.db".
     */
    constructor(context: Context, databaseName: String = "lumi.db") : this(context, databaseName, null, true)

    /**
     * Closes the parent window at once and also locks the stored credentials.
     */
    fun lock() { parentUntil = 0L; credentials.lock() }
    /**
     * The scope is the family id only once a family is linked and its import is resolved;
     * otherwise it is "local". For example, right after a login that still needs an import, reads
     * and writes stay on the "local" rows.
     */
    internal val familyScope: String get() = if (credentials.record.familyId.isNotEmpty() && credentials.record.importResolved)
        credentials.record.familyId else "local"
    /**
     * Each family keeps its own selected child under "active_child_<familyId>", so switching
     * families does not carry one family's child id into another.
     */
    internal fun selectionKey(): Preferences.Key<String> = if (familyScope == "local") activeKey
    else stringPreferencesKey("active_child_$familyScope")
    suspend fun hasPin(): Boolean = prefs.data.first()[pinKey] != null
    /**
     * Deadline on the monotonic clock from `SystemClock.elapsedRealtime`, so changing the phone's
     * time cannot stretch the parent window. It is volatile because background jobs and UI callers
     * read it.
     */
    @Volatile private var parentUntil = 0L
    /**
     * Besides answering, an expired window locks the credentials as a side effect, so every parent
     * check also re-locks them.
     */
    fun parentUnlocked(): Boolean = (SystemClock.elapsedRealtime() < parentUntil).also { if (!it) credentials.lock() }
    /**
     * In the local scope the PIN window alone is enough. In a family scope there must also be a
     * parent cloud session, so the parent has to have signed in with Google on this device.
     */
    internal fun requireParent() {
        if (!parentUnlocked()) throw FamilyFailure("Нужен родительский PIN")
        if (familyScope != "local" && credentials.session("parent") == null)
            throw FamilyFailure("Родителю нужно войти через Google")
    }
    /**
     * PBKDF2 with HMAC-SHA256, 210,000 iterations and a 256-bit output. The `finally` block wipes
     * the password copy that the key spec holds, even when the key factory throws.
     */
    private fun hash(pin: String, salt: ByteArray): ByteArray {
        val spec = PBEKeySpec(pin.toCharArray(), salt, 210_000, 256)
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        } finally {
            spec.clearPassword()
        }
    }

    /**
     * Cancellation is rethrown so coroutine cancellation keeps working. Everything else becomes a
     * `FamilyFailure`. A bare `require` with no message gives Kotlin's "Failed requirement." as
     * the message, and `check` failures fall through to the generic branch.
     */
    private suspend fun <T> guarded(block: suspend () -> T): Result<T> = try {
        Result.success(block())
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (error: FamilyFailure) {
        Result.failure(error)
    } catch (error: IllegalArgumentException) {
        Result.failure(
            FamilyFailure(error.message ?: "Проверь введённые данные")
        )
    } catch (error: HttpException) {
        // Reads the error body as an `ApiMessage`; an empty body or one that cannot be parsed
        // simply yields null.
        val body = runCatching {
            val raw = error.response()?.errorBody()?.string().orEmpty()
            json.decodeFromString<ApiMessage>(raw)
        }.getOrNull()
        // The server revoked the session: drop the offline identity and refresh the cloud state.
        if (body?.code == "session_revoked") {
            credentials.revokeOfflineIdentity()
            parentUntil = 0L
            updateCloudState()
        }
        // The server's message is used when it is not blank. Otherwise a 401 asks the user to sign
        // in again and any other status reads as a temporary outage; the server's code, or an
        // empty string, goes along as the failure code.
        Result.failure(
            FamilyFailure(
                body?.message?.takeIf(String::isNotBlank)
                    ?: when (error.code()) {
                        401 -> "Повторите вход в аккаунт"
                        else -> "Сервер временно недоступен"
                    },
                body?.code.orEmpty()
            )
        )
    } catch (error: IOException) {
        // Network errors keep the local change, because `change` has already committed the outbox
        // entry before any sync runs.
        Result.failure(FamilyFailure("Нет связи с сервером. Действия сохранены на телефоне"))
    } catch (error: Exception) {
        Result.failure(FamilyFailure("Не удалось сохранить данные. ${error.javaClass.simpleName}"))
    }

    /** Задаёт родительский PIN. Если PIN уже задан, сменить его можно только в открытом родительском режиме. */
    suspend fun setPin(pin: String): Result<Unit> = guarded {
        // The first PIN can be set without parent mode, since there is nothing to unlock yet;
        // changing an existing PIN needs the window open.
        if (hasPin()) requireParent()
        require(ParentPinPolicy.isValid(pin)) { "PIN должен содержать от 4 до 12 цифр" }
        // A fresh 16-byte random salt for each PIN, so the same PIN never gives the same stored
        // hash twice.
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val encoded = Base64.encodeToString(salt, Base64.NO_WRAP) + ":" +
            Base64.encodeToString(hash(pin, salt), Base64.NO_WRAP)
        // A new PIN resets the failure counter and lifts any lockout.
        prefs.edit {
            it[pinKey] = encoded
            it.remove(failedKey)
            it.remove(lockedUntilKey)
        }
        // Biometric bindings are built from the stored PIN hash (see `parentBiometricBinding`), so
        // an enrollment made for the old PIN is dropped.
        credentials.invalidateParentBiometric()
        // Родительский режим остаётся открытым пять минут.
        parentUntil = SystemClock.elapsedRealtime() + 300_000
        credentials.sealParent(pin)
    }

    /** Временно открывает родительский режим после проверки PIN с защитой от перебора. */
    suspend fun unlock(pin: String): Boolean = withContext(Dispatchers.IO) {
        val current = prefs.data.first()
        val lockedUntil = current[lockedUntilKey] ?: 0L
        // During a lockout the attempt returns false without hashing, and the attempt counters are
        // not touched.
        if (lockedUntil > System.currentTimeMillis()) return@withContext false
        val stored = current[pinKey] ?: return@withContext false
        // The salt is the part before the colon and the hash the part after it.
        val parts = stored.split(':')
        val salt = Base64.decode(parts[0], Base64.NO_WRAP)
        val actual = hash(pin, salt)
        val expected = Base64.decode(parts[1], Base64.NO_WRAP)
        // `MessageDigest.isEqual` compares the two hashes in time that does not depend on where
        // they first differ.
        val ok = MessageDigest.isEqual(actual, expected)
        prefs.edit {
            // Hands the outcome and this repository to `UnlockAttemptUpdate`, which edits the
            // counters in the same DataStore transaction.
            UnlockAttemptUpdate(ok, this@FamilyRepository)(it)
        }
        // The credentials are unlocked under `cloudMutex`, so no cloud call runs while the stored
        // sessions are switching state.
        if (ok) cloudMutex.withLock {
            credentials.unlockParent(pin)
            // Родительский режим остаётся открытым пять минут.
            parentUntil = SystemClock.elapsedRealtime() + 300_000
        }
        ok
    }

    /**
     * Fails when no PIN is set, and when the credential store cannot give a binding for the
     * current PIN hash.
     */
    private suspend fun parentBiometricBinding(): ParentBiometricBinding {
        val pinHash = prefs.data.first()[pinKey]
            ?: throw FamilyFailure("Сначала установите PIN")
        return credentials.biometricBinding(pinHash)
            ?: throw FamilyFailure("Биометрию включает родитель после входа через Google")
    }

    /**
     * Any failure, including a missing PIN or binding, reads as "not enabled".
     */
    suspend fun parentBiometricEnabled(): Boolean = withContext(Dispatchers.IO) {
        runCatching {
            credentials.parentBiometrics.isEnabled(parentBiometricBinding())
        }.getOrDefault(false)
    }

    /**
     * Enrollment needs the open parent window and the PIN typed again. That `unlock` call also
     * counts towards the lockout and restarts the five-minute window.
     */
    suspend fun beginParentBiometricEnrollment(
        pin: String
    ): Result<ParentBiometricOperation> = guarded {
        requireParent()
        if (!unlock(pin)) {
            throw FamilyFailure("PIN не подошёл. После пяти попыток нужно подождать.")
        }
        credentials.parentBiometrics.beginEnrollment(parentBiometricBinding(), pin)
    }

    /**
     * No parent check here, because this is one of the ways the parent window gets opened.
     */
    suspend fun beginParentBiometricUnlock(): Result<ParentBiometricOperation> = guarded {
        credentials.parentBiometrics.beginUnlock(parentBiometricBinding())
    }

    // Enrollment yields false; an unlock yields true once the released PIN opens the session.
    // The released PIN is wiped whether or not the unlock succeeds.
    suspend fun completeParentBiometric(operation: ParentBiometricOperation, cipher: Cipher): Result<Boolean> =
        guarded {
            // The binding is looked up first, so a missing PIN or binding fails before either
            // branch runs.
            val binding = parentBiometricBinding()
            when (operation.kind) {
                ParentBiometricKind.ENROLL -> {
                    requireParent()
                    credentials.parentBiometrics.completeEnrollment(operation, cipher, binding)
                    false
                }
                ParentBiometricKind.UNLOCK -> {
                    val password = credentials.parentBiometrics.completeUnlock(operation, cipher, binding)
                    try {
                        // The PIN released by the biometric prompt goes through `unlock`, so the
                        // lockout and the attempt counters apply to biometrics too.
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
        requireParent()
        credentials.invalidateParentBiometric()
    }

    // Saving the family settings, selecting a child and adding a child profile.
    suspend fun saveSettings(value: AppSettings): Result<Unit> = guarded {
        requireParent()
        val learningV2 = value.learningV2
        if (learningV2 != null) {
            // Learning settings need at least one allowed operation and a game reward from 0 to
            // 99,999,999 cents.
            require(learningV2.allowedOperations.isNotEmpty() && learningV2.gameRewardCents in 0L until 100_000_000L)
            // Rejects an unknown time zone id
            ZoneId.of(learningV2.familyTimeZone)
        }
        // Compares with the settings in effect now: the family document in a family scope, or
        // local preferences otherwise.
        val current = settings.first().learningV2
        // Once the new learning mode is required, this path cannot turn it off; switching it on is
        // left to `activateLearningV2`, which first checks that the outbox is empty.
        if (current != null && current.learningV2Required && value.learningV2?.learningV2Required != true) {
            throw FamilyFailure(
                "\u0423\u0447\u0435\u0431\u043d\u044b\u0439 \u0440\u0435\u0436\u0438\u043c \u0441\u0435\u043c\u044c\u0438 \u043d\u0435\u043b\u044c\u0437\u044f \u043e\u0442\u043a\u043b\u044e\u0447\u0438\u0442\u044c \u043e\u0431\u044b\u0447\u043d\u043e\u0439 \u043d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u043e\u0439",
                "v2_required"
            )
        }
        if ((current == null || !current.learningV2Required) && value.learningV2?.learningV2Required == true) {
            throw FamilyFailure(
                "\u0421\u043d\u0430\u0447\u0430\u043b\u0430 \u0441\u0438\u043d\u0445\u0440\u043e\u043d\u0438\u0437\u0438\u0440\u0443\u0439\u0442\u0435 \u0432\u0441\u0435 \u0443\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432\u0430 \u0438 \u0432\u043a\u043b\u044e\u0447\u0438\u0442\u0435 \u043d\u043e\u0432\u044b\u0439 \u0443\u0447\u0435\u0431\u043d\u044b\u0439 \u0440\u0435\u0436\u0438\u043c",
                "activation_required"
            )
        }
        // All amounts must be below 100,000,000. Daily missions need 1–10 pages, 1–30 math tasks
        // and 1–10 games; the week needs 1–7 days. Font size must be 20–36, both levels 1–5, daily
        // minutes 5–40 and the topic list at most 250 characters.
        require(
            value.mathReward in 0L until 100_000_000L &&
                value.readingReward in 0L until 100_000_000L &&
                value.hintPrice in 0L until 100_000_000L &&
                value.missions.pages in 1..10 &&
                value.missions.math in 1..30 &&
                value.missions.games in 1..10 &&
                value.missions.weekDays in 1..7 &&
                value.missions.dayBonus in 0L until 100_000_000L &&
                value.missions.weekBonus in 0L until 100_000_000L &&
                value.fontSize in 20..36 &&
                value.readingLevel in 1..5 &&
                value.mathLevel in 1..5 &&
                value.dailyMinutes in 5..40 &&
                value.allowedTopics.length <= 250
        )
        // Device-only fields are stripped from the payload. For a "settings.update", `change`
        // works the version out again inside its transaction, so the value sent is the one seen
        // under the same lock as the write.
        change("settings.update", "", wireSettings(value), expectedVersion = settingsVersion()) {
            SaveSettings(this, value)()
        }
    }

    /**
     * Only a child that has a profile document in the current scope can be selected.
     */
    suspend fun selectChild(id: String): Result<Unit> = guarded {
        require(dao.document("child:$id", familyScope) != null)
        prefs.edit { applySelectChild(it, id) }
    }

    /**
     * While no PIN exists, the first children can be added without parent mode.
     */
    suspend fun addChild(name: String, age: Int, secondLanguage: String): Result<ChildProfile> = guarded {
        if (hasPin()) requireParent()
        // The name is trimmed before its 1–40 length check, and the age must be 4–16. The second
        // language is cut to 40 characters rather than rejected.
        require(name.trim().length in 1..40 && age in 4..16)
        val profile = ChildProfile(UUID.randomUUID().toString(), name.trim(), age, secondLanguage.take(40))
        // Queued as "child.upsert", which `change` sends with the parent role.
        change(
            "child.upsert",
            profile.id,
            json.encodeToJsonElement(ChildProfile.serializer(), profile).jsonObject
        ) {
            saveChildDocument(profile)
        }
        // The new child becomes the selected child right after the profile is stored.
        prefs.edit { selectChildPreference(it, profile) }
        profile
    }

    // Covers the mascot name update, the observed family flow, and the snapshot read that runs
    // inside a database transaction.
    suspend fun setMascotName(childId: String, name: String): Result<Unit> = guarded {
        // A blank id throws `IllegalArgumentException`, which `guarded` turns into a failure
        // carrying the message "empty childId".
        val id = childId.takeIf { it.isNotBlank() } ?: throw IllegalArgumentException("empty childId")
        setMascotNameTx(name, id)
    }

    // Re-reads the snapshot whenever the documents, ledger or outbox tables change or the cloud state moves.
    fun observe(childId: String): Flow<FamilySnapshot> = combine(
        db.invalidationTracker.createFlow("documents", "ledger", "outbox"),
        mutableCloudState,
    ) { _, _ -> snapshot(childId) }

    /**
     * One transaction gives a consistent view across documents, ledger and outbox, even while
     * `change` writes from another coroutine.
     */
    suspend fun snapshot(childId: String): FamilySnapshot = withContext(Dispatchers.IO) {
        db.withTransaction {
            FamilyRepositorySnapshot(this@FamilyRepository, childId)()
        }
    }

    /**
     * Проверяет выполненное задание (математика, чтение или игра), собирает его JSON-запись
     * и сохраняет её как событие `lesson.completed`.
     */
    suspend fun award(
        childId: String,
        event: String,
        amount: Long,
        kind: String,
        hints: Int,
        errors: Int,
        words: Int,
        confidence: Float,
        proof: MathProof?,
        confidenceAvailable: Boolean,
        readingPages: Int?,
    ): Result<Boolean> = guarded {
        val currentSettings = settings.first()
        // Once the new learning mode is required, math and game results are refused on this path
        // with code "v2_required".
        if (kind in setOf("math", "game")) {
            if (currentSettings.learningV2?.learningV2Required == true) {
                throw FamilyFailure(
                    "\u041f\u0440\u043e\u0434\u043e\u043b\u0436\u0438\u0442\u0435 \u0432 \u043d\u043e\u0432\u043e\u043c \u0443\u0447\u0435\u0431\u043d\u043e\u043c \u0437\u0430\u0434\u0430\u043d\u0438\u0438",
                    "v2_required",
                )
            }
        }
        // Checks the kind and the ranges: up to 100 hints, up to 10,000 errors and words, and a
        // confidence from 0 to 1.
        require(kind in setOf("math", "reading", "game"))
        require(hints in 0..100)
        require(errors in 0..10_000)
        require(words in 0..10_000)
        require(confidence in 0.0f..1.0f)
        // Количество страниц допускается только для чтения.
        require(readingPages == null || (kind == "reading" && readingPages in 1..40))
        // A reading without a page count counts as one page; math and game results also pass 1.
        val pages = readingPages ?: 1
        // For example, the event "reading:abc" becomes the task id "abc". Other kinds keep the
        // event as it is.
        val taskId = if (kind == "reading") event.removePrefix("reading:") else event
        if (kind in setOf("math", "game")) {
            // Задания, уже заведённые в новом формате, нельзя засчитать по старому пути.
            val record = dao.document(learningKey(childId, taskId), familyScope)?.let { entity ->
                json.decodeFromString(LearningTaskRecord.serializer(), entity.payload)
            }
            if (record != null) {
                throw FamilyFailure(
                    "\u042d\u0442\u043e \u0437\u0430\u0434\u0430\u043d\u0438\u0435 \u0442\u0440\u0435\u0431\u0443\u0435\u0442 \u043f\u0440\u043e\u0432\u0435\u0440\u043a\u0438 \u0432\u0441\u0435\u0445 \u0448\u0430\u0433\u043e\u0432",
                    "v2_required",
                )
            }
        }
        require(taskId.isNotBlank() && taskId.length <= 160)
        // In a family scope the ledger key comes from the kind and the task, such as "read:abc" or
        // "math:t1", so every device computes the same key. Local families keep the event string
        // that was passed in.
        val eventKey = if (familyScope != "local") {
            if (kind == "reading") "read:$taskId" else "$kind:$taskId"
        } else {
            event
        }
        // Only math results in a family scope need a proof, and the sum is worked out again here
        // before anything is stored.
        if (familyScope != "local" && kind == "math") {
            val mathProof = proof
                ?: throw FamilyFailure(
                    "\u041d\u0435 \u043f\u0435\u0440\u0435\u0434\u0430\u043d \u043f\u0440\u0438\u043c\u0435\u0440 \u0434\u043b\u044f \u043f\u0440\u043e\u0432\u0435\u0440\u043a\u0438",
                )
            // The right operand must be at least 1, so division and remainder never divide by
            // zero.
            require(mathProof.left in 0..999_999 && mathProof.right in 1..999_999)
            // Multiplication uses Long, because 999,999 × 999,999 is larger than Int can hold. For
            // example, DIVIDE with 17 and 5 expects the answer "3" and a remainder of 2. SUBTRACT
            // can be negative: 3 − 5 must be answered "-2".
            val expected: Number = when (mathProof.operation) {
                Operation.ADD -> mathProof.left + mathProof.right
                Operation.SUBTRACT -> mathProof.left - mathProof.right
                Operation.MULTIPLY -> mathProof.left.toLong() * mathProof.right
                Operation.DIVIDE -> mathProof.left / mathProof.right
            }
            require(
                expected.toString() == mathProof.answer &&
                    (mathProof.operation != Operation.DIVIDE ||
                        mathProof.remainder == mathProof.left % mathProof.right),
            ) {
                "\u041e\u0442\u0432\u0435\u0442 \u043d\u0435 \u0441\u043e\u0432\u043f\u0430\u0434\u0430\u0435\u0442 \u0441 \u043f\u0440\u0438\u043c\u0435\u0440\u043e\u043c"
            }
        }
        // The date is the phone's local date when the result is recorded. Optional fields are
        // written only when present, so older payloads keep their shape.
        val payload = buildJsonObject {
            put("kind", kind)
            put("taskId", taskId)
            put("hints", hints)
            put("errors", errors)
            put("words", words)
            put("confidence", confidence)
            put("date", LocalDate.now().toString())
            if (kind == "reading" && !confidenceAvailable) {
                put("confidenceAvailable", false)
            }
            if (readingPages != null) {
                put("readingPages", readingPages)
            }
            if (proof != null) {
                put("operation", proof.operation.name)
                put("left", proof.left)
                put("right", proof.right)
                put("answer", proof.answer)
                put("remainder", proof.remainder)
            }
        }
        // The semantic key "kind:taskId" gives the outbox entry a name-based id, so repeating the
        // same task in the same scope and for the same child gives the same entry id.
        change("lesson.completed", childId, payload, "$kind:$taskId") {
            awardRecord(
                childId,
                kind,
                pages,
                amount,
                eventKey,
                currentSettings,
                readingPages,
                taskId,
                hints,
                errors,
                words,
                confidence,
                confidenceAvailable,
            )
        }
    }

    @OptIn(ExperimentalUuidApi::class)
    suspend fun buyHint(childId: String, taskId: String, index: Int): Result<Boolean> = guarded {
        // A task already recorded by the new learning flow takes its hints there.
        if (dao.document(learningKey(childId, taskId), familyScope)?.payload?.let { json.decodeFromString(LearningTaskRecord.serializer(), it) } != null) {
            throw FamilyFailure("Откройте помощь в новом задании", code = "v2_required")
        }
        if (settings.first().learningV2?.learningV2Required == true) {
            throw FamilyFailure("Откройте помощь в новом задании", code = "v2_required")
        }
        require(taskId.isNotBlank() && taskId.length <= 160 && index in 0..100)
        // The hint price is read when the call is made; a later change in settings does not affect
        // hints already bought.
        val price = settings.first().hintPrice
        // The semantic key "hint:task:index" means buying the same hint twice gives the same
        // outbox id.
        change(
            type = "hint.used",
            childId = childId,
            semantic = "hint:$taskId:$index",
            data = buildJsonObject {
                put("taskId", taskId)
                put("index", index)
            },
        ) {
            // Calls the overload that takes (taskId, index, childId, price), not this method
            // again.
            buyHint(taskId, index, childId, price)
        }
    }

    suspend fun claimDay(childId: String, date: String): Result<Unit> = guarded {
        if (settings.first().learningV2?.learningV2Required == true) {
            // In the required learning mode the date string is used as the day's period id, and
            // `getOrThrow` passes that failure on to `guarded`.
            claimLearningDay(childId, date).getOrThrow()
        } else {
            change("day.claim", childId, buildJsonObject { put("date", date) }, "day:$date") {
                claimDayBonus(childId, date)
            }
        }
    }

    suspend fun claimWeek(childId: String, id: String): Result<Unit> = guarded {
        if (settings.first().learningV2?.learningV2Required == true) {
            claimLearningWeek(childId, id).getOrThrow()
        } else {
            // In the old mode the semantic "week:id" keeps one outbox id per week and child.
            change("week.claim", childId, buildJsonObject { put("week", id) }, "week:$id") {
                claimWeekBonus(childId, id)
            }
        }
    }

    suspend fun adjustBalance(childId: String, amount: Long, mode: String): Result<Unit> = guarded {
        // Each adjustment gets a random id, which `change` uses as the outbox id, so two equal
        // adjustments stay two separate entries.
        requireParent(); require(amount in 0..<100_000_000); val requestId = UUID.randomUUID().toString()
        change("wallet.adjust", childId, buildJsonObject { put("amount", amount); put("mode", mode) }, id = requestId) { adjustChildBalance(childId, mode, amount, requestId) }
    }

    suspend fun addReward(childId: String, title: String, price: Long): Result<Reward> = guarded {
        requireParent(); require(title.trim().length in 1..80 && price in 0..<100_000_000); val reward = Reward(UUID.randomUUID().toString(), childId, title.trim(), price)
        change("reward.upsert", childId, json.encodeToJsonElement(Reward.serializer(), reward).jsonObject) { saveReward(reward) }
        reward
    }

    suspend fun editReward(reward: Reward): Result<Unit> = guarded { requireParent(); require(reward.price in 0..<100_000_000 && reward.title.isNotBlank()); change("reward.upsert", reward.childId, json.encodeToJsonElement(Reward.serializer(), reward).jsonObject) { saveReward(reward) } }

    /**
     * No parent check, so a child can ask for a reward. Each request gets a new random request id.
     */
    suspend fun requestReward(id: String): Result<RewardRequest> = guarded {
        val reward = dao.document("reward:$id", familyScope)?.let { json.decodeFromString(Reward.serializer(), it.payload) } ?: throw FamilyFailure("Награда не найдена")
        val requestId = UUID.randomUUID().toString()
        change("reward.request", reward.childId, buildJsonObject { put("rewardId", id); put("requestId", requestId) }) { requestReward(id, requestId) }
    }

    suspend fun resolveReward(id: String, fulfilled: Boolean): Result<Unit> = guarded {
        requireParent()
        val document = dao.document("request:$id", familyScope)
        val request = document?.let { json.decodeFromString(RewardRequest.serializer(), it.payload) }
            ?: throw FamilyFailure("Запрос не найден")
        change("reward.resolve", request.childId, buildJsonObject {
            put("requestId", id)
            put("approve", fulfilled)
        }, "resolve:$id:$fulfilled") {
            resolveRewardRequest(id, fulfilled)
        }}

    suspend fun saveStory(childId: String, story: Story): Result<Unit> = guarded {
        val payload = json.encodeToJsonElement(Story.serializer(), story).jsonObject
        // Stories and words pass no semantic key or id, so each save gets a random outbox id.
        change("story.upsert", childId, payload) {
            SaveStory(this, childId, story)()
        }
    }

    suspend fun saveWord(childId: String, word: SavedWord): Result<Unit> = guarded {
        val payload = json.encodeToJsonElement(SavedWord.serializer(), word).jsonObject
        change("word.upsert", childId, payload) {
            SaveWord(this, childId, word)()
        }
    }

    suspend fun saveDraft(childId: String, key: String, payload: String): Result<Unit> = guarded {
        // Drafts are written directly rather than through `change`, so they stay on this device
        // and are never queued for sync.
        dao.save(DocumentEntity("draft:$childId:$key", "draft", childId, payload, familyScope))
    }

    suspend fun draft(childId: String, key: String): String? =
        dao.document("draft:$childId:$key", familyScope)?.payload

    // Suspending operations of FamilyRepository that reset a child's skills, read the cloud configuration and
    // begin Google login, each run through a guarded wrapper.
    suspend fun resetSkills(childId: String): Result<Unit> = guarded {
        // Resets need the parent window and an existing profile in the current scope.
        requireParent()
        val child = dao.document("child:$childId", familyScope)
            ?.let { json.decodeFromString(ChildProfile.serializer(), it.payload) }
            ?: throw FamilyFailure("Профиль не найден")
        change("skills.reset", childId = childId, data = JsonObject(emptyMap())) {
            resetSkills(childId, child)
        }
    }

    /**
     * Uses the public API, so no session or PIN is needed to read the configuration or to begin a
     * Google login.
     */
    suspend fun cloudConfiguration(): Result<CloudConfiguration> = guarded {
        (testApi ?: http.publicApi).configuration()
    }

    suspend fun beginGoogleLogin(): Result<GoogleLoginChallenge> = guarded {
        (testApi ?: http.publicApi).challenge(JsonObject(emptyMap()))
    }

    suspend fun completeGoogleLogin(challengeId: String, idToken: String, deviceName: String): Result<CloudState> =
        guarded {
        cloudMutex.withLock {
            val api = testApi ?: http.publicApi
            // The device name is cut to 80 characters. The server sign-in happens before
            // `ensureCanSwitch`, so when the check fails the reply is dropped and the stored
            // credentials are left unchanged.
            val response = api.login(LoginRequest(challengeId = challengeId, idToken = idToken, deviceName = deviceName.take(80)))
            // Passing the new family id lets a login to the same family go ahead even with unsent
            // actions; a different family is refused while the outbox holds any.
            ensureCanSwitch(response.familyId)
            credentials.login(response, googleAuthenticated = true)
            // Parent session stays unlocked for five minutes after a Google login.
            parentUntil = SystemClock.elapsedRealtime() + 300_000L
            updateCloudState()
            activateLogin()
            cloudState.value
        }
        }

    /**
     * Pairing is allowed only on a device that has seen a parent Google login. It closes the
     * parent window, because the paired session is a child one.
     */
    suspend fun claimPairing(code: String, deviceName: String): Result<Unit> = guarded {
        if (!credentials.record.previouslyGoogleAuthenticated) throw FamilyFailure("Сначала родителю нужно войти через Google", "google_login_required")
        cloudMutex.withLock {
            ensureCanSwitch()
            val api = testApi ?: http.publicApi
            val response = api.claim(PairingClaim(code = code, deviceName = deviceName.take(80)))
            credentials.login(response)
            parentUntil = 0L
            activateLogin()
        }
    }

    // Pairing, invitation and invitation-acceptance calls, each run under the cloud mutex with the
    // parent session checked first.
    suspend fun createPairing(childIds: List<String>): Result<FamilyLink> = guarded {
        requireParent()
        // Pairing links are created for the given child ids under the parent session.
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
            ensureCanSwitch()
            val login = api("parent").accept(CodeRequest(code))
            // The Google flag is carried over, so accepting an invitation does not cost the device
            // its generation access.
            credentials.login(login, preserveGoogle = credentials.record.previouslyGoogleAuthenticated)
            // Parent access stays open for five minutes after accepting.
            parentUntil = SystemClock.elapsedRealtime() + 300_000L
            activateLogin()
        }
    }

    // Fetches the child's family from the cloud under the cloud lock, merges it locally,
    // updates the stored credentials and refreshes the cloud state.
    suspend fun useCloudFamily(): Result<Unit> = guarded {
        val account = credentials.record
        require(account.familyId.isNotEmpty()) { "Сначала подключите аккаунт" }
        val remote = cloudMutex.withLock { api("child").family() }
        mergeRemote(remote)
        credentials.save(credentials.record.copy(importResolved = true))
        chooseAvailableChild()
        updateCloudState()
    }

    suspend fun importLocalFamily(): Result<Unit> = guarded {
        // The import needs both the open PIN window and a parent cloud session.
        if (!parentUnlocked() || credentials.session("parent") == null) {
            throw FamilyFailure("Для переноса родителю нужно войти")
        }
        cloudMutex.withLock {
            require(credentials.record.familyId.isNotEmpty())
            // The import id is kept in the record, so a retry after a failure reuses the same id.
            val importId = credentials.record.localImportId.ifEmpty { UUID.randomUUID().toString() }
            // A request saved earlier under "import:<id>" in the local scope is sent again
            // unchanged instead of being rebuilt.
            val saved = dao.document("import:$importId", "local")
            // A test API without a learning API, or a 404 from the capabilities endpoint, means no learning v2.
            val learningV2 = if (testApi != null && testLearningApi == null) {
                false
            } else {
                try {
                    learningApi("parent").capabilities().learningV2
                } catch (e: HttpException) {
                    // Only a 404 counts as "no learning support"; any other HTTP error ends the
                    // import through `guarded`.
                    if (e.code() != 404) throw e
                    false
                }
            }
            val request = saved?.payload?.let {
                json.decodeFromString(ImportRequest.serializer(), it)
            } ?: db.withTransaction { importLocalFamilyBody(importId, learningV2) }
            // The import id is stored before the request is sent, so a crash after sending leads
            // to a retry with the same id.
            credentials.save(credentials.record.copy(localImportId = importId))
            val reply = api("parent").importFamily(request)
            mergeRemote(reply)
            // The server's reply is merged first, and then the local side of the import is applied
            // in its own transaction. Only after both is the import marked resolved.
            db.withTransaction { importLocalFamily(request, reply, learningV2) }
            credentials.save(credentials.record.copy(importResolved = true))
            chooseAvailableChild()
            updateCloudState()
        }
    }

    suspend fun disconnectCloud(): Result<Unit> = guarded {
        // Nothing to do when no family is linked. The parent checks run only when one is.
        if (credentials.record.familyId.isEmpty()) return@guarded
        if (!parentUnlocked() || credentials.session("parent") == null) {
            throw FamilyFailure("Отключить семейный аккаунт может родитель")
        }
        cloudMutex.withLock {
            ensureCanSwitch()
            // Logout failures are ignored, only cancellation is passed on.
            runCatching { api("parent").logout(JsonObject(emptyMap())) }.onFailure { if (it is CancellationException) throw it }
            runCatching { api("child").logout(JsonObject(emptyMap())) }.onFailure { if (it is CancellationException) throw it }
            credentials.clear()
            parentUntil = 0L
            chooseAvailableChild()
            updateCloudState()
        }
    }

    suspend fun exportFamily(): Result<String> = guarded {
        requireParent()
        cloudMutex.withLock {
            val family = api("parent").exportFamily()
            // Returns the exported family as a JSON string, encoded with this repository's Json
            // settings.
            json.encodeToString(family)
        }
    }

    suspend fun deleteChild(id: String): Result<Unit> = guarded {
        requireParent()
        cloudMutex.withLock {
            ensureCanSwitch()
            // The child is deleted on the server first, and then the whole family is fetched again
            // and merged, so the local rows follow the server.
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

    suspend fun revokeDevice(id: String): Result<Unit> = guarded {
        requireParent()
        cloudMutex.withLock {
            // This phone's own parent or child session cannot be revoked here; `disconnectCloud`
            // handles that.
            if (id == credentials.session("parent")?.id || id == credentials.session("child")?.id) {
                throw FamilyFailure("Для этого телефона используйте отключение аккаунта")
            }
            api("parent").revokeDevice(id)
        }
    }

    /**
     * Only failure changes cloud state here: syncing is cleared, a fallback message covers null, and
     * settingsConflict is set only for a settings_conflict FamilyFailure.
     */
    suspend fun sync(): Result<Unit> = guarded {
        cloudMutex.withLock { syncLocked() }
    }.onFailure { error ->
        mutableCloudState.update { cloud ->
            cloud.copy(
                syncing = false,
                error = error.message ?: "Не удалось синхронизировать",
                settingsConflict = (error as? FamilyFailure)?.code == "settings_conflict"
            )
        }
    }

    private suspend fun syncLocked() {
        // This does nothing until a family is linked and the family import is resolved.
        if (credentials.record.familyId.isEmpty() || !credentials.record.importResolved) return
        mutableCloudState.update { it.copy(syncing = true, error = "") }
        try {
            val familyId = credentials.record.familyId
            // An empty outbox leads to a plain pull of the family. Otherwise the loop sends, and
            // the server's replies carry the family back.
            var pending = dao.pending(familyId)
            // With nothing to send, pull the family snapshot from the server instead.
            if (pending.isEmpty()) {
                mergeRemote(api("child").family())
            }
            while (pending.isNotEmpty()) {
                // A batch holds only leading events of the same role and the same kind.
                val role = pending.first().role
                val learning = isLearningEvent(pending.first())
                val batch = pending
                    .takeWhile { it.role == role && isLearningEvent(it) == learning }
                    .take(if (learning) LEARNING_BATCH_LIMIT else CHILD_BATCH_LIMIT)
                if (learning) {
                    // Learning events travel without their envelope: only the inner "event" object
                    // of each entry is sent.
                    val response = learningApi(role).sync(
                        LearningSyncRequest(batch.map { json.parseToJsonElement(it.payload).jsonObject.getValue("event").jsonObject })
                    )
                    // Every event in the batch needs exactly one result, and each must be
                    // "accepted" or "rejected"; anything else ends the whole sync.
                    require(response.results.map { it.eventId }.toSet() == batch.map { it.id }.toSet() && response.results.size == batch.size) {
                        "Сервер не подтвердил все учебные действия"
                    }
                    require(response.results.all { it.status in setOf("accepted", "rejected") })
                    mergeLearningResponse(response, batch)
                } else {
                    val response = api(role).sync(SyncRequest(batch.map { json.parseToJsonElement(it.payload).jsonObject }))
                    // The set of accepted ids must equal the batch's ids, and those ids are passed
                    // to `mergeRemote` together with the returned family.
                    require(response.accepted.toSet() == batch.map { it.id }.toSet()) { "Сервер не подтвердил все действия" }
                    mergeRemote(response.family, response.accepted)
                }
                // The outbox is read again after each batch, so the next round sees what the merge
                // has taken out.
                pending = dao.pending(familyId)
            }
            // The sync time is stored only after the outbox is fully drained, so a sync that fails
            // part way keeps the old time.
            credentials.save(credentials.record.copy(lastSyncedAt = System.currentTimeMillis()))
            updateCloudState()
        } finally {
            // Runs on success and on failure, so the syncing flag never stays set.
            mutableCloudState.update { it.copy(syncing = false) }
        }
    }

    /** Settles a pending settings conflict against the family fetched from the parent API. */
    suspend fun resolveSettingsConflict(keepLocal: Boolean): Result<Unit> = guarded {
        requireParent()
        cloudMutex.withLock {
            val state = mutableCloudState.value
            // Refuses to run unless the last sync failure set the conflict flag.
            require(state.settingsConflict) { "Нет конфликта настроек" }
            val api = api("parent")
            val remote = api.family()
            // `settleSettingsConflict` gets the decision and the server's family inside one
            // transaction.
            db.withTransaction {
                settleSettingsConflict(keepLocal, remote)
            }
            // Clears both the conflict flag and the error message only after the transaction has
            // committed.
            mutableCloudState.update { it.copy(error = "", settingsConflict = false) }
            updateCloudState()
        }
    }

    suspend fun generateStory(childId: String, topic: String, simpler: Boolean = false, requestedPages: Int = 2, onProgress: (StoryGenerationProgress) -> Unit = {}): Result<Story> = guarded {
        requireGenerationAccess()
        // A story may have from 1 to 20 pages.
        require(requestedPages in 1..20) { "Выберите от одной до двадцати страниц" }
        val blob = dao.document("child:$childId", familyScope) ?: throw FamilyFailure("Профиль не найден")
        val child = json.decodeFromString(ChildProfile.serializer(), blob.payload)
        val app = settings.first()
        // With auto-level on, the child's own reading level is used. Asking for a simpler story
        // lowers it by one, but never below 1: level 3 becomes 2, while level 1 stays 1.
        var level = if (app.autoLevel) child.skills.readingLevel else app.readingLevel
        if (simpler) level = (level - 1).coerceAtLeast(1)
        // The topic is cut to 200 characters. The normalized mascot name goes along, so `generate`
        // can check that the server still has the same name.
        val body = GenerationRequest(childId, "story", topic.take(200), expectedMascotName = MascotNames.normalize(child.mascotName), simpler = simpler, requestedPages = requestedPages)
        val generated = generate(body, onProgress)
        // The text must pass the story policy for the chosen level and page count. Otherwise it
        // fails with code "invalid_story".
        if (!StoryPolicy.validGeneratedStory(generated, level, requestedPages)) {
            throw FamilyFailure("Сервер вернул незавершённый рассказ или неверное число страниц. Попробуйте другую тему.", "invalid_story")
        }
        Story(UUID.randomUUID().toString(), topic.take(200), generated, level, System.currentTimeMillis(), requestedPages = requestedPages)
    }

    suspend fun defineWord(
        childId: String,
        word: String,
        context: String,
        simpler: Boolean,
    ): Result<String> = explainWord(childId, word, context, simpler).map { it.text }

    suspend fun explainWord(
        childId: String,
        word: String,
        context: String,
        simpler: Boolean = false,
    ): Result<WordExplanation> = guarded {
        // Fails when the family scope, the child session or the Google login changed while the lookup ran.
        fun requireCurrentRequest(
            scope: String,
            sessionId: String?,
        ) {
            check(familyScope == scope && credentials.record.child?.id == sessionId &&
                credentials.record.previouslyGoogleAuthenticated) { "Семья или сеанс изменились" }
        }

        requireGenerationAccess()
        // The scope and the child session are captured before the lookup, so a switch made while
        // it runs is caught afterwards.
        val scope = familyScope
        val childSessionId = credentials.record.child?.id
        val profile = dao.document("child:$childId", familyScope)
            ?.payload
            ?.let { json.decodeFromString(ChildProfile.serializer(), it) }
            ?: throw FamilyFailure("Профиль не найден")
        // The word is limited to 80 characters and the context to 3,000 after trimming; an empty
        // word is refused.
        val safeWord = word.trim().take(80)
        val safeContext = context.trim().take(3000)
        require(safeWord.isNotEmpty())
        // The word is lowercased in the cache key, so "Cat" and "cat" in the same context, scope,
        // age and mode share one entry.
        val key = DefinitionKey(
            scope,
            childId,
            safeWord.lowercase(),
            safeContext,
            profile.age,
            simpler,
        )
        val response = definitionLookup.get(key) {
            fetchDefinition(childId, safeWord, safeContext, simpler, scope, childSessionId)
        }
        requireCurrentRequest(scope, childSessionId)
        // The result is marked as a clarification when the server reports "clarification" as its
        // source.
        WordExplanation(response.definition, response.source == "clarification")
    }

    /**
     * Stories, explanations, books and vocabulary need a device with a past Google login and a
     * family scope whose import is resolved. The failure codes tell the UI which of the two is
     * missing.
     */
    internal fun requireGenerationAccess() {
        val record = credentials.record
        if (!record.previouslyGoogleAuthenticated) {
            throw FamilyFailure(
                "Для новых рассказов и объяснений родителю нужно войти через Google",
                "google_login_required",
            )
        }
        if (!record.importResolved || familyScope == "local") {
            throw FamilyFailure(
                "Сначала выберите семейные профили или перенесите сохранённые занятия",
                "family_import_required",
            )
        }
    }

    suspend fun deleteStories(
        childId: String,
        storyIds: Set<String>,
    ): Result<Unit> = guarded {
        deleteChildStories(childId, storyIds)
    }

    suspend fun startVocabularyAssessment(
        childId: String,
        requestId: String,
    ): Result<VocabularyAssessment> = guarded {
        VocabularyAssessmentStart(requestId, this, childId)()
    }

    suspend fun completeVocabularyAssessment(
        childId: String,
        id: String,
        answers: Map<String, String>,
    ): Result<VocabularyAssessmentResult> = guarded {
        vocabularyRequest(childId, true) { completeVocabularyAssessment(it, id, childId, answers) }
    }

    suspend fun startVocabularyTraining(childId: String, requestId: String): Result<VocabularyTraining> =
        guarded {
            VocabularyTrainingStart(requestId, this, childId)()
        }

    suspend fun answerVocabularyTraining(
        childId: String,
        id: String,
        optionId: String,
    ): Result<VocabularyTrainingResult> =
        guarded {
            vocabularyRequest(childId) { cloud ->
                cloud.answerVocabularyTraining(
                    id,
                    childId, optionId,
                )
            }
        }

    /**
     * A question needs a non-blank id, word and prompt, a kind of "meaning", "synonym" or
     * "context", and 2 to 5 options with distinct, non-blank ids and non-blank texts.
     */
    internal fun validateVocabularyQuestion(question: VocabularyQuestion) {
        require(
            question.id.isNotBlank() &&
                question.word.isNotBlank() &&
                question.prompt.isNotBlank()
        )
        require(question.kind in setOf("meaning", "synonym", "context"))
        require(question.options.size in 2..5)
        require(question.options.map { it.id }.distinct().size == question.options.size)
        require(question.options.all { it.id.isNotBlank() && it.text.isNotBlank() })
    }

    internal suspend fun <T> vocabularyRequest(
        childId: String,
        refreshFamily: Boolean = true,
        block: suspend (VocabularyCloudApi) -> T,
    ): T {
        requireGenerationAccess()
        // Scope and child session are captured before locking so that a switch during the request is detected.
        val expectedScope = familyScope
        val expectedSession = credentials.record.child?.id
        // The scope and the session are checked again after taking the lock, because another cloud
        // call may have switched families while this one waited.
        cloudMutex.withLock {
            requireCurrentRequest(expectedScope, expectedSession)
            // The child's profile must exist in the current scope before anything is sent.
            requireNotNull(
                dao.document("child:$childId", familyScope)
                    ?.let { json.decodeFromString<ChildProfile>(it.payload) }
            ) { "Профиль не найден" }
            // Called for its checks and its session refresh; the returned client is not used,
            // because vocabulary calls go through their own API.
            api("child")
            val api: VocabularyCloudApi = testVocabularyApi ?: http.vocabularyChildApi
            val result = block(api)
            // A cancellation during the call stops the work here, before the family is merged.
            coroutineContext.ensureActive()
            requireCurrentRequest(expectedScope, expectedSession)
            // The family is fetched again so the results the server stored also show up locally.
            if (refreshFamily) {
                val family = api("child").family()
                mergeRemote(family)
            }
            requireCurrentRequest(expectedScope, expectedSession)
            return result
        }
    }

    // Fails when the family account or the active child changed while a vocabulary request was running.
    private fun requireCurrent(scope: String, localChildId: String) {
        if (familyScope != scope || credentials.record.child?.id != localChildId || !credentials.record.previouslyGoogleAuthenticated) {
            throw FamilyFailure("Семейный аккаунт изменился", "scope_changed")
        }
    }

    /**
     * Reads the catalog stored by `loadBookCatalog`; a missing or unreadable value gives null.
     */
    suspend fun cachedBookCatalog(): BookCatalog? = prefs.data.first()[stringPreferencesKey("book_catalog")]
        ?.let { value -> runCatching { json.decodeFromString<BookCatalog>(value) }.getOrNull() }

    suspend fun loadBookCatalog(): Result<BookCatalog> = guarded {
        requireGenerationAccess()
        cloudMutex.withLock {
            val scope = familyScope
            api("child")
            val bookApi = testBookApi ?: http.bookChildApi
            val catalog = bookApi.catalog()
            coroutineContext.ensureActive()
            // The catalog is kept only if the family and the Google flag did not change during the
            // request.
            require(familyScope == scope && credentials.record.previouslyGoogleAuthenticated) { "Семья изменилась" }
            // The catalog must have the expected classification, at most 200 books and no repeated
            // story ids before it replaces the cached copy.
            require(
                catalog.classification == "lumi_editorial" &&
                    catalog.books.size <= 200 &&
                    catalog.books.map { it.storyId }.distinct().size == catalog.books.size
            ) { "Сервер вернул неверный каталог книг" }
            prefs.edit { it[stringPreferencesKey("book_catalog")] = json.encodeToString(catalog) }
            catalog
        }
    }

    /**
     * Saves a book for the child under the cloud lock. The result is stored only if the family
     * scope and the session did not change while the request was running.
     */
    suspend fun saveBook(childId: String, bookId: String): Result<Story> = guarded {
        requireGenerationAccess()
        // Book ids may have only lowercase Latin letters, digits and hyphens, from 1 to 80
        // characters.
        require(bookId.matches(Regex("[a-z0-9-]{1,80}"))) { "Книга не найдена" }
        cloudMutex.withLock {
            val scope = familyScope
            val sessionChildId = credentials.record.child?.id
            dao.document("child:$childId", familyScope)
                ?.let { json.decodeFromString(ChildProfile.serializer(), it.payload) }
                ?: throw IllegalArgumentException("Профиль не найден")
            api("child")
            // Tests may supply their own book API.
            (testBookApi ?: http.bookChildApi).save(bookId, BookSaveRequest(childId)).let {
                coroutineContext.ensureActive()
                require(familyScope == scope && credentials.record.child?.id == sessionChildId && credentials.record.previouslyGoogleAuthenticated) { "Семья или сеанс изменились" }
                // The returned book must be the one asked for and must pass `BookIntegrity`
                // together with its story before anything is written.
                require(it.book.id == bookId && BookIntegrity.accepts(it.book, it.story)) { "Книга загружена не полностью или издание изменилось. Повторите загрузку." }
                db.withTransaction {
                    saveBookStory(childId, it)
                }
            }
        }
    }

    /** Ask the family backend to write a story. */
    private suspend fun generate(
        request: GenerationRequest,
        onProgress: (StoryGenerationProgress) -> Unit,
    ): String {
        requireGenerationAccess()
        val generationScope = familyScope
        val generationSessionId = credentials.record.child?.id
        // The expected mascot name comes from the request, or otherwise from the stored profile;
        // without either the call fails with "profile not found".
        val expectedMascotName = request.expectedMascotName ?: dao.document(
            "child:${request.childId}",
            familyScope,
        )?.let { json.decodeFromString(ChildProfile.serializer(), it.payload) }?.mascotName
            ?: throw FamilyFailure("Профиль не найден")
        val normalizedExpectedName = MascotNames.normalize(expectedMascotName)
        // The name is confirmed with the server and the job started under one lock, so no sync can
        // run between the check and the start.
        val initial = cloudMutex.withLock {
            requireCurrentRequest(generationScope, generationSessionId)
            confirmGenerationNameLocked(request.childId, normalizedExpectedName, generationScope)
            api("child").generate(request.copy(expectedMascotName = normalizedExpectedName)).let {
                GenerationPoll(
                    id = it.id,
                    state = it.state,
                    result = it.result,
                    error = it.error,
                    progress = it.progress,
                )
            }
        }
        // Each poll and the cancel take the lock only for their own call, so other cloud work can
        // run while the story is being generated.
        val result = awaitGeneration(
            initial = initial,
            load = { id ->
                cloudMutex.withLock {
                    requireCurrentRequest(generationScope, generationSessionId)
                    api("child").generation(id).let {
                        GenerationPoll(
                            id = it.id,
                            state = it.state,
                            result = it.result,
                            error = it.error,
                            progress = it.progress,
                        )
                    }
                }
            },
            cancel = { id ->
                cloudMutex.withLock {
                    // Cancel only while the scope and child session that started the generation
                    // are still the current ones.
                    if (
                        familyScope == generationScope &&
                        credentials.record.child?.id == generationSessionId
                    ) {
                        api("child").cancelGeneration(id)
                    }
                }
            },
            nowMs = { SystemClock.elapsedRealtime() },
            onPoll = {
                val scopeIsCurrent = familyScope == generationScope &&
                    credentials.record.child?.id == generationSessionId
                if (scopeIsCurrent) handleGenerationPoll(it, onProgress, generationScope, generationSessionId)
            },
        )
        // The scope is checked once more after the wait, so a text written for another family or
        // session is never returned.
        requireCurrentRequest(generationScope, generationSessionId)
        return result.result?.takeIf(String::isNotBlank) ?: throw FamilyFailure("Модель вернула пустой ответ")
    }

    /**
     * Fails with "scope_changed" when the scope, the child session id or the Google flag differ
     * from the values captured when the request began.
     */
    internal fun requireCurrentRequest(scope: String, sessionId: String?) {
        if (familyScope != scope || credentials.record.child?.id != sessionId || !credentials.record.previouslyGoogleAuthenticated) {
            throw FamilyFailure("Семья или сеанс изменились", "scope_changed")
        }
    }

    /**
     * Parent calls need the open PIN window first. Every role needs a stored session; the failure
     * message tells a parent to sign in again and a child device to connect.
     */
    internal suspend fun api(role: String): CloudApi {
        if (role == "parent" && !parentUnlocked()) throw FamilyFailure("Для отправки родительских изменений нужен PIN")
        val session = credentials.session(role)
            ?: throw FamilyFailure(if (role == "parent") "Родителю нужно повторить вход через Google" else "Подключите семейный аккаунт")
        // Refresh the session when it expires within the next 30 seconds.
        if (session.expiresAt <= System.currentTimeMillis() + 30_000) {
            val refreshApi = testApi ?: http.publicApi
            val refreshed = refreshApi.refresh(RefreshRequest(session.refreshToken))
            require(refreshed.role == role && refreshed.id == session.id)
            credentials.update(refreshed)
        }
        // A test API, when given, serves both roles.
        return testApi ?: if (role == "parent") http.parentApi else http.childApi
    }

    /**
     * The caller must hold `cloudMutex`, because this can call `syncLocked`. The local scope has
     * no server to ask, so it is refused.
     */
    @Throws(FamilyFailure::class)
    internal suspend fun confirmGenerationNameLocked(
        childId: String,
        expectedName: String,
        requestedScope: String,
    ) {
        if (requestedScope == "local") throw FamilyFailure("Для модели нужен семейный аккаунт")
        if (familyScope != requestedScope) throw FamilyFailure("Семья изменилась", "scope_changed")
        // An unsent "child.upsert" for this child could carry a new mascot name that the server
        // has not seen yet, so it is synced first. That event has the parent role, so the parent
        // window must be open.
        val hasPendingChildProfile = dao.pending(requestedScope).any { entity ->
            val payload = json.parseToJsonElement(entity.payload).jsonObject
            payload["type"]?.jsonPrimitive?.content == "child.upsert" &&
                payload["childId"]?.jsonPrimitive?.content == childId
        }
        if (hasPendingChildProfile) {
            if (!parentUnlocked()) {
                throw FamilyFailure(
                    "Родителю нужно открыть настройки с PIN и подтвердить новое имя кролика синхронизацией",
                    "mascot_name_pending",
                )
            }
            syncLocked()
        }
        // The scope is checked again after the sync, because the sync itself suspends.
        if (familyScope != requestedScope) throw FamilyFailure("Семья изменилась", "scope_changed")
        val childFamily = api("child").family()
        require(childFamily.familyId == requestedScope) { "Получены данные другой семьи" }
        // The child must appear exactly once in the server's family, and its normalized mascot
        // name must equal the expected one; otherwise the failure code is "mascot_name_changed".
        val profile = childFamily.children.singleOrNull { it.profile.id == childId }?.profile
            ?: throw FamilyFailure("Профиль не найден")
        val currentName = MascotNames.normalize(profile.mascotName)
        if (currentName != expectedName) {
            throw FamilyFailure(
                "Имя кролика изменилось на другом устройстве. Синхронизируйте профиль и повторите запрос",
                "mascot_name_changed",
            )
        }
    }

    internal suspend fun learningApi(role: String = "child"): LearningCloudApi {
        // Called for its PIN and session checks and its refresh; the learning client is returned
        // instead.
        api(role)
        return testLearningApi ?: if (role == "parent") http.learningParentApi else http.learningChildApi
    }

    suspend fun learningCatalog(): Result<LearningCatalog> = guarded {
        // Parses the bundled "catalog.json" once and then reuses it. A read or parse failure comes
        // back as a failed Result and leaves the cache empty.
        catalogCache ?: applicationContext.assets.open("catalog.json").bufferedReader().use {
            LearningCatalog.fromJson(it.readText())
        }.also { catalogCache = it }
    }

    suspend fun nextReadingBrief(childId: String, themeId: String?): Result<CatalogReadingBrief> = guarded {
        val catalog = learningCatalog().getOrThrow()
        learningTransaction {
            nextReadingBrief(childId, catalog, themeId)
        }
    }

    suspend fun learningCapabilities(): Result<LearningCapabilities> = guarded {
        // A local family builds its capabilities from the bundled catalog version and the stored
        // learning settings, or defaults, without calling the server.
        if (familyScope == "local") {
            val catalog = learningCatalog().getOrThrow()
            LearningCapabilities(
                catalogVersion = catalog.version,
                settings = settings.first().learningV2 ?: LearningSettingsV2(),
            )
        } else {
            cloudMutex.withLock { learningApi().capabilities() }
        }
    }

    // Learning-period reading and the day-claim flow. Periods come from the local cache unless a
    // refresh is asked for; remote periods are fetched under the cloud lock and stored in a learning
    // transaction. Claiming a day records it in a learning transaction and then updates the cloud.
    suspend fun learningPeriods(childId: String, refresh: Boolean): Result<LearningPeriods> = guarded {
        // The child's profile must exist in the current scope before any periods are returned,
        // even though its content is not used here.
        val profile = requireNotNull(dao.document("child:$childId", familyScope)?.payload?.let { json.decodeFromString<ChildProfile>(it) }) { "Профиль не найден" }
        if (familyScope == "local") return@guarded localLearningPeriods(childId)
        val cached = dao.document("learningPeriods:$childId", familyScope)?.payload?.let { json.decodeFromString<LearningPeriods>(it) }
        // Cached periods are returned unless a refresh is asked for. A fetched copy is stored in a
        // learning transaction before it is returned.
        if (!refresh && cached != null) return@guarded cached
        cloudMutex.withLock {
            val remote = learningApi().periods(childId)
            learningTransaction {
                saveLearningPeriods(childId, remote)
            }
            remote
        }
    }

    suspend fun claimLearningDay(childId: String, periodId: String): Result<Unit> = guarded {
        // Works from the cached periods. A period id that matches none, or more than one, of the
        // current and unclaimed days is reported as not found.
        val periods = learningPeriods(childId, refresh = false).getOrThrow()
        val day = (listOf(periods.currentDay) + periods.earnedUnclaimedDays).singleOrNull { it.definition.periodId == periodId } ?: throw FamilyFailure("День не найден")
        // The name-based event id makes a second claim of the same period give the same id.
        val eventId = learningEventId(childId, "day.claimed", periodId)
        learningTransaction {
            claimLearningDay(childId, day, periodId, eventId)
        }
        updateCloudState()
        scheduleSync(parent = false)
    }

    /**
     * Claims the learning week with the given period id, which must be either the current week
     * or exactly one of the earned but unclaimed weeks. The claim is recorded in a learning
     * transaction, after which cloud state is updated and a sync is scheduled.
     */
    suspend fun claimLearningWeek(childId: String, periodId: String): Result<Unit> = guarded {
        val periods = learningPeriods(childId, refresh = false).getOrThrow()
        val week = (listOf(periods.currentWeek) + periods.earnedUnclaimedWeeks)
            .singleOrNull { it.definition.periodId == periodId }
            ?: throw FamilyFailure("Неделя не найдена")
        // The event id comes from the child, the type and the period, so claiming the same week
        // twice in one scope gives the same id.
        val eventId = learningEventId(childId, "week.claimed", periodId)
        learningTransaction {
            claimLearningWeek(childId, week, periodId, eventId)
        }
        updateCloudState()
        scheduleSync(parent = false)
    }

    // Assembles a child's learning periods (today's day and week plus earned, unclaimed
    // earlier ones) from stored documents, creating and saving today's definitions when missing.
    private suspend fun localLearningPeriods(childId: String): LearningPeriods {
        val currentSettings = settings.first()
        // With no learning settings, the calendar runs in "Europe/Helsinki".
        val zone = currentSettings.learningV2?.familyTimeZone ?: "Europe/Helsinki"
        val now = ZonedDateTime.now(ZoneId.of(zone))
        val today = now.toLocalDate()

        val dayKey = "learningDayDefinition:$childId:$today"
        // Today's definition is saved the first time it is read, so later mission changes do not
        // move today's targets. For example, raising the math target at noon leaves today as it
        // was.
        val dayDefinition = dao.document(dayKey, familyScope)?.let { row ->
            json.decodeFromString<DayDefinition>(row.payload)
        } ?: LearningCalendar.day(today, currentSettings.missions, zone).also { definition ->
            dao.save(DocumentEntity(dayKey, "learningDayDefinition", childId, json.encodeToString(DayDefinition.serializer(), definition), familyScope))
        }

        val weekId = MissionRules.weekId(today)
        val weekKey = "learningWeekDefinition:$childId:$weekId"
        val weekDefinition = dao.document(weekKey, familyScope)?.let { row ->
            json.decodeFromString<WeekDefinition>(row.payload)
        } ?: LearningCalendar.week(today, currentSettings.missions, zone).also { definition ->
            dao.save(DocumentEntity(weekKey, "learningWeekDefinition", childId, json.encodeToString(WeekDefinition.serializer(), definition), familyScope))
        }

        val dayProgress = dao.documents("day", childId, familyScope).map { json.decodeFromString<DayProgress>(it.payload) }
        val weekProgress = dao.documents("week", childId, familyScope).map { json.decodeFromString<WeekProgress>(it.payload) }

        // Earlier days that were earned but not claimed are listed as claimable. If their stored
        // definition is missing, one is rebuilt from the current missions, with the bonus taken
        // from the progress record.
        val historicalDays = dayProgress
            .filter { it.earned && !it.claimed && it.date != today.toString() }
            .map { progress ->
                val definition = dao.document("learningDayDefinition:$childId:${progress.date}", familyScope)
                    ?.let { row -> json.decodeFromString<DayDefinition>(row.payload) }
                    ?: LearningCalendar.day(LocalDate.parse(progress.date), currentSettings.missions, zone)
                        .copy(bonusCents = progress.bonus)
                LearningDay(definition, progress)
            }
        // The same rule applies to weeks. Here `LocalDate.parse` needs the stored week id in ISO
        // date form, and the rebuilt week takes its target and bonus from the progress record.
        val historicalWeeks = weekProgress
            .filter { it.earned && !it.claimed && it.id != weekId }
            .map { progress ->
                val definition = dao.document("learningWeekDefinition:$childId:${progress.id}", familyScope)
                    ?.let { row -> json.decodeFromString<WeekDefinition>(row.payload) }
                    ?: LearningCalendar.week(LocalDate.parse(progress.id), currentSettings.missions, zone)
                        .copy(requiredDays = progress.target, bonusCents = progress.bonus)
                LearningWeek(definition, progress)
            }

        // The current day and week fall back to empty progress records when none is stored yet.
        return LearningPeriods(
            serverNowMs = now.toInstant().toEpochMilli(),
            timeZone = zone,
            currentDay = LearningDay(
                definition = dayDefinition,
                progress = dayProgress.singleOrNull { it.date == today.toString() }
                    ?: DayProgress(today.toString())
            ),
            currentWeek = LearningWeek(
                definition = weekDefinition,
                progress = weekProgress.singleOrNull { it.id == weekId }
                    ?: WeekProgress(id = weekId, target = weekDefinition.requiredDays, bonus = weekDefinition.bonusCents)
            ),
            earnedUnclaimedDays = historicalDays,
            earnedUnclaimedWeeks = historicalWeeks
        )
    }

    // Local-only families have no cloud outbox, so nothing is queued for them.
    internal suspend fun queueLearningPeriod(childId:String,type:String,periodId:String,id:String,documentId:String,ledgerId:String){
        // Builds the same protocol-2 envelope as `queueLearningEvent`, but links exactly one given
        // document and one ledger row to the outbox entry.
        if(familyScope=="local")return
        val event=JsonObject(mapOf("id" to JsonPrimitive(id),"childId" to JsonPrimitive(childId),"type" to JsonPrimitive(type),"data" to JsonObject(mapOf("periodId" to JsonPrimitive(periodId)))))
        val envelope=JsonObject(mapOf("protocolVersion" to JsonPrimitive(2),"event" to event))
        dao.enqueue(OutboxEntity(id=id,familyId=familyScope,role="child",payload=envelope.toString(),documentIds=json.encodeToString(listOf(documentId)),ledgerIds=json.encodeToString(listOf(ledgerId)),created=System.currentTimeMillis()))
    }

    suspend fun activateLearningV2():Result<LearningCapabilities> = guarded{
        requireParent()
        cloudMutex.withLock{
            // Activation is refused while any action waits in the outbox, so no old-format event
            // is sent after the switch.
            if(dao.pending(familyScope).isNotEmpty()) throw IllegalArgumentException("Сначала синхронизируйте сохранённые действия")
            // A local family just stores the flag in its preferences. A linked family asks the
            // server to activate and then merges the family it gets back.
            if(familyScope=="local"){
                val current=settings.first()
                val learning=(current.learningV2 ?: LearningSettingsV2()).copy(learningV2Required=true)
                prefs.edit{updateActivateLearningV2Preferences(it,current,learning)}
                LearningCapabilities(catalogVersion=learningCatalog().getOrThrow().version,learningV2Required=true,settings=learning)
            }else{
                val response=learningApi("parent").activate(LearningActivation(true))
                api("child").family().also{mergeRemote(it)}
                response
            }
        }
    }

    suspend fun createMathTask(childId: String, request: MathTaskRequest): Result<LearningTaskRecord> =
        guarded {
            // Builds the math task from the request and the current learning settings, or
            // defaults, and stores it as a new record.
            val definition = LearningTaskFactory.math(childId, request, settings.first().learningV2 ?: LearningSettingsV2())
            persistNewLearningTask(definition)
        }

    suspend fun generateLearningTask(request: LearningGenerationRequest): Result<LearningTaskRecord> =
        guarded {
            generateLearningTaskRecord(request)
        }

    suspend fun createGameTask(childId: String, request: GameTaskRequest): Result<LearningTaskRecord> =
        guarded {
            val catalog = learningCatalog().getOrThrow()
            learningTransaction { createGameTask(childId, catalog, request) }
        }

    suspend fun importLegacyMathDraft(
        childId: String,
        task: MathTask,
        enteredValues: Map<String, String>,
        hasPriorWork: Boolean = false
    ): Result<LearningTaskRecord> =
        guarded {
            learningTransaction {
                importLegacyMathDraftRecord(childId, task, hasPriorWork, enteredValues)
            }
        }

    suspend fun loadLearningTask(childId: String, taskId: String): Result<LearningTaskRecord?> =
        guarded {
            dao.document(learningKey(childId, taskId), familyScope)
                ?.let { json.decodeFromString<LearningTaskRecord>(it.payload) }
                // A stored task must belong to the requested child.
                ?.also { require(it.definition.childId == childId) }
        }

    // Reloads the task whenever the cloud state or the documents table changes.
    fun observeLearningTask(childId: String, taskId: String): Flow<LearningTaskRecord?> =
        combine(mutableCloudState, db.invalidationTracker.createFlow("documents")) { _, _ ->
            loadLearningTask(childId, taskId).getOrNull()
        }

    suspend fun latestLearningTask(childId: String, kind: String): Result<LearningTaskRecord?> = guarded {
        // Decodes every learning task of the child, keeps those of the requested kind and lets
        // `latestRestorableLearningTask` pick one.
        dao.documents("learningTask", childId, familyScope)
            .map { json.decodeFromString<LearningTaskRecord>(it.payload) }
            .filter { learningKind(it.definition.payload) == kind }
            .let { latestRestorableLearningTask(it) }
    }

    suspend fun saveNotebook(childId: String, definition: TaskDefinition, state: NotebookState): Result<Unit> = guarded {
        learningTransaction { saveNotebookState(childId, definition, state) }
    }

    suspend fun saveGame(childId: String, definition: TaskDefinition, state: LearningGameState): Result<Unit> = guarded {
        learningTransaction { saveGameState(childId, definition, state) }
    }

    suspend fun completeLearningTask(childId: String, proof: LearningCompletionProof): Result<CompletionResult> = guarded {
        // The cloud state is refreshed and a sync planned only after the transaction has
        // committed.
        learningTransaction { completeLearningTaskResult(childId, proof) }.also {
            updateCloudState()
            scheduleSync(parent = false)
        }
    }

    suspend fun openMathHint(childId: String, taskId: String, hintId: String): Result<HintResult> = guarded {
        learningTransaction {
            openMathHintResult(childId, taskId, hintId)
        }.also {
            updateCloudState()
            scheduleSync(false)
        }
    }

    internal suspend fun persistNewLearningTask(definition: TaskDefinition): LearningTaskRecord {
        // The definition is validated, and the settings read, before the transaction starts.
        LearningValidator.validateDefinition(definition)
        val currentSettings = settings.first()
        return learningTransaction {
            val profile = dao.document("child:${definition.childId}", familyScope)?.payload?.let {
                json.decodeFromString<ChildProfile>(it)
            } ?: throw IllegalArgumentException("Профиль не найден")
            val mathPlan = if (definition.payload is MathDefinition) NotebookEngine.plan(definition) else null
            // Only local families give the task a reward and hint price from settings: math uses
            // `mathReward` and `hintPrice`, other kinds use `gameRewardCents` and no hint price.
            // In a linked family the authority stays null.
            val authority = if (familyScope == "local") {
                TaskAuthority(
                    definitionHash = "local",
                    rewardCents = if (mathPlan != null) currentSettings.mathReward else currentSettings.learningV2?.gameRewardCents ?: 0L,
                    hintPriceCents = if (mathPlan != null) currentSettings.hintPrice else 0L
                )
            } else null
            // Math tasks start on the first cell of the entry order and the first step of the
            // plan, with an empty id when either is missing.
            val notebookState = mathPlan?.let {
                NotebookState(
                    taskId = definition.id,
                    selectedCellId = it.entryOrder.firstOrNull().orEmpty(),
                    currentStepId = it.steps.firstOrNull()?.id.orEmpty()
                )
            }
            // Tasks without a math plan get game state, and memory games also get a fresh memory
            // state.
            val gameState = if (mathPlan == null) LearningGameState(memory = (definition.payload as? MemoryDefinition)?.let { MemoryState() }) else null
            val record = LearningTaskRecord(
                definition = definition,
                notebook = notebookState,
                game = gameState,
                authority = authority,
                createdAtMs = System.currentTimeMillis()
            )
            saveLearningRecord(record)
            // The registration id depends on the task id, so storing the same definition again
            // gives the same outbox id.
            queueLearningEvent(definition.childId, "task.registered", buildJsonObject {
                put("definition", learningJson.encodeToJsonElement(TaskDefinition.serializer(), definition))
            }, learningEventId(definition.childId, "task.registered", definition.id), emptyList(), definition.id)
            record
        }.also { updateCloudState(); scheduleSync(false) }
    }

    internal fun learningKey(childId: String, taskId: String) = "learningTask:$childId:$taskId"

    /**
     * Wraps `block` in one Room transaction, so reads and writes inside it see and leave one
     * consistent state.
     */
    internal suspend fun <T> learningTransaction(block: suspend () -> T): T = db.withTransaction {
        block()
    }

    internal suspend fun learningRecord(childId: String, taskId: String): LearningTaskRecord {
        val record = dao.document(learningKey(childId, taskId), familyScope)?.payload?.let {
            json.decodeFromString(LearningTaskRecord.serializer(), it)
        } ?: throw FamilyFailure("Задание не найдено", "task_not_found")
        require(record.definition.childId == childId)
        return record
    }

    internal suspend fun saveLearningRecord(record: LearningTaskRecord) {
        dao.save(DocumentEntity(learningKey(record.definition.childId, record.definition.id), "learningTask", record.definition.childId, json.encodeToString(LearningTaskRecord.serializer(), record), familyScope))
    }

    // Name-based UUID: the same scope, child, type and semantic key always give the same id.
    internal fun learningEventId(childId: String, type: String, semantic: String): String =
        UUID.nameUUIDFromBytes("$familyScope:$childId:v2:$type:$semantic".toByteArray()).toString()

    /**
     * `when` covers every payload type with no `else`, so a new `TaskPayload` type will not
     * compile until it has a kind here.
     */
    internal fun learningKind(payload: TaskPayload): String = when (payload) {
        is MathDefinition -> "math"
        is ClockDefinition -> "clock"
        is ShopDefinition -> "shop"
        is PatternDefinition -> "pattern"
        is MemoryDefinition -> "memory"
        is WordContextDefinition -> "word_context"
        is StoryOrderDefinition -> "story_order"
        is RouteDefinition -> "route"
    }

    // Learning events are wrapped in an envelope with protocol version 2.
    private fun isLearningEvent(event: OutboxEntity): Boolean {
        val root = json.parseToJsonElement(event.payload).jsonObject
        return root["protocolVersion"]?.jsonPrimitive?.intOrNull == 2
    }

    suspend fun queueLearningEvent(
        childId: String,
        type: String,
        data: JsonObject,
        id: String,
        ledgerIds: List<String>,
        taskId: String
    ) {
        // Nothing is queued for a local-only family.
        if (familyScope == "local") return
        val event = buildJsonObject {
            put("id", id)
            put("childId", childId)
            put("type", type)
            put("data", data)
        }
        val envelope = buildJsonObject {
            put("protocolVersion", 2)
            put("event", event)
        }
        dao.enqueue(OutboxEntity(
            id,
            familyScope,
            "child",
            envelope.toString(),
            json.encodeToString(ListSerializer(String.serializer()), listOf(learningKey(childId, taskId))),
            json.encodeToString(ListSerializer(String.serializer()), ledgerIds),
            System.currentTimeMillis()
        ))
    }

    /**
     * Records one finished learning task: adapts the child's skills, counts the task in the
     * current day's progress and, once the day bonus is earned, adds the day to the current week.
     */
    suspend fun recordLocalLearningProgress(
        childId: String,
        definition: TaskDefinition,
        hints: Int,
        errors: Int,
    ) {
        val childKey = "child:$childId"
        val child = dao.document(childKey, familyScope)
            ?.let { json.decodeFromString(ChildProfile.serializer(), it.payload) }!!
        val isMath = definition.payload is MathDefinition
        val kind = learningKind(definition.payload)
        val nextSkills = if (isMath) {
            val mathPayload = definition.payload as MathDefinition
            val operation = mathPayload.operation
            // An operation with no history starts at the child's general math level.
            val current = child.skills.mathByOperation[operation] ?: MathOperationSkill(child.skills.mathLevel)
            val observed = LearningAdaptation.observe(
                previous = LearningSkillState(current.level, current.successes, current.completed),
                hints = hints,
                errors = errors,
            )
            child.skills.copy(
                completedMath = (child.skills.completedMath + 1).coerceAtMost(1_000_000),
                mathByOperation = child.skills.mathByOperation + (operation to MathOperationSkill(
                    level = observed.level,
                    successes = observed.successes,
                    completed = observed.completed,
                )),
            )
        } else {
            val current = child.skills.learningGames[kind] ?: LearningSkillState()
            val observed = LearningAdaptation.observe(current, hints, errors)
            child.skills.copy(learningGames = child.skills.learningGames + (kind to observed))
        }
        val updatedChild = child.copy(skills = nextSkills)
        dao.save(DocumentEntity(childKey, "child", childId, json.encodeToString(ChildProfile.serializer(), updatedChild), familyScope))

        // Reading the periods may also save today's day and week definitions when they are
        // missing.
        val periods = localLearningPeriods(childId)
        val daily = periods.currentDay.definition
        val dailyDate = daily.date
        val dailyKey = "day:$childId:$dailyDate"
        val storedDaily = dao.document(dailyKey, familyScope)
            ?.let { json.decodeFromString(DayProgress.serializer(), it.payload) }
            ?: DayProgress(dailyDate)
        val nextDay = storedDaily.copy(
            math = storedDaily.math + if (isMath) 1 else 0,
            games = storedDaily.games + if (isMath) 0 else 1,
        )
        // A day that is already earned stays earned. Otherwise it needs an enabled day and every
        // target met. For example, with targets of 1 page, 3 math tasks and 1 game, the third math
        // task of a day that already has a page and a game marks it earned with the day's bonus.
        val earnedDay = if (nextDay.earned) {
            nextDay
        } else {
            if (daily.enabled &&
                nextDay.pages >= daily.targets.pages &&
                nextDay.math >= daily.targets.math &&
                nextDay.games >= daily.targets.games
            ) {
                nextDay.copy(earned = true, bonus = daily.bonusCents)
            } else {
                nextDay
            }
        }
        // Gives the same key as the one read above, "day:<child>:<date>".
        val dayKey = "${childId}:$dailyDate"
        dao.save(DocumentEntity("day:$dayKey", "day", childId, json.encodeToString(DayProgress.serializer(), earnedDay), familyScope))

        // Only an earned day is added to the week.
        if (!earnedDay.earned) return
        val weekly = periods.currentWeek.definition
        val weekId = weekly.periodId
        val weeklyKey = "week:$childId:$weekId"
        val storedWeekly = dao.document(weeklyKey, familyScope)
            ?.let { json.decodeFromString(WeekProgress.serializer(), it.payload) }
            ?: WeekProgress(weekId, target = weekly.requiredDays, bonus = weekly.bonusCents)
        val dates = storedWeekly.dates + dailyDate
        val weekKey = "${childId}:$weekId"
        // The week is earned once its target is at most the number of dates stored. For example,
        // with a target of 5, the fifth date earns it, and once earned it stays earned.
        val nextWeek = storedWeekly.copy(dates = dates, earned = storedWeekly.earned || storedWeekly.target <= dates.size)
        dao.save(DocumentEntity("week:$weekKey", "week", childId, json.encodeToString(WeekProgress.serializer(), nextWeek), familyScope))
    }

    private suspend fun ensureCanSwitch(targetFamilyId: String? = null) {
        val current = credentials.record.familyId
        // With no target family, any unsent action blocks the switch. With a target, only moving
        // to a different family is blocked.
        if (current.isNotEmpty() && current != targetFamilyId && dao.pending(current).isNotEmpty()) {
            throw FamilyFailure("Сначала синхронизируйте сохранённые действия", "pending_family_switch")
        }
    }

    private suspend fun activateLogin() {
        val hasLocalChildren = dao.documents("child", familyId = LOCAL_SCOPE).any()
        // A device with no local children has nothing to import, so the import counts as resolved
        // right away.
        credentials.save(credentials.record.copy(importResolved = credentials.record.importResolved || !hasLocalChildren))
        val remote = api("child").family()
        mergeRemote(remote)
        chooseAvailableChild()
        updateCloudState()
    }

    private suspend fun chooseAvailableChild() {
        val children = dao.documents("child", "", familyScope).map {
            json.decodeFromString(ChildProfile.serializer(), it.payload)
        }
        prefs.edit { chooseAvailableChild(it, children) }
    }

    /**
     * Counts the outbox entries, the local children and the children of the linked family. With no
     * family linked, the pending and remote counts are 0.
     */
    private suspend fun updateCloudState() {
        val record = credentials.record
        mutableCloudState.update {
            it.copy(
                enabled = record.familyId.isNotEmpty(),
                familyId = record.familyId,
                role = record.role,
                pendingCount = if (record.familyId.isEmpty()) 0 else dao.pending(record.familyId).size,
                lastSyncedAt = record.lastSyncedAt,
                importRequired = record.familyId.isNotEmpty() && !record.importResolved,
                localChildrenCount = dao.documents("child", familyId = LOCAL_SCOPE).size,
                remoteChildrenCount = if (record.familyId.isEmpty()) 0 else dao.documents("child", familyId = record.familyId).size,
                previouslyGoogleAuthenticated = record.previouslyGoogleAuthenticated,
            )
        }
    }

    /**
     * Removes the same device-only fields that the `settings` flow keeps from local preferences.
     * With `includeLearning` false, the learning block is dropped as well.
     */
    internal fun wireSettings(value: AppSettings, includeLearning: Boolean = true): JsonObject =
        JsonObject(json.encodeToJsonElement(value).jsonObject.filterKeys {
            it !in setOf("llmPath", "speechPath", "ttsPath", "onboardingDone") && (includeLearning || it != "learningV2")
        })

    private companion object {
        // Name of the scope used before a family is linked, or while its import is still
        // unresolved.
        const val LOCAL_SCOPE = "local"
        private const val CHILD_BATCH_LIMIT = 100
        private const val LEARNING_BATCH_LIMIT = 25
    }

    // Stored settings version plus the settings updates still waiting in the outbox.
    private suspend fun settingsVersion(): Int {
        // For example, a stored version of 3 with two "settings.update" entries still in the
        // outbox gives 5.
        val document = dao.document("version:", familyScope)
        return (document?.payload?.toIntOrNull() ?: 0) + dao.pending(familyScope).count {
            json.parseToJsonElement(it.payload).jsonObject["type"]?.jsonPrimitive?.content == "settings.update"
        }
    }

    // Runs block in a transaction and queues the documents and ledger rows it changed as one outbox entry.
    internal suspend fun <T> change(
        type: String,
        childId: String,
        data: JsonObject,
        semantic: String = "",
        id: String = "",
        expectedVersion: Int? = null,
        block: suspend () -> T,
    ): T {
        val result = db.withTransaction {
            val scope = familyScope
            // A copy of every document and ledger id in the scope is taken before the block runs.
            // The local scope skips this, because nothing is queued there.
            val before = if (scope == "local") emptyMap() else dao.allDocuments(scope).associateBy { it.id }
            val pendingBefore = if (scope == "local") emptySet() else dao.allLedger(scope).mapTo(mutableSetOf()) { it.id }
            val version = if (type == "settings.update") settingsVersion() else expectedVersion
            val value = block()
            if (scope == "local") return@withTransaction value
            // Documents that are new, or that differ from their earlier copy, count as changed.
            // Ledger rows count only when their id is new.
            val documents = dao.allDocuments(scope).filter { before[it.id] != it }.map { it.id }
            val ledgerIds = dao.allLedger(scope).filterNot { it.id in pendingBefore }.map { it.id }
            // A block that changed nothing queues nothing, so repeating an action that was already
            // applied adds no entry.
            if (documents.isEmpty() && ledgerIds.isEmpty()) return@withTransaction value
            // An explicit id is used first, then a name-based UUID built from the scope, child,
            // type and semantic key, and otherwise a random id.
            val entryId = id.ifEmpty {
                if (semantic.isEmpty()) UUID.randomUUID().toString()
                else UUID.nameUUIDFromBytes("$scope:$childId:$type:$semantic".toByteArray()).toString()
            }
            val envelope = buildJsonObject {
                put("id", entryId); put("childId", childId); put("type", type); put("data", data)
                if (version != null) put("expectedVersion", version)
            }
            dao.enqueue(
                OutboxEntity(
                    id = entryId,
                    familyId = scope,
                    role = if (type in setOf("child.upsert", "settings.update", "wallet.adjust", "reward.upsert", "reward.resolve", "skills.reset")) "parent" else "child",
                    payload = envelope.toString(),
                    documentIds = json.encodeToString(documents),
                    ledgerIds = json.encodeToString(ledgerIds),
                    created = System.currentTimeMillis()
                )
            )
            value
        }
        // Runs after the commit, so the pending count includes the new entry. The parent flag uses
        // the same six types.
        updateCloudState()
        scheduleSync(type in setOf("child.upsert", "settings.update", "wallet.adjust", "reward.upsert", "reward.resolve", "skills.reset"))
        return result
    }

    private fun scheduleSync(parent: Boolean) {
        // Does nothing when automatic sync is off, when no family is linked, or while the import
        // is still unresolved.
        if (!automaticSync) return
        if (credentials.record.familyId.isEmpty()) return
        if (!credentials.record.importResolved) return
        if (syncScheduled.compareAndSet(false, true)) {
            scope.launch { scheduleSyncJob(parent) }
        }
    }

    suspend fun mergeRemote(remote: RemoteFamily, accepted: List<String> = emptyList()) {
        // Refuses any family whose id differs from the linked family.
        require(remote.familyId == credentials.record.familyId) {
            "Получены данные другой семьи"
        }
        db.withTransaction {
            RemoteFamilyMerge(remote, dao, json, accepted).execute()
        }
    }

    suspend fun addEntry(childId: String, event: String, delta: Long, reason: String) {
        // The ledger id is "<child>:<event>". An id that already exists returns quietly, so the
        // same award is never booked twice.
        val eventId = "$childId:$event"
        if (dao.eventExists(eventId, familyScope)) return
        // Both the single change and the resulting balance must stay within the allowed range
        if (delta !in -Coins.MAX..Coins.MAX ||
            dao.balance(childId, familyScope) + delta !in 0L..Coins.MAX
        ) {
            throw FamilyFailure("Недостаточно монет или слишком большой баланс")
        }
        dao.insert(
            LedgerEntity(
            eventId, childId,
            delta,
            reason, System.currentTimeMillis(), familyScope
            )
        )
    }

    /**
     * These helpers store and read documents as "<kind>:<id>" in the current scope, using the
     * serializer of the reified type.
     */
    private suspend inline fun <reified T> put(kind: String, id: String, childId: String, value: T) {
        dao.save(DocumentEntity("$kind:$id", kind, childId,
            json.encodeToString(serializer<T>(), value), familyScope))
    }

    private suspend inline fun <reified T> read(id: String): T? =
        dao.document(id, familyScope)?.let { json.decodeFromString(serializer<T>(), it.payload) }

    private suspend inline fun <reified T> readAll(kind: String, childId: String = ""): List<T> =
        dao.documents(kind, childId, familyScope).map { json.decodeFromString(serializer<T>(), it.payload) }

    /**
     * The credentials are locked first, then background work is cancelled, and only then is the
     * database closed, so no cancelled job is still using it when it closes.
     */
    override fun close() {
        credentials.lock()
        scope.cancel()
        db.close()
    }
}

class SyncFailure(message: String) : Exception(message)
