/*
 * Checks that model files whose content does not match are rejected. A speech archive with one
 * altered byte fails verification after extraction, and an archive entry whose path climbs out of
 * the target folder is refused. A download whose expected SHA-256 does not match throws and leaves
 * neither a partial file nor a final file behind.
 */
package ru.drabevan.ai

import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class ModelIntegrityTest {
    @get:Rule
    val temp = TemporaryFolder()

    @Test
    fun aTamperedBundledArchiveIsRejected() = runBlocking {
        val tampered = temp.newFile("speech.zip")
        ZipOutputStream(tampered.outputStream()).use { out ->
            ZipInputStream(File("src/main/assets/speech.zip").inputStream()).use { zip ->
                generateSequence { zip.nextEntry }.forEach { entry ->
                    out.putNextEntry(ZipEntry(entry.name))
                    // Only entries ending in tokens.txt change, by incrementing their first byte;
                    // every other entry is copied as it is.
                    out.write(zip.readBytes().also { if (entry.name.endsWith("tokens.txt")) it[0]++ })
                }
            }
        }
        // Extraction itself succeeds, so the change is caught only by verify.
        BundledModelArchive.extract(tampered.inputStream(), temp.root, 1_000_000)
        assertFalse(BundledSpeechModel.verify(File(temp.root, BundledSpeechModel.ID)))

        val escaping = temp.newFile("escaping.zip")
        // One entry named ../outside.txt holding a single byte.
        ZipOutputStream(escaping.outputStream()).use { it.putNextEntry(ZipEntry("../outside.txt")); it.write(1) }
        val refused = runCatching { BundledModelArchive.extract(escaping.inputStream(), temp.newFolder("root"), 1_000_000) }
        assertEquals("Неверный путь в пакете модели", refused.exceptionOrNull()?.message)
    }

    @Test
    fun aDownloadWithAWrongSha256IsDiscarded() = runBlocking {
        ModelDownloadServer().use { server ->
            System.setProperty(ModelTransferHttp.ORIGIN, server.origin)
            // Only the expected hash differs from the server's spec, so any failure comes from the
            // hash check.
            val spec = server.spec.copy(sha256 = "0".repeat(64))
            val transfer = TextModelTransfer(ModelTransferHttp())
            val failed = runCatching { transfer.download(spec, temp.root) }
            assertEquals("Проверка модели не пройдена. Повторите загрузку", failed.exceptionOrNull()?.message)
            // After the failure, both the partial download and the finished .gguf must be gone.
            assertFalse(transfer.partialFile(spec, temp.root).exists())
            assertFalse(File(temp.root, "${spec.id}.gguf").exists())
        }
    }
}
