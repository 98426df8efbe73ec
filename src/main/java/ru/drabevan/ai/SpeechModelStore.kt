/*
 * Keeps a catalog of speech models and their download progress, and publishes both as one
 * StateFlow. The catalog bundled in assets is used until loadCatalog replaces it with a remote
 * one. Downloads run as unique WorkManager work per model id, and each has an owner string, the
 * workId. enqueue sets workId to the request id, execute and report act only while it still
 * matches, and pause and cancellation clear it. All registry changes happen under mutex, and each
 * is followed by publish() so observers see them.
 */
package ru.drabevan.ai

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json

class SpeechModelStore private constructor(private val context: Context) {
    val directory = File(context.filesDir, "models")
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    /**
     * Read synchronously during construction, so a missing or malformed asset makes the
     * constructor, and therefore get, throw.
     */
    private val fallback = context.assets.open("speech-model-catalog.json").bufferedReader(Charsets.UTF_8).use { json.decodeFromString<SpeechModelCatalog>(it.readText()) }
    internal val registry = SpeechModelRegistry(directory, fallback)
    /**
     * Seeded once from registry.state and never refreshed by itself, so any registry change
     * without a publish() call stays invisible to collectors.
     */
    private val mutable = MutableStateFlow(registry.state)
    val state: StateFlow<SpeechModelStoreState> = mutable.asStateFlow()
    internal val mutex = Mutex()
    /**
     * Per-model gates that serialize execute calls for the same id. The map is only read and
     * written while holding mutex.
     */
    private val transfers = mutableMapOf<String, Mutex>()
    private val workManager = WorkManager.getInstance(context)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    init {
        // Keeps download states in step with work that was cancelled or re-enqueued outside the store
        scope.launch { workManager.getWorkInfosByTagFlow(TAG).collect { work -> mutex.withLock {
            // Work items are matched to downloads by workId, and items that match no download are
            // skipped.
            work.forEach { item -> val download = registry.state.downloads.values.firstOrNull { it.workId == item.id.toString() } ?: return@forEach
                // Cancellation pauses the download and drops its owner, unless it is already
                // installed. Enqueued work that finds the download paused moves it back to QUEUED.
                if (item.state == WorkInfo.State.CANCELLED && download.status != SpeechDownloadStatus.INSTALLED) registry.updateDownload(download.copy(status = SpeechDownloadStatus.PAUSED, workId = ""))
                else if (item.state == WorkInfo.State.ENQUEUED && download.status == SpeechDownloadStatus.PAUSED) registry.updateDownload(download.copy(status = SpeechDownloadStatus.QUEUED))
            }; publish() } } }
    }

    /**
     * Returns success with the catalog in use even when the remote fetch fails. The failure shows
     * up only as the catalogError in state.
     */
    suspend fun loadCatalog(): Result<SpeechModelCatalog> = guarded {
        // The remote catalog is capped at 128000 bytes; on failure the current catalog stays in use
        val catalog = try { Result.success(ModelTransferHttp().open(CATALOG_URL, 0).use { response -> if (response.code != 200) throw IOException("Каталог речи недоступен"); val bytes = ByteArrayOutputStream(); val buffer = ByteArray(DEFAULT_BUFFER_SIZE); while (true) { coroutineContext.ensureActive(); val read = response.body.read(buffer); if (read < 0) break; require(bytes.size() + read <= 128_000); bytes.write(buffer, 0, read) }; json.decodeFromString<SpeechModelCatalog>(bytes.toString(Charsets.UTF_8.name())).also(SpeechCatalogPolicy::validate) }) } catch (error: CancellationException) { throw error } catch (error: Exception) { Result.failure(error) }
        // A failed fetch sets catalogError, and a successful one clears it to an empty string.
        mutex.withLock { catalog.onSuccess(registry::updateCatalog); publish(if (catalog.isFailure) "Используем встроенный проверенный каталог речи" else ""); registry.state.catalog }
    }

    suspend fun enqueue(id: String): Result<Unit> = guarded { mutex.withLock {
        // singleOrNull also treats duplicate ids as not found. Bundled or already installed models
        // return success without doing anything.
        val spec = registry.state.catalog.models.singleOrNull { it.id == id } ?: error("Модель речи не найдена"); if (spec.bundled || registry.state.downloads[id]?.status == SpeechDownloadStatus.INSTALLED) return@withLock
        // Any unfinished work under this model's unique name makes the call a no-op, so repeated
        // taps don't restart a transfer.
        val active = workManager.getWorkInfosForUniqueWork(workName(id)).get().any { !it.state.isFinished }; if (active) return@withLock
        val retained = SpeechModelTransfer(ModelTransferHttp()).retainedBytes(spec, directory)
        // Example: a 100 000 000-byte model with 40 000 000 bytes retained needs more than 90 000
        // 000 usable bytes, including the 30 000 000-byte margin.
        val needed = spec.bytes - retained + 30_000_000L
        require(directory.usableSpace > needed) { "Недостаточно свободного места для модели речи" }
        val request = OneTimeWorkRequestBuilder<SpeechModelDownloadWorker>().setInputData(workDataOf(SPEC to json.encodeToString(SpeechModelSpec.serializer(), spec))).setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()).setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS).addTag(TAG).build()
        // Records the new request id as owner before enqueueing, so the worker's first verify and
        // report calls already match it.
        registry.updateDownload(SpeechModelDownload(id, SpeechDownloadStatus.QUEUED, retained, spec.bytes, workId = request.id.toString()))
        // With KEEP, an existing unfinished work under this name would win. result.get() blocks
        // this IO thread until the enqueue completes.
        publish(); workManager.enqueueUniqueWork(workName(id), ExistingWorkPolicy.KEEP, request).result.get()
    } }

    suspend fun pause(id: String): Result<Unit> = guarded { mutex.withLock {
        val spec = registry.state.catalog.models.singleOrNull { it.id == id } ?: error("Модель речи не найдена"); if (spec.bundled) return@withLock
        // Cancels the work and waits for that before rewriting the record. A model with no record
        // gets a fresh one with the spec's total size.
        workManager.cancelUniqueWork(workName(id)).result.get(); val current = registry.state.downloads[id] ?: SpeechModelDownload(id, totalBytes = spec.bytes)
        // Clearing workId makes a still-running execute fail its final ownership check, and makes
        // its report calls ignored.
        if (current.status != SpeechDownloadStatus.INSTALLED) { registry.updateDownload(current.copy(status = SpeechDownloadStatus.PAUSED, downloadedBytes = SpeechModelTransfer(ModelTransferHttp()).retainedBytes(spec, directory), error = "", workId = "")); publish() }
    } }
    suspend fun select(id: String): Result<String> = guarded { mutex.withLock { registry.select(id).also { publish() } } }
    fun activePath(): String = registry.activePath()

    suspend fun execute(spec: SpeechModelSpec, owner: String, progress: suspend (Long, Boolean) -> Unit) {
        // Only the gate lookup holds the global mutex, so pause and report can still run while a
        // download is in progress.
        val gate = mutex.withLock { transfers.getOrPut(spec.id) { Mutex() } }
        gate.withLock {
            // Fails if the catalog entry changed its signature or the download was paused before
            // this call.
            mutex.withLock { verify(spec, owner) }
            var last = 0L
            val transfer = SpeechModelTransfer(ModelTransferHttp())
            // Progress is reported at most every 0.5 s, except for the last chunk and verification
            transfer.download(spec, directory) { bytes, verifying -> val now = System.nanoTime(); if (verifying || bytes == spec.bytes || now - last >= 500_000_000L) { last = now; report(spec, owner, if (verifying) SpeechDownloadStatus.VERIFYING else SpeechDownloadStatus.DOWNLOADING, bytes); progress(bytes, verifying) } }
            // Ownership is checked again after the transfer, so a pause during the download stops
            // the model from being marked installed.
            mutex.withLock { require(registry.state.downloads[spec.id]?.workId == owner) { "Загрузка уже приостановлена" }; registry.markInstalled(spec); publish() }
        }
    }

    private fun verify(spec: SpeechModelSpec, owner: String) { require(registry.state.catalog.models.any { it.id == spec.id && speechSignature(it) == speechSignature(spec) }) { "Каталог модели речи изменился" }; require(registry.state.downloads[spec.id]?.workId == owner) { "Загрузка уже приостановлена" } }
    /**
     * Byte counts are clamped to 0..spec.bytes, and writes from an owner that is no longer current
     * are dropped.
     */
    suspend fun report(spec: SpeechModelSpec, owner: String, status: SpeechDownloadStatus, bytes: Long, error: String = "") = mutex.withLock { if (registry.state.downloads[spec.id]?.workId == owner) { registry.updateDownload(SpeechModelDownload(spec.id, status, bytes.coerceIn(0, spec.bytes), spec.bytes, error, owner)); publish() } }
    /**
     * Without an argument, it keeps the catalogError that was last published.
     */
    private fun publish(error: String = mutable.value.catalogError) { mutable.value = registry.state.copy(catalogError = error) }
    /**
     * Runs the block on Dispatchers.IO and rethrows cancellation. Any other exception becomes an
     * IllegalStateException that keeps its message, or a generic one if the message is null.
     */
    private suspend fun <T> guarded(block: suspend () -> T): Result<T> = withContext(Dispatchers.IO) { try { Result.success(block()) } catch (error: CancellationException) { throw error } catch (error: Exception) { Result.failure(IllegalStateException(error.message ?: "Не удалось выполнить действие с моделью речи")) } }

    companion object {
        private const val CATALOG_URL = "https://models.example/v1/speech-models"
        internal const val TAG = "lumi-speech-model-download"
        /**
         * Input-data key under which enqueue stores the JSON-encoded spec.
         */
        internal const val SPEC = "speech-model-spec"; private val stores = mutableMapOf<String, SpeechModelStore>()
        fun workName(id: String) = "lumi-speech-model-$id"
        @Synchronized fun get(context: Context) = stores.getOrPut(context.filesDir.absolutePath) { SpeechModelStore(context.applicationContext) }
    }
}
