/*
 * Downloads a GGUF text model into a directory, resumes from a partial file, and checks the
 * SHA-256 digest before the model gets its final name. `hasGgufHeader` checks the file header.
 * `download` first reuses an existing `.gguf` if its length, header and digest all match.
 * Otherwise it rehashes any bytes already in the `.partial` file and asks the transport for the
 * rest. It then checks the status, Content-Range and length, and appends the body while hashing
 * it. Only a complete file with a matching digest and header is moved to the final name.
 * Cancellation is checked between buffers, and `onProgress` always receives the cumulative byte
 * count.
 */
package ru.drabevan.ai

import java.io.DataInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import kotlin.coroutines.coroutineContext
import kotlin.text.Charsets
import kotlinx.coroutines.ensureActive

/**
 * Returns true when the file starts with the "GGUF" magic followed by a
 * little-endian 32-bit version of 2 or 3; any read failure yields false.
 */
internal fun hasGgufHeader(file: File): Boolean = runCatching {
    // Files shorter than 8 bytes make `readFully` throw, which `runCatching` turns into false.
    FileInputStream(file).use { input ->
        val header = ByteArray(8)
        DataInputStream(input).readFully(header)
        val magic = header.copyOfRange(0, 4).toString(Charsets.US_ASCII)
        magic == "GGUF" && header[4] in 2..3 && header.drop(5).all { it.toInt() == 0 }
    }
}.getOrDefault(false)

/** Атомарно сохраняет модель после полной SHA-256 проверки, не читая её целиком в память. */
internal class TextModelTransfer(private val transport: ModelTransferTransport) {

    // The hash is part of the name, so a spec with a different digest never resumes from another
    // file's bytes.
    fun partialFile(spec: TextModelSpec, directory: File): File =
        File(directory, "${spec.id}.${spec.sha256}.partial")

    suspend fun download(
        spec: TextModelSpec,
        directory: File,
        onProgress: suspend (Long) -> Unit = {},
        onVerifying: suspend () -> Unit = {},
    ): File {
        // Размер модели: от 8 до 8 000 000 000 байт.
        require(spec.bytes in 8..8_000_000_000L)
        require(isSafeTextModelId(spec.id))
        // Only lowercase hex is accepted, because the computed digests are formatted with "%02x"
        // and compared as strings.
        require(spec.sha256.matches(Regex("[0-9a-f]{64}")))
        directory.mkdirs()
        val partial = partialFile(spec, directory)
        val destination = File(directory, "${spec.id}.gguf")
        // An existing final file is rehashed in full before reuse. On a mismatch the code falls
        // through to a fresh download, which later replaces the file.
        if (destination.isFile && destination.length() == spec.bytes && hasGgufHeader(destination)) {
            onVerifying()
            val digest = MessageDigest.getInstance("SHA-256")
            destination.inputStream().buffered().use { input ->
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    coroutineContext.ensureActive()
                    val count = input.read(buffer)
                    if (count < 0) break
                    digest.update(buffer, 0, count)
                }
            }
            if (digest.digest().joinToString("") { "%02x".format(it) } == spec.sha256) return destination
        }
        // A partial longer than the model cannot be a valid prefix. Deleting it makes `length()`
        // return 0, so the download restarts.
        if (partial.length() > spec.bytes) partial.delete()
        var downloaded = partial.length()
        val digest = MessageDigest.getInstance("SHA-256")
        // The existing partial bytes are fed into the digest, so the final hash covers the whole
        // file after the new bytes are appended.
        if (downloaded > 0) partial.inputStream().buffered().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                coroutineContext.ensureActive()
                val count = input.read(buffer)
                if (count < 0) break
                digest.update(buffer, 0, count)
            }
        }
        onProgress(downloaded)
        coroutineContext.ensureActive()
        // A partial that is already full makes no request and goes straight to verification.
        if (downloaded < spec.bytes) transport.open(spec.url, downloaded).use { response ->
            when (response.code) {
                // Status 200 means the whole body is coming. The counter and digest restart, and
                // the output below then truncates instead of appending.
                HttpURLConnection.HTTP_OK -> {
                    downloaded = 0L
                    digest.reset()
                }
                HttpURLConnection.HTTP_PARTIAL -> {
                    val range = response.contentRange
                        ?: throw IOException("Сервер не подтвердил диапазон загрузки")
                    // For example, with 1000 bytes expected and 400 already on disk, only "bytes
                    // 400-999/1000" passes.
                    val match = Regex("""bytes (\d+)-(\d+)/(\d+)""")
                        .matchEntire(range)
                        ?: throw IOException("Сервер не подтвердил диапазон загрузки")
                    val (start, end, size) = match.destructured
                    require(
                        start.toLong() == downloaded &&
                            end.toLong() == spec.bytes - 1 &&
                            size.toLong() == spec.bytes,
                    ) {
                        "Некорректный диапазон модели"
                    }
                }
                else -> throw IOException("Сервер загрузки ответил ${response.code}. Попробуйте позже")
            }
            // An unknown length skips this check. A known one must equal the remaining bytes, 600
            // in the example above.
            if (response.contentLength != null) {
                require(response.contentLength == spec.bytes - downloaded) { "Размер ответа не соответствует модели" }
            }
            FileOutputStream(partial, downloaded > 0).use { output ->
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    // stream.read прерывается сырым сокетом, а не сопрограммой; отмена не теряет частичный файл.
                    coroutineContext.ensureActive()
                    // If the read fails because the coroutine was cancelled, `ensureActive` throws
                    // cancellation instead of the I/O error.
                    val count = try {
                        response.body.read(buffer)
                    } catch (error: IOException) {
                        coroutineContext.ensureActive()
                        throw error
                    }
                    if (count < 0) break
                    // This check runs before writing, so the partial file never grows past the
                    // declared size.
                    require(downloaded + count <= spec.bytes) { "Файл модели больше указанного размера" }
                    output.write(buffer, 0, count)
                    digest.update(buffer, 0, count)
                    downloaded += count
                    onProgress(downloaded)
                    coroutineContext.ensureActive()
                }
                // The data is synced to disk before verification and the move.
                output.fd.sync()
            }
        }
        coroutineContext.ensureActive()
        // A short body keeps the partial file, so the next call resumes from its length.
        if (downloaded != spec.bytes) {
            throw IOException("Загрузка прервалась. Можно продолжить с сохранённого места")
        }
        onVerifying()
        val actual = digest.digest().joinToString("") { "%02x".format(it) }
        // A failed check deletes the partial, so a retry starts from zero.
        if (actual != spec.sha256 || !hasGgufHeader(partial)) {
            partial.delete()
            throw IllegalArgumentException("Проверка модели не пройдена. Повторите загрузку")
        }
        coroutineContext.ensureActive()
        // The final `.gguf` name appears only after verification, and it replaces any earlier file
        // that failed the reuse check.
        Files.move(partial.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING)
        return destination
    }
}
