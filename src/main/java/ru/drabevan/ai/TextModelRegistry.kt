/*
 * Keeps a local text-model catalog, per-model download status and the selected model in memory,
 * and mirrors them to a JSON file in the model directory. Construction restores that file, falls
 * back to the bundled catalog, and reconciles download states against the .gguf files on disk.
 * Every later mutator replaces the whole immutable state and then calls persist. Installed and
 * selected models are always re-checked against the file on disk before a path is handed out.
 */
package ru.drabevan.ai

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class TextModelRegistry(
    private val directory: File,
    initialCatalog: TextModelCatalog,
) {
    private val json = Json {
        encodeDefaults = true
        // Saved files carrying extra keys still decode instead of falling back to the bundled
        // catalog.
        ignoreUnknownKeys = true
    }
    private val stateFile = File(directory, "text-model-store.json")

    @Volatile
    var state: TextModelStoreState
        private set

    init {
        // Any failure, such as a missing file, bad JSON or a catalog that fails validation, yields
        // null here, so the bundled catalog is used.
        val restored = runCatching {
            json.decodeFromString<TextModelStoreState>(stateFile.readText())
                .also { TextModelCatalogPolicy.validate(it.catalog) }
        }
        state = restored.getOrNull() ?: TextModelStoreState(catalog = initialCatalog)
        TextModelCatalogPolicy.validate(initialCatalog)
        // For example, saved version 3 and bundled version 4 with identical model identities gives
        // true, and the bundled catalog replaces the saved one.
        val shouldPersistCatalog = newerCompatibleBundledMetadata(state.catalog, initialCatalog)
        if (shouldPersistCatalog) state = state.copy(catalog = initialCatalog)
        // Installed files that vanished become failures; interrupted transfers become paused.
        state = state.copy(downloads = state.catalog.models.associate { model ->
            val prior = state.downloads[model.id] ?: TextModelDownload(model.id, totalBytes = model.bytes)
            val recovered = when {
                prior.status == TextModelDownloadStatus.INSTALLED && !validInstalled(model) -> prior.copy(status = TextModelDownloadStatus.FAILED, error = "Файл модели отсутствует или изменён")
                prior.status in setOf(TextModelDownloadStatus.DOWNLOADING, TextModelDownloadStatus.VERIFYING) -> prior.copy(status = TextModelDownloadStatus.PAUSED)
                else -> prior
            }
            model.id to recovered
        })
        // Without a catalog swap, recovered statuses stay in memory until the next mutation writes
        // them.
        if (shouldPersistCatalog) persist()
    }

    fun updateCatalog(catalog: TextModelCatalog) {
        TextModelCatalogPolicy.validate(catalog)
        val previousModels = state.catalog.models.associateBy { it.id }
        state = state.copy(
            catalog = catalog,
            downloads = catalog.models.associate { model ->
                val prior = previousModels[model.id]
                // Progress survives only when both hash and size are unchanged; any other change
                // restarts the model from an empty download.
                model.id to if (prior != null && prior.sha256 == model.sha256 && prior.bytes == model.bytes) {
                    // This reads the download map from before this copy, because the argument is
                    // evaluated before assignment.
                    state.downloads[model.id] ?: TextModelDownload(model.id, totalBytes = model.bytes)
                } else TextModelDownload(model.id, totalBytes = model.bytes)
            },
        )
        // An empty selection also lands here, since no download is keyed by it.
        if (state.downloads[state.selectedModelId]?.status != TextModelDownloadStatus.INSTALLED) state = state.copy(selectedModelId = "")
        persist()
    }

    fun updateDownload(download: TextModelDownload) {
        require(state.catalog.models.any { model -> model.id == download.id })
        state = state.copy(downloads = state.downloads + (download.id to download))
        persist()
    }

    fun markInstalled(spec: TextModelSpec, file: File) {
        require(state.catalog.models.any { it.id == spec.id && it.sha256 == spec.sha256 && it.bytes == spec.bytes })
        // The file must resolve to exactly <id>.gguf in this directory, and it must already pass
        // the size and header check.
        require(file.canonicalFile == File(directory, "${spec.id}.gguf").canonicalFile && validInstalled(spec))
        updateDownload(TextModelDownload(spec.id, TextModelDownloadStatus.INSTALLED, spec.bytes, spec.bytes))
    }

    fun select(id: String): File {
        // Duplicate ids also fail here, because singleOrNull returns null for them.
        val spec = state.catalog.models.singleOrNull { it.id == id } ?: throw IllegalArgumentException("Модель не найдена")
        require(state.downloads[id]?.status == TextModelDownloadStatus.INSTALLED && validInstalled(spec)) { "Сначала загрузите и проверьте модель" }
        state = state.copy(selectedModelId = id)
        persist()
        return File(directory, "$id.gguf")
    }

    fun selectImported() {
        state = state.copy(selectedModelId = "")
        persist()
    }

    fun setMode(mode: TextGenerationMode) {
        state = state.copy(generationMode = mode)
        persist()
    }

    fun activePath(): String {
        // An empty selection, whether imported or cleared, gives an empty path.
        val spec = state.catalog.models.singleOrNull { it.id == state.selectedModelId } ?: return ""
        return if (state.downloads[spec.id]?.status == TextModelDownloadStatus.INSTALLED && validInstalled(spec)) File(directory, "${spec.id}.gguf").absolutePath else ""
    }

    private fun validInstalled(spec: TextModelSpec): Boolean {
        val file = File(directory, "${spec.id}.gguf")
        // The size must equal the catalog byte count exactly, and hasGgufHeader is then consulted.
        return file.isFile && file.length() == spec.bytes && hasGgufHeader(file)
    }

    // Writes to a temporary file first, then replaces the state file.
    private fun persist() {
        directory.mkdirs()
        val temp = File(directory, "text-model-store.json.new")
        temp.writeText(json.encodeToString(state))
        // Replacing from a sibling temp file means a failed write leaves the previous state file
        // in place.
        Files.move(temp.toPath(), stateFile.toPath(), StandardCopyOption.REPLACE_EXISTING)
    }

}

internal fun newerCompatibleBundledMetadata(
    saved: TextModelCatalog,
    bundled: TextModelCatalog,
): Boolean {
    val savedVersion = saved.catalogVersion.parseCatalogVersion() ?: return false
    val bundledVersion = bundled.catalogVersion.parseCatalogVersion() ?: return false
    return bundledVersion > savedVersion && saved.modelIdentities() == bundled.modelIdentities()
}

private fun String.parseCatalogVersion(): Long? {
    // Only digits without a leading zero match, so "lumi-local-models-12" gives 12 while
    // "lumi-local-models-012" gives null; a value too large for a Long also gives null.
    val match = Regex("lumi-local-models-([1-9][0-9]*)").matchEntire(this) ?: return null
    return match.groupValues[1].toLongOrNull()
}

/**
 * Compared as sets, so model order and repeated entries do not affect equality.
 */
private fun TextModelCatalog.modelIdentities(): Set<ModelContentIdentity> = models.map {
    ModelContentIdentity(it.id, it.fileName, it.url, it.bytes, it.sha256, it.quantization)
}.toSet()

fun isSafeTextModelId(value: String): Boolean {
    // "a1.b-2" passes, while "A1", "-a" and "a..b" fail because each separator must sit between
    // lowercase alphanumeric runs.
    return value.length in 1..80 && Regex("[a-z0-9]+(?:[.-][a-z0-9]+)*").matches(value)
}

/**
 * Only these six fields decide whether a bundled catalog counts as compatible.
 */
private data class ModelContentIdentity(
    val id: String,
    val fileName: String,
    val url: String,
    val bytes: Long,
    val sha256: String,
    val quantization: String,
)
