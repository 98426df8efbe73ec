/*
 * Serves stress positions for Russian words from a bundled SQLite dictionary, which is unpacked
 * from a gzip asset into no-backup storage and accepted only when its size and SHA-256 match
 * before it is opened read-only. prepare must run first: it loads the ambiguous-word set and opens
 * the database. warm then looks up batches of words on the IO dispatcher and fills a bounded
 * cache, and lookup reads only that cache. A Mutex serializes prepare and warm, while the cache
 * has its own monitor because lookup runs outside the mutex. ready reports whether a database is
 * open, and revision increases whenever cached results change so observers know to read again.
 */
package ru.drabevan.app

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.zip.GZIPInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object ReadingStressLexicon {
    private const val CACHE_SIZE = 512
    private const val DATABASE_BYTES = 94_113_792L
    private const val DATABASE_SHA =
        "187f3520d44ede0d7428b1b26a7ba5ab0930d62996e20133a6eef8a33beb6560"
    private const val DENYLIST_SHA =
        "cb2d2b8c5d051369a67fd2319ec5da9b2b0bad139e79dea42c81b25287dc24a0"

    private val mutex = Mutex()
    /**
     * The true flag makes iteration follow access order, so removeEldestEntry drops the least
     * recently used word once more than 512 are held. A null value records a word with no usable
     * stress so it is not queried again.
     */
    private val cache = object : LinkedHashMap<String, Int?>(CACHE_SIZE, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Int?>): Boolean =
            size > CACHE_SIZE
    }
    private var database: SQLiteDatabase? = null
    private val _ready = MutableStateFlow(false)
    val ready: StateFlow<Boolean> = _ready.asStateFlow()
    private val _revision = MutableStateFlow(0L)
    val revision: StateFlow<Long> = _revision.asStateFlow()

    /**
     * Volatile because prepare replaces the whole set while isAmbiguous reads it without the
     * mutex. The built-in words apply until the asset has loaded.
     */
    @Volatile
    private var ambiguous = setOf(
        "дорога", "лиса", "замок", "мука", "стоит", "дома", "лесу",
    )

    suspend fun prepare(context: Context): Unit = withContext(Dispatchers.IO) {
        mutex.withLock {
            val directory = File(context.noBackupFilesDir, "reading-stress")
            // Temp files left by an interrupted install are removed on every call, even when the
            // lexicon is already ready.
            directory.listFiles { file ->
                file.isFile && file.name.startsWith("stress-") && file.name.endsWith(".partial")
            }?.forEach(File::delete)
            if (_ready.value) return@withLock
            var candidate: SQLiteDatabase? = null
            try {
                val denylist = context.assets.open("dictionaries/ru-stress-ambiguous.txt")
                    .use { it.readBytes() }
                // A failed check throws IllegalStateException, which the catch below turns into an
                // unavailable lexicon rather than a crash.
                check(sha(denylist) == DENYLIST_SHA)
                ambiguous = denylist.toString(Charsets.UTF_8).lineSequence()
                    .filter(String::isNotEmpty)
                    .toSet()
                check(directory.isDirectory || directory.mkdirs())
                val target = File(directory, "ruaccent-v1.sqlite")
                if (!validFile(target)) install(context, directory, target)
                val opened = SQLiteDatabase.openDatabase(
                    target.absolutePath,
                    null,
                    SQLiteDatabase.OPEN_READONLY or SQLiteDatabase.NO_LOCALIZED_COLLATORS,
                )
                candidate = opened
                check(opened.version == 1)
                opened.rawQuery("PRAGMA application_id", null).use { cursor ->
                    check(cursor.moveToFirst() && cursor.getInt(0) == 0x4c554d49)
                }
                // The open database is swapped only after the version and application_id checks
                // pass. Clearing candidate afterwards keeps the catch blocks from closing the
                // installed connection.
                database?.close()
                database = opened
                candidate = null
                _ready.value = true
            } catch (e: CancellationException) {
                candidate?.close()
                throw e
            } catch (e: Throwable) {
                // Missing or broken dictionary files leave the lexicon unavailable; anything else propagates.
                if (e !is IOException && e !is SQLiteException && e !is IllegalStateException) {
                    candidate?.close()
                    throw e
                }
                _ready.value = false
                candidate?.close()
            }
        }
    }

    suspend fun warm(words: List<String>): Unit = withContext(Dispatchers.IO) {
        mutex.withLock {
            val open = database ?: return@withLock
            try {
                // exactWord drops inputs that are not a single Cyrillic word, and take(CACHE_SIZE)
                // stops one batch from evicting its own entries.
                val exact = words.mapNotNull(::exactWord).distinct().take(CACHE_SIZE)
                var changed = false
                for (word in exact) {
                    currentCoroutineContext().ensureActive()
                    if (synchronized(cache) { cache.containsKey(word) }) continue
                    // Ambiguous words are cached as null without querying the database.
                    val index = if (isAmbiguous(word)) null else open.rawQuery(
                        "SELECT stress_index FROM stress WHERE word = ?",
                        arrayOf(word),
                    ).use { cursor ->
                        if (!cursor.moveToFirst()) {
                            null
                        } else {
                            val value = cursor.getInt(0)
                            // The stored index is kept only if it points inside the word at a
                            // vowel. For "мама", index 1 gives 'а' and is kept, while index 0
                            // gives 'м' and becomes null.
                            word.getOrNull(value)?.takeIf { character ->
                                character in "аеёиоуыэюя"
                            }?.let { value }
                        }
                    }
                    synchronized(cache) { cache[word] = index }
                    changed = true
                }
                if (changed) _revision.value = _revision.value + 1L
            } catch (_: SQLiteException) {
                open.close()
                database = null
                _ready.value = false
                synchronized(cache) { cache.clear() }
                _revision.value++
            }
        }
    }

    /**
     * Returns null both for words not yet cached and for words cached without a stress.
     */
    fun lookup(word: String): Int? = synchronized(cache) { cache[word] }

    fun isAmbiguous(word: String): Boolean = word in ambiguous

    /**
     * The combining acute accent is removed first so pre-stressed text still matches. singleOrNull
     * rejects zero or several Cyrillic runs, so "Замок!" gives "замок" while "чей-то" gives null.
     */
    internal fun exactWord(source: String): String? = Regex("[А-Яа-яЁё]+")
            .findAll(source.replace("\u0301", "")).map { it.value }.singleOrNull()?.lowercase()

    private suspend fun validFile(file: File): Boolean {
        // The size check comes first so a file that cannot match is never hashed.
        if (!file.isFile || file.length() != DATABASE_BYTES) return false
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                currentCoroutineContext().ensureActive()
                val count = input.read(buffer)
                if (count < 0) break
                digest.update(buffer, 0, count)
            }
        }
        return digest.digest().hex() == DATABASE_SHA
    }

    private suspend fun install(context: Context, directory: File, target: File) {
        val partial = File.createTempFile("stress-", ".partial", directory)
        try {
            var bytes = 0L
            context.assets.open("dictionaries/ruaccent-stress.sqlite.gzip").use { input ->
                GZIPInputStream(input).use { gzip ->
                    partial.outputStream().use { output ->
                        val buffer = ByteArray(64 * 1024)
                        while (true) {
                            currentCoroutineContext().ensureActive()
                            val count = gzip.read(buffer)
                            if (count < 0) break
                            bytes += count.toLong()
                            // Decompression stops as soon as the output would exceed the expected
                            // size.
                            check(bytes <= DATABASE_BYTES)
                            output.write(buffer, 0, count)
                        }
                        // The data is synced to disk before it is hashed and renamed into place.
                        output.fd.sync()
                    }
                }
            }
            check(validFile(partial))
            check(partial.renameTo(target))
        } finally {
            // After a successful rename the temp path no longer exists, so this only removes
            // leftovers on failure.
            partial.delete()
        }
    }

    private fun sha(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).hex()

    /**
     * Each byte is formatted as two lowercase hex digits.
     */
    private fun ByteArray.hex(): String =
        joinToString(separator = "") { byte -> "%02x".format(byte) }
}
