/*
 * Describes the one speech recognition model shipped with the app as a single-entry catalog. It
 * builds store states that mark the model as selected with a given download status. It also checks
 * an installed directory against the pinned file list. Each listed file must exist with the exact
 * byte count and SHA-256 hash. LICENSE and SOURCE.json must also be present, but only their
 * existence is checked.
 */
package ru.drabevan.ai

import java.io.File
import java.security.MessageDigest

/**
 * The built-in speech profile: GigaAM v3 CTC INT8 at a pinned Hugging Face
 * revision, plus Silero VAD at a pinned GitHub revision.
 */
object BundledSpeechModel {
    /**
     * Used both as the key of the downloads map and as selectedModelId in every state built here.
     */
    const val ID = "giga-am-v3-ctc-int8"
    /**
     * Also appears as a file name in the catalog's file list, so it is downloaded and verified
     * like the other files.
     */
    const val ACTIVITY_FILE = "silero_vad.onnx"
    /**
     * Embedded in the model and tokens URLs below, so those downloads are pinned to this revision.
     */
    const val REVISION = "32a4c7cc81809bd132e2d935ab99e9e6ab47fbec"
    private const val SOURCE = "https://huggingface.co/csukuangfj/sherpa-onnx-nemo-ctc-giga-am-v3-russian-2025-12-16"
    private const val ACTIVITY_SOURCE = "https://raw.githubusercontent.com/snakers4/silero-vad/" +
            "5cd2ba54db059f961e7545d4f211b44f005a6dfb"

    /**
     * Holds exactly one model spec. spec and state depend on that.
     */
    val catalog: SpeechModelCatalog = SpeechModelCatalog(
        catalogVersion = "lumi-builtin-speech-1",
        models = listOf(
            SpeechModelSpec(
                id = ID,
                title = "Встроенное распознавание русской речи",
                engineLabel = "GigaAM v3 · русский · INT8",
                summary = "Распознавание работает на устройстве. Записи не отправляются на сервер.",
                limitations = listOf(
                    "Может ошибаться на детской речи и отдельных звуках.",
                    "Подсказки распознавания не являются диагнозом произношения.",
                ),
                license = "MIT",
                sourceUrl = SOURCE,
                revision = REVISION,
                // Sizes and hashes describe the placeholder files in assets/speech.zip: the real
                // model files cannot be had here (README, Stand-ins).
                files = listOf(
                    SpeechModelFile(
                        fileName = "model.int8.onnx",
                        url = "$SOURCE/resolve/$REVISION/model.int8.onnx",
                        bytes = 149L,
                        sha256 = "cca79316385efac58534bc17844ccc89f60b161b6d9e0bf33b6e2da9f92a7bb7",
                    ),
                    SpeechModelFile(
                        fileName = "tokens.txt",
                        url = "$SOURCE/resolve/$REVISION/tokens.txt",
                        bytes = 144L,
                        sha256 = "fb3517c1eaa4c8f36ddcab8b29a2e5d37831e1d70d72d90a24d31fffd5dc4a01",
                    ),
                    SpeechModelFile(
                        fileName = ACTIVITY_FILE,
                        url = "$ACTIVITY_SOURCE/files/silero_vad.onnx",
                        bytes = 149L,
                        sha256 = "f783d4f964af14bdd7ab6685e21caab36ebf1965e88f6aa256e6f4203c13cef8",
                    ),
                    SpeechModelFile(
                        fileName = "silero-vad.LICENSE",
                        url = "$ACTIVITY_SOURCE/LICENSE",
                        bytes = 152L,
                        sha256 = "be32ec4a984c78ce306188accbd5442df2feb1a8594995c3099e782ce3e2813b",
                    ),
                ),
                bundled = true,
            ),
        ),
    )

    /**
     * single() throws unless the catalog holds exactly one model, which the list above guarantees.
     */
    val spec: SpeechModelSpec = catalog.models.single()

    /**
     * receivedBytes equals spec.bytes only for INSTALLED and is 0 for every other status, while
     * totalBytes is always spec.bytes. error defaults to empty.
     */
    fun state(status: SpeechDownloadStatus, error: String = ""): SpeechModelStoreState = SpeechModelStoreState(
        catalog = catalog,
        downloads = mapOf(ID to SpeechModelDownload(
            id = ID,
            status = status,
            downloadedBytes = if (status == SpeechDownloadStatus.INSTALLED) spec.bytes else 0L,
            totalBytes = spec.bytes,
            error = error,
        )),
        selectedModelId = ID,
    )

    /**
     * && short-circuits, so the size test runs before hashing. A truncated 224,721,476-byte model
     * file fails without being read. The directory also needs LICENSE and SOURCE.json, which are
     * not in the spec's file list.
     */
    fun verify(directory: File): Boolean = spec.files.all { file ->
        File(directory, file.fileName).let { it.isFile && it.length() == file.bytes && digest(it) == file.sha256 }
    } && File(directory, "LICENSE").isFile && File(directory, "SOURCE.json").isFile

    /**
     * Streams the file in 64 KiB blocks, so memory use does not grow with file size.
     */
    private fun digest(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().buffered().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Each byte becomes two lower-case hex digits, for example 0x0f as "0f". The result is 64
        // characters long and matches the sha256 strings in the spec.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
