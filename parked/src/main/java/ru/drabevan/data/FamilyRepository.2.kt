package ru.drabevan.data

import android.content.Context
import android.os.SystemClock
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStoreFile
import androidx.room.Room
import java.util.concurrent.atomic.AtomicBoolean
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import ru.drabevan.model.AppSettings
import ru.drabevan.model.CloudState
import ru.drabevan.model.LearningCatalog

class FamilyRepository internal constructor(
    context: Context,
    databaseName: String,
    private val testApi: CloudApi?,
    private val automaticSync: Boolean = false,
    private val testLearningApi: LearningCloudApi? = null,
    private val testBookApi: BookCloudApi? = null,
    private val testDefinitionApi: DefinitionCloudApi? = null,
    private val testVocabularyApi: VocabularyCloudApi? = null,
) : AutoCloseable {
    private val credentials = CloudCredentialStore(context.applicationContext, databaseName)
    private val http = CloudHttp(credentials)
    private val applicationContext: Context = context.applicationContext
    private val definitionLookup = DefinitionLookup { System.currentTimeMillis() }
    private var catalogCache: LearningCatalog? = null
    private val cloudMutex = Mutex()
    private val syncScheduled = AtomicBoolean(false)
    private val mutableCloudState = MutableStateFlow(CloudState(
        connected = credentials.record.familyId.isNotEmpty(),
        familyId = credentials.record.familyId,
        role = credentials.record.role,
        lastSyncedAt = credentials.record.lastSyncedAt,
        importConflict = credentials.record.familyId.isNotEmpty() && !credentials.record.importResolved,
        googleAuthenticated = credentials.record.previouslyGoogleAuthenticated
    ))
    // Публичное состояние только для чтения.
    val cloudState: StateFlow<CloudState> = mutableCloudState.asStateFlow()
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the sync loop or DataStore.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    internal val db = Room.databaseBuilder(context.applicationContext, LumiDatabase::class.java, databaseName)
        .addMigrations(LumiDatabase.MIGRATION_1_2).build()
    internal val dao = db.dao()
    /**
     * ignoreUnknownKeys lets stored JSON with extra fields still decode.
     */
    internal val json = Json { ignoreUnknownKeys = true; encodeDefaults = true; classDiscriminator = "kind" }
    internal val prefs = PreferenceDataStoreFactory.create(scope = scope) { context.preferencesDataStoreFile(databaseName) }
    internal val settingsKey = stringPreferencesKey("settings")
    internal val pinKey = stringPreferencesKey("parent_pin")
    internal val failedKey = intPreferencesKey("failed_pin")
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
        // Until the family import is resolved, settings stay local. A family without a "settings:"
        // document also falls back to local values. Model paths and the onboarding flag always
        // come from this device, even when the family document wins.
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

    init {
        // Фоновая синхронизация каждые 30 секунд, пока включена автосинхронизация.
        scope.launch {
            updateCloudState()
            // With automaticSync false, only the initial state update runs. The loop stops when
            // the scope is cancelled.
            while (isActive && automaticSync) {
                delay(30_000L)
                // Sync runs only after Google sign-in and import resolution.
                if (credentials.record.previouslyGoogleAuthenticated && credentials.record.importResolved) sync()
            }
        }
    }

    constructor(context: Context, databaseName: String = "lumi.db") : this(context, databaseName, null, true)

    fun lock() { parentUntil = 0L; credentials.lock() }
    /**
     * A non-empty familyId alone is not enough. Data stays in "local" scope until the import is
     * resolved, so an import conflict never mixes scopes.
     */
    private val familyScope: String get() = if (credentials.record.familyId.isNotEmpty() && credentials.record.importResolved)
        credentials.record.familyId else "local"
    /**
     * Each family keeps its own active child, so switching between local and family scope does not
     * reuse another scope's selection.
     */
    private fun selectionKey(): Preferences.Key<String> = if (familyScope == "local") activeKey
    else stringPreferencesKey("active_child_$familyScope")
    suspend fun hasPin(): Boolean = prefs.data.first()[pinKey] != null
    @Volatile private var parentUntil = 0L
    /**
     * Every check that finds the unlock expired also locks the credentials. elapsedRealtime is
     * monotonic, so changing the wall clock cannot extend the unlock.
     */
    fun parentUnlocked(): Boolean = (SystemClock.elapsedRealtime() < parentUntil).also { if (!it) credentials.lock() }
    private fun requireParent() {
        if (!parentUnlocked()) throw FamilyFailure("Нужен родительский PIN")
        // In family scope a valid PIN is not sufficient; a parent session is also required.
        if (familyScope != "local" && credentials.session("parent") == null)
            throw FamilyFailure("Родителю нужно войти через Google")
    }
    private fun hash(pin: String, salt: ByteArray): ByteArray {
        // 210000 iterations with a 256-bit key length give a 32-byte hash.
        val spec = PBEKeySpec(pin.toCharArray(), salt, 210_000, 256)
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        } finally {
            // The finally block wipes the spec's password copy even if key derivation throws.
            spec.clearPassword()
        }
    }
}
