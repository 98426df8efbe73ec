/*
 * Unpacks a ZIP stream entry by entry into a root directory and creates folders as needed. It
 * checks for coroutine cancellation before each entry and before each 64 KiB read. It throws on
 * any entry whose canonical path leaves the root, or whose bytes would push the running total past
 * maxBytes. Files written before a failure stay on disk.
 */
package ru.drabevan.ai

import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.util.zip.ZipInputStream
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

object BundledModelArchive {
    /** Streams a ZIP into [root]. Each stored name is confined to the target directory,
     *  and the total extracted size may not exceed [maxBytes]. */
    suspend fun extract(source: InputStream, root: File, maxBytes: Long) {
        require(maxBytes > 0)
        currentCoroutineContext().ensureActive()
        // The trailing separator stops a sibling such as /data/model2 from matching the root
        // /data/model.
        val rootPrefix = root.canonicalPath + File.separator
        var total = 0L
        // An already buffered stream is used as is, not wrapped again.
        ZipInputStream((source as? BufferedInputStream) ?: source.buffered()).use { zip ->
            var entry = zip.nextEntry
            while (entry != null) {
                currentCoroutineContext().ensureActive()
                val output = File(root, entry.name)
                // A name such as ../x resolves outside the root and throws
                // IllegalArgumentException before anything is written for that entry.
                require(output.canonicalPath.startsWith(rootPrefix)) { "Неверный путь в пакете модели" }
                if (entry.isDirectory) check(output.isDirectory || output.mkdirs()) { "Не удалось создать папку модели" }
                else {
                    // parentFile is never null here, because output is always built under root.
                    output.parentFile!!.also { parent -> check(parent.isDirectory || parent.mkdirs()) { "Не удалось создать папку модели" } }
                    FileOutputStream(output).use { sink ->
                        val buffer = ByteArray(64 * 1024)
                        while (true) {
                            currentCoroutineContext().ensureActive()
                            val read = zip.read(buffer); if (read < 0) break
                            // The check runs before writing, so total never exceeds maxBytes.
                            // Example: with maxBytes 100, total 90 and read 20, 20 > 10 fails. The
                            // subtraction form avoids overflowing total + read.
                            require(read <= maxBytes - total) { "Пакет модели слишком большой" }
                            sink.write(buffer, 0, read); total += read
                        }
                    }
                }
                zip.closeEntry(); entry = zip.nextEntry
            }
        }
    }
}
