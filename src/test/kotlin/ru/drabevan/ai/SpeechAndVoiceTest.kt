/*
 * Runs the offline speech recognizer and the offline voice under Robolectric, on models that
 * ModelFiles.prepare unpacks. The speech test feeds a sine tone through ShadowAudioRecord and
 * collects results and problems from the recognizer's callbacks. The voice test writes to a
 * VoiceOutput that records sample counts instead of playing. It shows that a phrase spoken once
 * can be spoken again from the clip cache after a voice file is deleted, while a phrase never
 * spoken then fails.
 */
package ru.drabevan.ai

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.sin
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioRecord

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SpeechAndVoiceTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun workManager() {
        // A WorkManager of this test's application, as work-testing's init helper sets it (not a dependency here).
        WorkManagerImpl.setDelegate(WorkManagerImpl(context, Configuration.Builder().build()))
    }

    @Test
    fun offlineSpeechHandsRecognizedWordsToItsCallbacks() = runBlocking {
        val path = ModelFiles(context).prepare().speech
        // The recognized words are expected to equal the text set in this property.
        System.setProperty("lumi.speech.spoken", "жил был кот")
        // The microphone hears a steady tone.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(audio: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                Thread.sleep(10)
                // Each read pauses 10 ms, then fills the buffer with a sine of amplitude 6,000,
                // starting again at phase zero on every call.
                for (i in 0 until size) audio[offset + i] = (6_000 * sin(i * 0.2)).toInt().toShort()
                return size
            }
        })
        // Callbacks may run on another thread, so results go into lists that the test thread can
        // read while they are being filled.
        val heard = CopyOnWriteArrayList<SpeechResult>()
        val problems = CopyOnWriteArrayList<String>()
        val speech = OfflineSpeech()
        speech.start(path, heard::add, problems::add).getOrThrow()
        // Waits up to 200 × 25 ms, about 5 seconds, for the first result; once one arrives, the
        // remaining rounds do nothing.
        repeat(200) { if (heard.isEmpty()) Thread.sleep(25) }
        val final = speech.finish()
        assertEquals(listOf("жил", "был", "кот"), heard.first().words.map { it.word })
        assertEquals("жил был кот", final?.text)
        // The recognizer must have reported no problem.
        assertEquals(emptyList<String>(), problems)
    }

    @Test
    fun offlineVoiceSpeaksThroughTheStandInAndTheClipCache() = runBlocking {
        val voice = ModelFiles(context).prepare().voice
        val played = CopyOnWriteArrayList<Int>()
        // As OfflineVoice(voice) builds it, but playing into a speaker stand-in: Robolectric's AudioTrack takes no float PCM.
        fun offline() = OfflineVoice(
            { QwenVoiceGenerator(voice, VoiceClipCache(File(File(voice).parentFile, "voice-clips-qwen-047")), BundledVoiceModel.clipIdentity) },
            { Speaker(played) },
        )
        // The first run speaks with every voice file present.
        offline().use { it.speak("Кот спит.") }
        // Without the voice files only the clip cache can answer.
        File(voice, "talker.gguf").delete()
        // The same phrase again, now with talker.gguf deleted.
        offline().use { it.speak("Кот спит.") }
        // Exactly two writes across both runs, and the two carry the same number of samples.
        assertEquals(2, played.size)
        assertEquals(played[0], played[1])
        // A phrase not yet in the clip cache fails once talker.gguf is gone.
        val uncached = runCatching { offline().use { it.speak("Пёс лает.") } }.exceptionOrNull()
        assertEquals("Не удалось подготовить голос", uncached?.message)
    }

    /**
     * Records the sample count of each write; every other VoiceOutput call does nothing.
     */
    private class Speaker(private val played: MutableList<Int>) : VoiceOutput {
        override fun start() = Unit
        override fun write(samples: FloatArray) = played.add(samples.size)
        override suspend fun drain() = Unit
        override fun stop() = Unit
        override fun close() = Unit
    }
}
