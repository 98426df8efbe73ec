/*
 * Unpacks and checks the speech and voice models shipped as app assets, and imports a user-chosen
 * GGUF text model into the same models directory. prepare() copies each bundled archive out of the
 * assets, checks it against a SHA-256 digest from a JSON manifest, extracts it, and then records
 * that digest in a ".ready" marker file. The speech path stays empty until prepare() succeeds, and
 * the speech state flow reports each phase. prepare() and importText share one mutex, so they
 * never run at the same time. Text-model catalog, download and selection calls are forwarded to
 * the text model store.
 */
package ru.drabevan.ai

import android.content.Context
import android.net.Uri
import androidx.work.WorkManager
import java.io.DataInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

class ModelFiles(private val context: Context) {
    private val mutex = Mutex()
    /**
     * The directory is created when the object is built, so later File writes can assume it
     * exists.
     */
    val directory = File(context.filesDir, "models").apply { mkdirs() }
    private val modelStore = TextModelStore.get(context.applicationContext)
    private val fixedSpeech = MutableStateFlow(BundledSpeechModel.state(SpeechDownloadStatus.NOT_INSTALLED))
    /**
     * Stays empty until prepare() has verified the speech model, and is cleared again at the start
     * of each prepare() and on any failure. An empty speechPath() therefore means there is no
     * usable recognizer.
     */
    @Volatile
    private var verifiedSpeechPath = ""
    val speechModels: StateFlow<SpeechModelStoreState> = fixedSpeech.asStateFlow()
    val textModels = modelStore.state

    suspend fun loadSpeechModelCatalog(): Result<SpeechModelCatalog> = Result.success(BundledSpeechModel.catalog)

    /**
     * Always fails, whatever id is passed, because recognition is only provided by the bundled
     * model.
     */
    suspend fun downloadSpeechModel(id: String): Result<Unit> {
        return Result.failure(IllegalStateException("Распознавание уже встроено в приложение"))
    }

    suspend fun cancelSpeechModelDownload(id: String): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            // Cancels every job with this tag, not only the one for id, and blocks the IO thread
            // until WorkManager confirms.
            WorkManager.getInstance(context).cancelAllWorkByTag("lumi-speech-model-download").result.get()
            Unit
        }
    }

    suspend fun selectSpeechModel(id: String): Result<String> {
        // Succeeds only for this one id, and only after prepare() has set a verified path.
        return if (id == "giga-am-v3-ctc-int8" && speechPath().isNotEmpty()) {
            Result.success(speechPath())
        } else {
            Result.failure(IllegalStateException("В приложении используется один встроенный распознаватель"))
        }
    }

    fun speechPath(): String = verifiedSpeechPath

    suspend fun loadTextModelCatalog() = modelStore.loadCatalog()
    suspend fun downloadTextModel(id: String) = modelStore.enqueue(id)
    suspend fun cancelTextModelDownload(id: String) = modelStore.pause(id)
    suspend fun selectTextModel(id: String) = modelStore.select(id)
    suspend fun setGenerationMode(mode: TextGenerationMode) = modelStore.setMode(mode)
    /**
     * If the store has no active model, the imported text.gguf is tried first, then the fixed Qwen
     * file. If neither is a regular file, the result is an empty string.
     */
    fun textPath(): String = modelStore.activePath().ifEmpty {
        listOf("text.gguf", "Qwen3-1.7B-Q8_0.gguf").map { File(directory, it) }.firstOrNull { it.isFile }?.absolutePath.orEmpty()
    }

    suspend fun prepare(): ModelPaths = withContext(Dispatchers.IO) {
        try {
            mutex.withLock {
                // Any leftover download work for this tag is cancelled before extraction begins.
                WorkManager.getInstance(context).cancelAllWorkByTag("lumi-speech-model-download").result.get()
                verifiedSpeechPath = ""
                fixedSpeech.value = BundledSpeechModel.state(SpeechDownloadStatus.VERIFYING)
                // The manifest maps each archive file name to its expected hex SHA-256 digest.
                val marker = JSONObject(context.assets.open("bundled-models.json").bufferedReader().use { it.readText() })
                for (name in listOf("speech.zip", "voice.zip")) {
                    val digest = marker.getString(name)
                    val ready = File(directory, "$name.ready")
                    // An archive is skipped only when its marker matches and the unpacked model still verifies
                    val current = ready.isFile && ready.readText() == digest && when (name) {
                        "speech.zip" -> BundledSpeechModel.verify(File(directory, "giga-am-v3-ctc-int8"))
                        else -> BundledVoiceModel.verify(File(directory, "qwen3-tts-0.6b-lumi-male-047"))
                    }
                    if (current) continue
                    val archive = File(directory, name)
                    // The asset is copied to disk first so it can be hashed before anything is
                    // extracted.
                    context.assets.open(name).use { input -> FileOutputStream(archive).use(input::copyTo) }
                    require(archive.sha256() == digest) { "Повреждён встроенный пакет модели" }
                    // Each archive gets its own extraction byte limit: 600 MB for speech and 1.1
                    // GB for voice.
                    BundledModelArchive.extract(FileInputStream(archive), directory, if (name == "speech.zip") 600_000_000L else 1_100_000_000L)
                    // The marker is written only after extraction finishes. If extraction is
                    // interrupted, no marker is left, so the archive is unpacked again on the next
                    // run.
                    ready.writeText(digest)
                    archive.delete()
                }
                // Both models are checked again after the loop, including any that were skipped as
                // current.
                require(BundledSpeechModel.verify(File(directory, "giga-am-v3-ctc-int8"))) { "Повреждена встроенная модель распознавания" }
                val voicePath = File(directory, "qwen3-tts-0.6b-lumi-male-047")
                require(BundledVoiceModel.verify(voicePath)) { "Повреждён встроенный голос" }
                verifiedSpeechPath = File(directory, "giga-am-v3-ctc-int8").absolutePath
                fixedSpeech.value = BundledSpeechModel.state(SpeechDownloadStatus.INSTALLED)
                ModelPaths(speechPath(), voicePath.absolutePath, textPath())
            }
        } catch (cancelled: CancellationException) {
            verifiedSpeechPath = ""
            fixedSpeech.value = BundledSpeechModel.state(SpeechDownloadStatus.NOT_INSTALLED)
            throw cancelled
        } catch (error: Exception) {
            verifiedSpeechPath = ""
            fixedSpeech.value = BundledSpeechModel.state(SpeechDownloadStatus.FAILED, "Не удалось подготовить встроенное распознавание. Проверь свободное место и перезапусти приложение.")
            throw error
        }
    }

    suspend fun importText(uri: Uri, onProgress: (Long) -> Unit): Result<String> = withContext(Dispatchers.IO) {
        mutex.withLock {
            val partial = File(directory, "text.gguf.partial")
            try {
                context.contentResolver.openInputStream(uri)?.use { input ->
                    partial.outputStream().use { output ->
                        val buffer = ByteArray(1_048_576)
                        var total = 0L
                        while (true) {
                            // Checked before each 1 MiB read, so cancelling stops the copy within
                            // one chunk.
                            currentCoroutineContext().ensureActive()
                            val read = input.read(buffer)
                            if (read < 0) break
                            total += read
                            // The limit is checked before the chunk is written. A read that brings
                            // the total to exactly 8,000,000,000 bytes fails.
                            require(total < 8_000_000_000L) { "Файл модели слишком большой" }
                            output.write(buffer, 0, read)
                            onProgress(total)
                        }
                    }
                } ?: throw IllegalStateException("Не удалось открыть файл")
                // Reads the first four bytes as the magic value. A file shorter than that makes
                // readFully throw, which ends up as a failed Result.
                val signature = DataInputStream(partial.inputStream()).use { stream -> ByteArray(4).also(stream::readFully).toString(Charsets.US_ASCII) }
                // Besides the "GGUF" magic, the file must be larger than 50,000,000 bytes.
                require(signature == "GGUF" && partial.length() > 50_000_000L) { "Выбранный файл не является моделью GGUF" }
                val digest = partial.sha256()
                val target = File(directory, "text.gguf")
                // The data goes into the .partial file first and is moved to text.gguf only after
                // the checks pass, so a failed import never leaves a half-written text.gguf.
                check(partial.renameTo(target)) { "Не удалось завершить импорт" }
                File(directory, "text-model.json").writeText(JSONObject().put("sha256", digest).put("bytes", target.length()).toString())
                modelStore.imported()
                Result.success(target.absolutePath)
            } catch (cancelled: CancellationException) {
                partial.delete()
                throw cancelled
            } catch (error: Exception) {
                partial.delete()
                // Other errors are turned into a failed Result that keeps the original message, or
                // a generic import-error message if there is none.
                Result.failure(IllegalStateException(error.message ?: "Ошибка импорта модели"))
            }
        }
    }

    private fun File.sha256(): String {
        val digest = MessageDigest.getInstance("SHA-256")
        inputStream().use { input ->
            val buffer = ByteArray(1_048_576)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Each byte is written as two lowercase hex digits, for example -1 becomes "ff", giving a
        // 64-character string that is compared with the manifest digests.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
