/*
 * Keeps one store per app files directory that owns local text model files, the model catalog and
 * per-model download records, publishing snapshots of a registry through a state flow. Most public
 * actions run through guarded on the IO dispatcher, take the store mutex, change the registry and
 * then call publish. Downloads are unique WorkManager works per model carrying TAG; a collector on
 * that tag turns cancelled works into PAUSED records. execute and report act only while the
 * download record still carries the owner id, so clearing or replacing the work id turns later
 * writes from older transfers into no-ops.
 */
package ru.drabevan.ai

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.coroutineContext
import kotlin.ranges.coerceAtMost
import kotlin.ranges.coerceIn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

class TextModelStore private constructor(private val context: Context) {
    /** Single shared app-private directory; WorkManager downloads use it. */
    val directory = File(context.filesDir, "models").apply { mkdirs() }
    /**
     * ignoreUnknownKeys lets catalogs with extra fields decode; encodeDefaults keeps default
     * values when a spec is encoded into work input data.
     */
    private val json = Json {
        encodeDefaults = true
        ignoreUnknownKeys = true
    }

    /**
     * The bundled catalog is read synchronously during construction, so a missing or malformed
     * asset makes the constructor throw.
     */
    private val fallback = json.decodeFromString(
        TextModelCatalog.serializer(),
        context.assets.open("text-model-catalog.json").bufferedReader().use { it.readText() },
    )

    /** Durable facts live in one registry; this state flow only publishes them. */
    private val registry = TextModelRegistry(directory, fallback)
    private val mutable = MutableStateFlow(registry.state)

    val state = mutable.asStateFlow()
    private val mutex = Mutex()
    /**
     * Per-model transfer locks, read and written only under mutex; entries are never removed.
     */
    private val transferLocks = mutableMapOf<String, Mutex>()
    private val workManager = WorkManager.getInstance(context)
    /**
     * SupervisorJob keeps a failing child from cancelling the scope; only the init collector is
     * launched here.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    init {
        scope.launch {
            workManager.getWorkInfosByTagFlow(TAG).collect { work ->
                mutex.withLock {
                    for (info in work) {
                        // Works whose id matches no download record are skipped.
                        val download = registry.state.downloads.values.firstOrNull { it.workId == info.id.toString() }
                            ?: continue
                        // A cancelled work pauses any record that is not installed and clears its
                        // workId, so a transfer still running under that id fails its owner
                        // checks.
                        if (info.state == WorkInfo.State.CANCELLED && download.status != TextModelDownloadStatus.INSTALLED) {
                            registry.updateDownload(download.copy(status = TextModelDownloadStatus.PAUSED, workId = ""))
                        } else if (info.state == WorkInfo.State.ENQUEUED && download.status == TextModelDownloadStatus.PAUSED) {
                            registry.updateDownload(download.copy(status = TextModelDownloadStatus.QUEUED))
                        }
                    }
                    // Publishes once per batch of work infos, even when nothing changed.
                    publish()
                }
            }
        }
    }

    /** Refreshes the catalog from the server; on failure the stored catalog stays in use. */
    suspend fun loadCatalog(): Result<TextModelCatalog> = guarded {
        val validated = runCatching {
            ModelTransferHttp().open(CATALOG_URL, 0L).use { response ->
                if (response.code != 200) throw IOException("Каталог сервера сейчас недоступен")
                val out = ByteArrayOutputStream()
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                while (true) {
                    coroutineContext.ensureActive()
                    val read = response.body.read(buffer)
                    if (read < 0) break
                    // The cap is checked before writing: 127_000 buffered bytes plus an 8_192-byte
                    // read gives 135_192, so require throws and the whole fetch counts as failed.
                    require(out.size() + read <= 128_000) {
                        "Каталог слишком большой"
                    }
                    out.write(buffer, 0, read)
                }
                val catalog = json.decodeFromString(
                    TextModelCatalog.serializer(),
                    out.toString(Charsets.UTF_8.name()),
                )
                // A throw from validation is treated like a network failure and the downloaded
                // catalog is discarded.
                TextModelCatalogPolicy.validate(catalog)
                catalog
            }
        }
        if (validated.exceptionOrNull() is CancellationException) throw validated.exceptionOrNull()!!
        mutex.withLock {
            validated.getOrNull()?.let(registry::updateCatalog)
            // On failure the stored catalog is still returned as a success, with the fallback
            // notice put in catalogError; a good fetch clears that notice.
            publish(
                if (validated.isFailure) "Используем сохранённый каталог: нет подтверждённого ответа сервера" else "",
            )
            registry.state.catalog
        }
    }

    /** Enqueues at most one unique transfer for the selected exact model. */
    suspend fun enqueue(id: String): Result<Unit> = guarded {
        mutex.withLock {
            // singleOrNull also treats duplicate ids as not found.
            val spec = registry.state.catalog.models.singleOrNull { it.id == id }
                ?: error("Модель не найдена")
            // An installed model makes enqueue a successful no-op.
            registry.state.downloads[id]?.takeIf { it.status == TextModelDownloadStatus.INSTALLED }?.let { return@guarded }
            // Blocking get is acceptable because guarded runs on the IO dispatcher; any unfinished
            // work under the unique name makes this call a no-op.
            val current = workManager.getWorkInfosForUniqueWork(workName(id)).get()
            if (current.any { !it.state.isFinished }) return@guarded
            val partial = TextModelTransfer(ModelTransferHttp()).partialFile(spec, directory)
            // Needs the remaining bytes plus a 100_000_000 margin: for a 2_000_000_000-byte model
            // with 500_000_000 already on disk, usable space must exceed 1_600_000_000.
            require(directory.usableSpace > spec.bytes - partial.length() + 100_000_000L) { "Недостаточно свободного места для модели" }
            val input = Data.Builder()
                .put(SPEC, json.encodeToString(TextModelSpec.serializer(), spec))
                .build()
            val request = OneTimeWorkRequest.Builder(TextModelDownloadWorker::class.java)
                .setInputData(input)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .addTag(TAG)
                .build()
            // The record with the new work id is written before enqueueing so the collector and
            // the transfer both find their owner.
            registry.updateDownload(TextModelDownload(id, TextModelDownloadStatus.QUEUED, partial.length(), spec.bytes, workId = request.id.toString()))
            publish()
            // KEEP plus the check above leaves at most one live work per model.
            workManager.enqueueUniqueWork(workName(id), ExistingWorkPolicy.KEEP, request).result.get()
        }
    }

    /** Cancels the model's unique work and records how much of the partial file is already on disk. */
    suspend fun pause(id: String): Result<Unit> = guarded {
        mutex.withLock {
            val spec = registry.state.catalog.models.singleOrNull { it.id == id } ?: error("Модель не найдена")
            // Cancelling first means the collector later finds no record with the old id, because
            // the workId is cleared below.
            workManager.cancelUniqueWork(workName(id)).result.get()
            // A model with no record gets a fresh one with only its total size.
            val prior = registry.state.downloads[id] ?: TextModelDownload(id, totalBytes = spec.bytes)
            if (prior.status != TextModelDownloadStatus.INSTALLED) {
                // A partial file larger than the spec is recorded as spec.bytes.
                val downloaded = TextModelTransfer(ModelTransferHttp()).partialFile(spec, directory).length().coerceAtMost(spec.bytes)
                registry.updateDownload(prior.copy(status = TextModelDownloadStatus.PAUSED, downloadedBytes = downloaded, workId = "", error = ""))
                publish()
            }
        }
    }

    /** Selects the model under the store lock and returns the path of its file. */
    suspend fun select(id: String): Result<String> = guarded {
        mutex.withLock {
            // A throw from registry.select becomes a failed Result through guarded.
            val path = registry.select(id).absolutePath
            publish()
            path
        }
    }

    suspend fun setMode(mode: TextGenerationMode): Result<Unit> = guarded {
        mutex.withLock {
            registry.setMode(mode)
            publish()
        }
    }

    /**
     * Not wrapped in guarded, so exceptions reach the caller and it runs on the caller's
     * dispatcher.
     */
    suspend fun imported() {
        mutex.withLock {
            registry.selectImported()
            publish()
        }
    }

    /**
     * Reads the registry without taking the mutex.
     */
    fun activePath() = registry.activePath()

    /** Downloads the exact queued model and installs it only while the owner's work id is still current. */
    suspend fun execute(spec: TextModelSpec, owner: String, progress: suspend (Long, Boolean) -> Unit): File {
        // The store mutex is released before the per-model lock is taken; the order here is always
        // transfer lock first, then store mutex.
        val lock = mutex.withLock { transferLocks.getOrPut(spec.id) { Mutex() } }
        lock.withLock {
            mutex.withLock {
                // The spec from the work input must still match the catalog exactly in id, sha256
                // and bytes.
                require(registry.state.catalog.models.any { it.id == spec.id && it.sha256 == spec.sha256 && it.bytes == spec.bytes }) { "Каталог модели изменился" }
                val current = registry.state.downloads[spec.id]
                // A missing record also fails this check.
                require(current?.workId == owner) { "Загрузка уже приостановлена" }
            }
            // Updated only inside the progress callback; the 500_000_000 ns window limits reports
            // to about two per second.
            var lastPublishedNanos = 0L
            return TextModelTransfer(ModelTransferHttp()).download(
                spec,
                directory,
                { bytes ->
                    val now = System.nanoTime()
                    // Throttle progress reports, but always report the final byte count.
                    if (bytes == spec.bytes || now - lastPublishedNanos >= 500_000_000) {
                        lastPublishedNanos = now
                        // report silently drops the update if ownership has moved.
                        report(spec, owner, TextModelDownloadStatus.DOWNLOADING, bytes)
                        progress(bytes, false)
                    }
                },
                {
                    // Verification is reported at the full size.
                    report(spec, owner, TextModelDownloadStatus.VERIFYING, spec.bytes)
                    progress(spec.bytes, true)
                },
            ).also {
                // Ownership is checked again after the transfer, since a pause may have happened
                // during it; on mismatch the file is not marked installed and execute throws.
                mutex.withLock {
                    require(registry.state.downloads[spec.id]?.workId == owner) { "Загрузка уже приостановлена" }
                    registry.markInstalled(spec, it)
                    publish()
                }
            }
        }
    }

    /** Records download progress only while [owner] still owns the download. */
    suspend fun report(spec: TextModelSpec, owner: String, status: TextModelDownloadStatus, bytes: Long, error: String = "") {
        mutex.withLock {
            // Non-owners return without touching the registry or the flow.
            if (registry.state.downloads[spec.id]?.workId != owner) return
            // downloadedBytes is clamped, so a negative count becomes 0 and an overshoot becomes
            // spec.bytes.
            registry.updateDownload(
                TextModelDownload(
                    id = spec.id,
                    status = status,
                    downloadedBytes = bytes.coerceIn(0, spec.bytes),
                    totalBytes = spec.bytes,
                    error = error,
                    workId = owner,
                ),
            )
            publish()
        }
    }

    /**
     * The default keeps the current catalogError, so only loadCatalog changes it.
     */
    private fun publish(error: String = mutable.value.catalogError) {
        mutable.value = registry.state.copy(catalogError = error)
    }

    /**
     * Wraps any failure as IllegalStateException carrying only the message; the original type and
     * cause are dropped.
     */
    private suspend fun <T> guarded(block: suspend () -> T): Result<T> = withContext(Dispatchers.IO) {
        try {
            Result.success(block())
        } catch (error: CancellationException) {
            // Rethrown so coroutine cancellation still propagates instead of becoming a failed
            // Result.
            throw error
        } catch (error: Exception) {
            Result.failure(IllegalStateException(error.message ?: "Не удалось выполнить действие с моделью"))
        }
    }

    companion object {
        private const val CATALOG_URL = "https://models.example/v1/local-models"
        private val stores = mutableMapOf<String, TextModelStore>()
        const val SPEC = "model-spec"
        const val TAG = "lumi-text-model-download"

        /**
         * The unique work name ties enqueue, pause and the KEEP policy to one model id.
         */
        fun workName(id: String) = "lumi-text-model-$id"

        @Synchronized
        fun get(context: Context): TextModelStore {
            val key = context.filesDir.absolutePath
            // The store holds the application context rather than the context passed in.
            return stores.getOrPut(key) { TextModelStore(context.applicationContext) }
        }
    }
}
