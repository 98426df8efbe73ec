/*
 * Downloads a speech model's files into its model directory, resuming from partial files and
 * checking each file's size and SHA-256 digest. For each file, download skips a target that
 * already matches, rehashes any partial prefix, asks the transport for the remaining bytes, and
 * appends them while hashing. It then verifies the digest and moves the partial onto the target.
 * After every file passes, it writes a ready.json marker through a temporary file. retainedBytes
 * uses the same partialFile naming to report how much is already on disk.
 */
package ru.drabevan.ai

import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

class SpeechModelTransfer(
    private val transport: ModelTransferTransport,
) {
    /**
     * The expected digest is part of the name, so a spec with a new hash never resumes bytes left
     * by an older one.
     */
    fun partialFile(spec: SpeechModelSpec, file: SpeechModelFile, root: File): File =
        File(modelDirectory(root, spec), "${file.fileName}.${file.sha256}.partial")

    /**
     * A complete file counts by length alone, without hashing. Otherwise the partial's length
     * counts, capped at the expected size: a 150-byte partial of a 100-byte file counts as 100,
     * and a missing file counts as 0.
     */
    fun retainedBytes(spec: SpeechModelSpec, root: File): Long =
        spec.files.sumOf { file ->
            File(modelDirectory(root, spec), file.fileName).let { complete ->
                if (complete.isFile && complete.length() == file.bytes) file.bytes
                else partialFile(spec, file, root).length().coerceAtMost(file.bytes)
            }
        }

    /**
     * progress receives the running byte total across all files. fileFinished is true once per
     * file that went through the partial path; already-valid targets report false.
     */
    suspend fun download(
        spec: SpeechModelSpec,
        root: File,
        progress: suspend (downloadedBytes: Long, fileFinished: Boolean) -> Unit = { _, _ -> },
    ): File {
        require(!spec.bundled && isSafeTextModelId(spec.id))
        val directory = modelDirectory(root, spec).also { it.mkdirs() }
        var downloaded = 0L
        for (file in spec.files) {
            currentCoroutineContext().ensureActive()
            val target = File(directory, file.fileName)
            // Both size and digest must match before a file is skipped. A mismatched target is
            // replaced by the later move.
            if (target.isFile && target.length() == file.bytes && digest(target) == file.sha256) {
                downloaded += file.bytes
                progress(downloaded, false)
                continue
            }
            val partial = partialFile(spec, file, root)
            // A partial longer than the file cannot be a valid prefix, so it is dropped and the
            // download restarts from zero.
            if (partial.length() > file.bytes) partial.delete()
            var existing = partial.length()
            val fileDigest = MessageDigest.getInstance("SHA-256")
            // Hashing the bytes already on disk lets the final digest cover the whole file without
            // reading it again.
            if (existing > 0L) {
                BufferedInputStream(FileInputStream(partial)).use { updateDigest(it, fileDigest) }
            }
            // A partial that is already full length skips the request and goes straight to the
            // digest check.
            if (existing < file.bytes) {
                transport.open(file.url, existing).use { response ->
                    require(response.code == 200 || response.code == 206) {
                        "Сервер не вернул файл модели"
                    }
                    // Status 200 means the range was ignored and the whole file is coming.
                    // Resetting existing makes the output stream truncate the partial instead of
                    // appending to it.
                    if (response.code == 200) {
                        existing = 0L
                        fileDigest.reset()
                    } else {
                        // The range must start at the resume offset and end at the file's last
                        // byte. For example, 400 of 1000 bytes present needs "bytes 400-999/1000".
                        val match = Regex("bytes (\\d+)-(\\d+)/(\\d+)")
                            .matchEntire(response.contentRange.orEmpty())
                        require(
                            match != null &&
                                match.groupValues[1].toLong() == existing &&
                                match.groupValues[2].toLong() == file.bytes - 1L &&
                                match.groupValues[3].toLong() == file.bytes,
                        ) { "Сервер вернул неверный диапазон модели" }
                    }
                    val transferred = response.contentLength
                    // An unknown length is allowed; a known one must equal exactly the remaining
                    // bytes.
                    require(transferred == null || transferred == file.bytes - existing) {
                        "Размер файла модели не совпал"
                    }
                    var written = existing
                    FileOutputStream(partial, existing > 0L).use { output ->
                        val buffer = ByteArray(64 * 1024)
                        while (true) {
                            currentCoroutineContext().ensureActive()
                            // A cancellation takes precedence over the read failure it may have caused.
                            val read = try {
                                response.body.read(buffer)
                            } catch (e: IOException) {
                                currentCoroutineContext().ensureActive()
                                throw e
                            }
                            if (read < 0) break
                            require(written + read <= file.bytes) {
                                "Файл модели оказался слишком большим"
                            }
                            output.write(buffer, 0, read)
                            fileDigest.update(buffer, 0, read)
                            written += read
                            progress(downloaded + written, false)
                        }
                    }
                    // A body that ends early keeps the partial on disk, so a later call resumes
                    // from it.
                    if (written != file.bytes) throw IOException("Файл модели загружен не полностью")
                }
            }
            progress(downloaded + file.bytes, true)
            // The comparison is an exact string match, so expected hashes must be lowercase hex.
            val actual = fileDigest.digest().joinToString("") { "%02x".format(it) }
            if (actual != file.sha256) {
                // A bad digest discards the partial, so the next attempt starts over.
                partial.delete()
                throw IllegalStateException("Контрольная сумма файла модели не совпала")
            }
            Files.move(
                partial.toPath(),
                target.toPath(),
                StandardCopyOption.REPLACE_EXISTING,
            )
            downloaded += file.bytes
        }
        currentCoroutineContext().ensureActive()
        // The marker is written last and renamed into place, so it only appears after all files
        // are verified.
        val signed = File(directory, "ready.json.new")
        signed.writeText(speechSignature(spec))
        Files.move(
            signed.toPath(),
            File(directory, "ready.json").toPath(),
            StandardCopyOption.REPLACE_EXISTING,
        )
        return directory
    }

    private suspend fun digest(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().buffered().use { updateDigest(it, digest) }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * Cancellation is checked before each 64 KiB read, so hashing a large file stops promptly.
     */
    private suspend fun updateDigest(source: InputStream, hash: MessageDigest) {
        val buffer = ByteArray(64 * 1024)
        while (true) {
            currentCoroutineContext().ensureActive()
            val read = source.read(buffer)
            if (read < 0) return
            hash.update(buffer, 0, read)
        }
    }
}
