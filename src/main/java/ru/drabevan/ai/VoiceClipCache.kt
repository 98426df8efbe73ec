/*
 * Stores synthesized audio clips on disk, one file per key, named by a SHA-256 digest of the key's
 * fields, and evicts the least recently used clips when the directory would exceed a byte budget.
 * Each public call holds a lock that every instance using the same directory in this process
 * shares. put writes a header, a little-endian float body and a checksum to a temporary file, then
 * moves it into place. get re-checks every field and the checksum and deletes any file that fails;
 * reads and writes refresh modification times, which set eviction order.
 */
package ru.drabevan.ai

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs

class VoiceClipCache(
    private val directory: File,
    private val maxBytes: Long = 64L * 1024 * 1024,
) {
    /**
     * Monitor taken from LOCKS by normalized absolute path, so two caches opened on the same
     * directory in one process serialize.
     */
    private val lock: Any

    init {
        val normalizedPath = directory.absoluteFile.normalize().path
        lock = LOCKS.computeIfAbsent(normalizedPath) { Any() }
        require(maxBytes >= 0) { "Voice cache budget cannot be negative" }
        synchronized(lock) {
            try {
                if (directory.isDirectory || directory.mkdirs()) {
                    // Removes temporary files left by interrupted puts, then trims the directory
                    // to the budget; IO and security failures are ignored so construction still
                    // succeeds.
                    directory.listFiles().orEmpty()
                        .filter { it.isFile && it.name.endsWith(PARTIAL_SUFFIX) }
                        .forEach { it.delete() }
                    makeRoom(0)
                }
            } catch (_: IOException) {
            } catch (_: SecurityException) {
            }
        }
    }

    fun get(key: VoiceClipKey): VoiceAudio? = synchronized(lock) {
        val digest = digest(key)
        val file = readyFile(digest)
        try {
            val audio = read(file, digest)
            // A null result means the file is missing or failed validation, so it is deleted; a
            // successful read marks it most recently used.
            if (audio == null) {
                file.delete()
            } else {
                touch(file)
            }
            audio
        } catch (_: IOException) {
            file.delete()
            null
        } catch (_: SecurityException) {
            null
        }
    }

    fun put(
        key: VoiceClipKey,
        audio: VoiceAudio,
        shouldContinue: () -> Boolean = { true },
    ): Boolean = synchronized(lock) {
        if (!shouldContinue()) return false
        val samples = audio.samples
        // abs(sample) <= Float.MAX_VALUE is false for NaN and both infinities, so those clips are
        // refused along with empty, oversized or out-of-range-rate ones.
        if (samples.isEmpty() ||
            samples.size > MAX_CLIP_SAMPLES ||
            audio.sampleRate !in 8000..192000 ||
            !samples.all { sample -> abs(sample) <= Float.MAX_VALUE }
        ) {
            return false
        }
        // For 1000 samples this is 80 + 4000 = 4080 bytes; a clip larger than the whole budget is
        // refused before anything is evicted.
        val totalBytes = HEADER_BYTES.toLong() + samples.size.toLong() * Float.SIZE_BYTES
        if (totalBytes > maxBytes) return false
        try {
            if (!directory.isDirectory && !directory.mkdirs()) return false
            // Evicts before writing so the new clip fits alongside what remains.
            if (!makeRoom(totalBytes)) return false
            val digest = digest(key)
            val body = ByteBuffer.allocate(samples.size * Float.SIZE_BYTES)
                .order(ByteOrder.LITTLE_ENDIAN)
            for (sample in samples) body.putFloat(sample)
            // Header: magic, version, sample rate, sample count, key digest, then SHA-256 of prefix and body
            val header = ByteBuffer.allocate(HEADER_BYTES)
                .order(ByteOrder.LITTLE_ENDIAN)
                .putInt(MAGIC)
                .putInt(VERSION)
                .putInt(audio.sampleRate)
                .putInt(samples.size)
                .put(digest)
            // The checksum covers the 48-byte prefix and the body but not the 32-byte slot it is
            // written into.
            val sha = MessageDigest.getInstance("SHA-256")
            sha.update(header.array(), 0, HEADER_PREFIX_BYTES)
            sha.update(body.array())
            header.put(sha.digest())
            // The .partial suffix lets init sweep this file if the process dies before the move.
            val partial = File.createTempFile("clip-", PARTIAL_SUFFIX, directory)
            try {
                FileOutputStream(partial).use { output ->
                    output.write(header.array())
                    output.write(body.array())
                    output.fd.sync()
                }
                // Second cancellation point, after the costly write but before the clip becomes
                // visible to get.
                if (!shouldContinue()) {
                    partial.delete()
                    return false
                }
                // With an atomic replace, get sees either the old file or the complete new one.
                Files.move(
                    partial.toPath(),
                    readyFile(digest).toPath(),
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING,
                )
            } catch (_: IOException) {
                partial.delete()
                return false
            } catch (_: SecurityException) {
                partial.delete()
                return false
            } catch (problem: Throwable) {
                // Any other throwable still removes the temporary file before propagating.
                partial.delete()
                throw problem
            }
            try {
                // Makes the new clip the newest so it is evicted last.
                touch(readyFile(digest))
            } catch (_: IOException) {
                return false
            } catch (_: SecurityException) {
                return false
            }
            true
        } catch (_: IOException) {
            false
        } catch (_: SecurityException) {
            false
        }
    }

    private fun read(file: File, digest: ByteArray): VoiceAudio? {
        val length = file.length()
        // Cheap size checks before reading: at least one sample, and no more than 80 + 4 ×
        // 1,048,576 = 4,194,384 bytes or the budget.
        if (!file.isFile ||
            length < HEADER_BYTES + Float.SIZE_BYTES ||
            length > MAX_CLIP_BYTES ||
            length > maxBytes
        ) {
            return null
        }
        val bytes = Files.readAllBytes(file.toPath())
        // A size that changed between the length check and the read means the file was altered
        // meanwhile, so it is refused.
        if (bytes.size.toLong() != length) return null
        val input = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        if (input.int != MAGIC || input.int != VERSION) return null
        val sampleRate = input.int
        val sampleCount = input.int
        if (sampleRate !in 8000..192000 ||
            sampleCount !in 1..MAX_CLIP_SAMPLES ||
            length != HEADER_BYTES.toLong() + sampleCount.toLong() * Float.SIZE_BYTES
        ) {
            return null
        }
        val storedDigest = ByteArray(32).also { input.get(it) }
        val checksum = ByteArray(32).also { input.get(it) }
        // The stored key digest must equal the requested one, so a file copied under another key's
        // name is rejected.
        if (!MessageDigest.isEqual(digest, storedDigest)) return null
        val sha = MessageDigest.getInstance("SHA-256")
        sha.update(bytes, 0, HEADER_PREFIX_BYTES)
        sha.update(bytes, HEADER_BYTES, sampleCount * Float.SIZE_BYTES)
        if (!MessageDigest.isEqual(sha.digest(), checksum)) return null
        // The buffer now sits at offset 80, the start of the body.
        val samples = FloatArray(sampleCount) { input.float }
        if (!samples.all { sample -> abs(sample) <= Float.MAX_VALUE }) return null
        return VoiceAudio(samples, sampleRate)
    }

    /**
     * 32 digest bytes become 64 lowercase hex characters plus the .pcm suffix.
     */
    private fun readyFile(digest: ByteArray): File =
        File(directory, digest.joinToString("") { value -> "%02x".format(value) } + FILE_SUFFIX)

    /**
     * Counts every regular file, temporary ones included, but deletes only finished clips, oldest
     * modification time first with name as tiebreak. Example: budget 100, total 90, required 30
     * deletes clips until total is at most 70. Returns false if undeletable or other files keep it
     * over.
     */
    private fun makeRoom(required: Long): Boolean {
        val files = directory.listFiles().orEmpty().filter { it.isFile }
        var total = files.sumOf { it.length() }
        files
            .filter { it.name.endsWith(FILE_SUFFIX) }
            .sortedWith(compareBy<File> { it.lastModified() }.thenBy { it.name })
            .forEach { file ->
                if (total + required <= maxBytes) return@forEach
                val length = file.length()
                if (file.delete()) total -= length
            }
        return total + required <= maxBytes
    }

    // Keeps modification times strictly increasing so eviction follows the order of use.
    private fun touch(file: File) {
        // Using the newest time in the whole directory places this file last even when the clock
        // has not advanced or has stepped back.
        val newest = directory.listFiles().orEmpty().maxOfOrNull { it.lastModified() } ?: 0L
        file.setLastModified(maxOf(System.currentTimeMillis(), newest + 1L))
    }

    private fun digest(key: VoiceClipKey): ByteArray {
        val sha = MessageDigest.getInstance("SHA-256")
        // Each field is prefixed with its UTF-8 byte length as a big-endian int, so ("ab", "c")
        // and ("a", "bc") hash differently; the seed follows as eight big-endian bytes.
        listOf(key.engine, key.model, key.reference, key.text, key.normalizer)
            .forEach { value ->
                val bytes = value.toByteArray(Charsets.UTF_8)
                sha.update(ByteBuffer.allocate(4).putInt(bytes.size).array())
                sha.update(bytes)
            }
        sha.update(ByteBuffer.allocate(8).putLong(key.seed).array())
        return sha.digest()
    }

    companion object {
        private const val MAGIC = 0x4C564350
        private const val VERSION = 1
        /**
         * Four ints (16 bytes) plus the 32-byte key digest; the full header adds the 32-byte
         * checksum, giving 80.
         */
        private const val HEADER_PREFIX_BYTES = 48
        private const val HEADER_BYTES = HEADER_PREFIX_BYTES + 32
        const val MAX_CLIP_SAMPLES = 1 shl 20
        private const val MAX_CLIP_BYTES = HEADER_BYTES +
            Float.SIZE_BYTES.toLong() * MAX_CLIP_SAMPLES
        private const val FILE_SUFFIX = ".pcm"
        private const val PARTIAL_SUFFIX = ".partial"
        private val LOCKS = ConcurrentHashMap<String, Any>()
    }
}
