/*
 * Runs ModelFiles under Robolectric with a WorkManager built for each test. The tests cover
 * preparing the bundled speech and voice models, downloading a text model from a local
 * ModelDownloadServer with a pause and a resume, and importing a GGUF file from a Uri. The
 * download is driven by a worker, so the await helper keeps reporting a validated Wi-Fi network to
 * the registered callbacks and idles the main looper until the download state matches. Each test
 * builds its own ModelFiles on the shared application context.
 */
package ru.drabevan.ai

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import java.io.File
import java.io.RandomAccessFile
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ModelFilesTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    /**
     * Runs before each test, so each test's ModelFiles finds a WorkManager built on this test's
     * context.
     */
    @Before
    fun workManager() {
        // A WorkManager of this test's application, as work-testing's init helper sets it (not a dependency here).
        WorkManagerImpl.setDelegate(WorkManagerImpl(context, Configuration.Builder().build()))
    }

    @Test
    fun prepareUnpacksAndVerifiesTheBundledModels() = runBlocking {
        val models = ModelFiles(context)
        // prepare returns the unpacked paths. The speech path must then equal what speechPath
        // reports, and the voice folder must pass its own verify.
        val paths = models.prepare()
        assertEquals(SpeechDownloadStatus.INSTALLED, models.speechModels.value.downloads.getValue(BundledSpeechModel.ID).status)
        assertEquals(paths.speech, models.speechPath())
        assertTrue(BundledVoiceModel.verify(File(paths.voice)))
    }

    @Test
    fun textModelLoadsDownloadsPausesResumesAndIsSelected() = runBlocking {
        ModelDownloadServer().use { server ->
            System.setProperty(ModelTransferHttp.ORIGIN, server.origin)
            val models = ModelFiles(context)
            val id = server.spec.id
            assertEquals("lumi-local-models-2", models.loadTextModelCatalog().getOrThrow().catalogVersion)
            // Throttled to 32,768 bytes per second so the download is still running when it is
            // cancelled.
            server.bytesPerSecond = 32_768
            models.downloadTextModel(id).getOrThrow()
            models.await(id) { it.status == TextModelDownloadStatus.DOWNLOADING && it.downloadedBytes > 0 }
            // Cancelling keeps the partial bytes, so the entry is PAUSED with a count strictly
            // between zero and the full size.
            models.cancelTextModelDownload(id).getOrThrow()
            val paused = models.textModels.value.downloads.getValue(id)
            assertEquals(TextModelDownloadStatus.PAUSED, paused.status)
            assertTrue(paused.downloadedBytes in 1 until server.spec.bytes)
            server.bytesPerSecond = 0
            models.downloadTextModel(id).getOrThrow()
            models.await(id) { it.status == TextModelDownloadStatus.INSTALLED }
            // A request carrying a bytes= range shows the second download continued from the
            // partial file.
            assertTrue(server.requests.any { it.startsWith("/models/${server.spec.fileName} bytes=") })
            // Selecting returns the installed path, which textPath must then report.
            assertEquals(models.selectTextModel(id).getOrThrow(), models.textPath())
        }
    }

    @Test
    fun importsAGgufFileFromAUri() = runBlocking {
        val picked = File(context.cacheDir, "picked.gguf")
        // The file starts with the GGUF marker and is padded to 50,000,008 bytes; the import must
        // copy every one of them.
        RandomAccessFile(picked, "rw").use { it.write("GGUF".toByteArray() + byteArrayOf(3, 0, 0, 0)); it.setLength(50_000_008) }
        val models = ModelFiles(context)
        // The lambda ignores whatever importText passes it; the result is the stored path.
        val path = models.importText(Uri.fromFile(picked)) {}.getOrThrow()
        assertEquals(path, models.textPath())
        assertEquals(picked.length(), File(path).length())
    }

    /** Waits for the worker, while the device reports a working network to WorkManager's callbacks. */
    private fun ModelFiles.await(id: String, done: (TextModelDownload) -> Boolean) {
        val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
        val online = NetworkCapabilities.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED).build()
        // Polls up to 600 times with 50 ms sleeps, about 30 seconds, then fails showing the last
        // download state.
        repeat(600) {
            // Each pass re-sends the online capabilities to every registered callback, so a
            // callback registered after an earlier pass still sees a network.
            shadowOf(connectivity).networkCallbacks.forEach { it.onCapabilitiesChanged(connectivity.activeNetwork!!, online) }
            // Idling the main looper lets posted work and state updates run before the check.
            ShadowLooper.idleMainLooper()
            if (textModels.value.downloads[id]?.let(done) == true) return
            Thread.sleep(50)
        }
        error("Не дождались: ${textModels.value.downloads[id]}")
    }
}
