/*
 * Drives the app end to end under Robolectric against a local FamilyServer whose URL goes in
 * lumi.cloud.url, with the microphone fed by a scripted AudioRecord source and AudioTrack replaced
 * by Speaker. Each test calls app() to launch MainActivity, sign in at the Google gate and set up
 * one child. It then steers the screen through click, shows and gone, which all poll until a
 * semantics match appears or vanishes. Speech is scripted by hear(): the words go into
 * lumi.speech.spoken and the microphone switches from silence to a tone. serve() runs before app()
 * so the URL and keystore are in place at launch, and stop() clears that state again.
 */
package ru.drabevan.app

import android.Manifest
import android.content.Context
import android.media.AudioTrack
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import java.util.concurrent.TimeUnit
import kotlin.math.sin
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowServiceManager
import ru.drabevan.data.AndroidKeyStoreStandIn
import ru.drabevan.data.FamilyRepository
import ru.drabevan.model.Story
import ru.drabevan.stub.FamilyServer

/** The story and reading jobs from the app's start: a parent signs in, sets the family up, the child reads. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h1400dp", shadows = [StoriesAndReadingTest.Speaker::class])
class StoriesAndReadingTest {
    /** The speaker takes the voice's float samples, which Robolectric's AudioTrack does not, and keeps playing until stopped. */
    @Implements(AudioTrack::class)
    class Speaker : ShadowAudioTrack() {
        /**
         * Reporting the whole requested size as written means every float write succeeds at once,
         * so playback never stalls or errors on the samples it is given.
         */
        @Implementation
        protected fun native_write_float(audio: FloatArray, offset: Int, size: Int, format: Int, blocking: Boolean) = size
    }

    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Started in serve() before any launch and closed in stop() after the activity has been
     * closed.
     */
    private val server = FamilyServer()
    /**
     * Set by app(), which every test calls, and closed first thing in stop().
     */
    private lateinit var scenario: ActivityScenario<MainActivity>
    /**
     * Written by hear() on the test thread and read in the microphone callback, which may run on
     * another thread, hence volatile; nothing sets it back to false within a test.
     */
    @Volatile private var loud = false

    /**
     * The server must be up and its URL published before app() launches the activity, which reads
     * lumi.cloud.url; the credential service is also marked unavailable to the application's
     * service lookups before launch.
     */
    @Before fun serve() {
        server.start()
        System.setProperty("lumi.cloud.url", server.url)
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
        AndroidKeyStoreStandIn.install()
        // The microphone delivers audio at ten times its real pace: silence, or a tone once someone speaks.
        ShadowAudioRecord.setSourceProvider { object : ShadowAudioRecord.AudioRecordSource {
            /**
             * Each call fills the whole requested slice and returns its size, so the reader always
             * gets a full buffer after a 10 ms pause.
             */
            override fun readInShortArray(audio: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                Thread.sleep(10)
                // Loud samples form a sine of amplitude 6000 that restarts at i = 0 in every
                // buffer; for example i = 8 gives 6000 * sin(1.6) ≈ 5997, while silence is all
                // zeros.
                for (i in 0 until size) audio[offset + i] = if (loud) (6_000 * sin(i * 0.2)).toInt().toShort() else 0
                return size
            }
        } }
    }

    /**
     * Clears the audio source and both system properties so the next test, which runs on a new
     * instance, starts without spoken words or the old server's URL.
     */
    @After fun stop() {
        scenario.close()
        ShadowAudioRecord.clearSource()
        System.clearProperty("lumi.speech.spoken")
        System.clearProperty("lumi.cloud.url")
        server.close()
    }

    /** Waits while the main looper's clock runs on, so the app's delayed main-thread work goes on too. */
    private fun until(condition: () -> Boolean) = compose.waitUntil(60_000) { ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS); condition() }
    /**
     * Polls until at least one node matches.
     */
    private fun find(matcher: SemanticsMatcher) = until { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
    private fun shows(text: String) = find(hasText(text))
    /**
     * Polls until no node carries the text, for entries that a filter or a deletion removes.
     */
    private fun gone(text: String) = until { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() }
    private fun click(matcher: SemanticsMatcher) {
        // Requiring enabled and clickable skips plain text with the same words and disabled
        // buttons; the first match found is the one clicked.
        val target = matcher and isEnabled() and hasClickAction()
        find(target)
        // Any failure of the scroll is swallowed, so a node outside a scrollable container is
        // still clicked.
        compose.onAllNodes(target)[0].apply { runCatching { performScrollTo() } }.performClick()
    }
    private fun click(text: String) = click(hasText(text))

    /** The recognizer stand-in "hears" these words in the steady tone the microphone picks up from now on. */
    private fun hear(words: String) {
        // The words are set before the tone starts, so no loud samples arrive before there are
        // words to report for them.
        System.setProperty("lumi.speech.spoken", words)
        loud = true
    }

    /** The child refuses the app's request for the microphone in the system dialog. */
    private fun denyMicrophone() {
        // Filled from inside onActivity, so it is read back after the poll has seen a request.
        var asked: ShadowActivity.PermissionsRequest? = null
        // Polls until the activity has recorded a permission request.
        until { scenario.onActivity { asked = shadowOf(it).lastRequestedPermission }; asked != null }
        // Answers that request with its own code and permissions and a single -1, which is
        // PackageManager.PERMISSION_DENIED.
        scenario.onActivity { it.onRequestPermissionsResult(asked!!.requestCode, asked!!.requestedPermissions, intArrayOf(-1)) }
    }

    /** Signs in with Google at the gate, sets the family up with one child and lets [prepare] add to it. */
    private fun app(prepare: suspend FamilyRepository.(childId: String) -> Unit = {}): LumiViewModel {
        // Each call launches a fresh activity and keeps it for stop() to close.
        scenario = ActivityScenario.launch(MainActivity::class.java)
        lateinit var model: LumiViewModel
        // ViewModelProvider on the activity returns the LumiViewModel held in its ViewModelStore,
        // so the test's dispatches act on the model behind the screen.
        scenario.onActivity { model = ViewModelProvider(it)[LumiViewModel::class.java] }
        click("Продолжить в Google")
        // Setup is dispatched only once the Google sign-in has gone through.
        until { model.uiState.value.cloud.previouslyGoogleAuthenticated }
        // Child Аня and parent PIN 2468 entered twice; the phone-only test later opens the parent
        // section with this PIN.
        model.dispatch(Action.Setup("Аня", "2468", "2468", ""))
        // The setup ends by going home; the PIN is read again only after that, so the test goes on from there.
        until { model.uiState.value.hasPin }
        shows("Привет, Аня!")
        // Runs prepare blocking, with the repository as receiver and the active child's id, so any
        // stories it saves exist before the test clicks on.
        runBlocking { model.family.prepare(model.uiState.value.childId) }
        return model
    }

    @Test fun aDictatedTopicBecomesAStoryOfTheChosenLength() {
        // Granting RECORD_AUDIO before launch lets dictation start without a system dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val model = app()
        click("Создать историю")
        hear("космос")
        click("Сказать тему вслух")
        shows("Слушаю твою идею… космос")
        click("Закончить диктовку")
        until { model.uiState.value.topic == "космос" }
        // The page count starts at 2 here, as the test without a topic shows "Страница 1 из 2";
        // one press raises it to 3, which the page counter and the saved story then show.
        click(hasContentDescription("Увеличить число страниц"))
        // The ancestor matcher picks the button inside the creation panel, since the home screen
        // carries a button with the same text.
        click(hasText("Создать историю") and hasAnyAncestor(hasContentDescription("Создание истории")))
        shows("Страница 1 из 3")
        // The story is saved with the dictated topic and the 3 requested pages.
        until { model.uiState.value.family.stories.any { it.topic == "космос" && it.requestedPages == 3 } }
    }

    /**
     * No microphone is granted and no topic is given, so each chosen world supplies the story's
     * topic.
     */
    @Test fun withNoTopicTheStoryTakesTheChosenWorldsReadingBrief() {
        val model = app()
        click("Создать историю")
        // Each world is paired with the topic the generated story is expected to be saved under.
        for ((world, topic) in listOf("Море" to "Ракушка на берегу", "Космос" to "Полёт к Луне")) {
            click(hasText("Мир:", substring = true))
            click(world)
            click(hasText("Создать историю") and hasAnyAncestor(hasContentDescription("Создание истории")))
            shows("Страница 1 из 2")
            until { model.uiState.value.family.stories.any { it.topic == topic } }
            // Leaves the reader before the next world is picked.
            click(hasContentDescription("Назад"))
        }
    }

    @Test fun booksAreFoundAndDownloadedAndOwnStoriesSelectedAndDeleted() {
        app {
            // Two own stories, created at 1 and 2, are saved before the screen is used, for the
            // selection and deletion below.
            saveStory(it, Story("s1", "Ракета", "Ракета летит к звёздам.", 1, 1L)).getOrThrow()
            saveStory(it, Story("s2", "Кот", "Кот спит на окне.", 1, 2L)).getOrThrow()
        }
        click("Мои истории чтения")
        shows("Здесь появятся книги из каталога. Нажми «Обновить».")
        click("Обновить")
        shows("Лиса и мудрая сова")
        // Every chosen filter applies: the age and the search together.
        click("Любой возраст")
        click("8 лет")
        // The first text field on screen is taken as the search box.
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("ёж")
        gone("Лиса и мудрая сова")
        // The one book left after both filters is downloaded and opened.
        click("Скачать и читать")
        shows("Об авторе и правах")
        shows("ёжик")
        click(hasContentDescription("Назад"))
        // Back on the catalogue, the downloaded book now offers "Читать".
        shows("Читать")
        // Resetting brings the fox book back; "Только скачанные" then leaves only the downloaded
        // hedgehog book.
        click("Сбросить фильтры")
        shows("Лиса и мудрая сова")
        click("Только скачанные")
        gone("Лиса и мудрая сова")
        shows("Ёжик и яблоко")
        click("Истории")
        click("Выбрать")
        click(hasContentDescription("Выбрать историю: Ракета"))
        click(hasContentDescription("Выбрать историю: Кот"))
        click("Удалить")
        // The confirmation counts both selected stories.
        shows("Удалить 2 истории везде?")
        // Restricting the match to a dialog clicks the confirming button, not the "Удалить" behind
        // it.
        click(hasText("Удалить") and hasAnyAncestor(isDialog()))
        // With both stories deleted, the empty-list text shows.
        shows("Здесь появятся твои истории")
    }

    @Test fun aStoryIsReadAloudWithWordsExplainedAndItsReadingRewarded() {
        // Two paragraphs split by a blank line; with requestedPages = 2 the reader shows two
        // pages.
        val text = "Храбрый ёжик жил в лесу. Его мама пекла пироги. Ёжик любил гулять у реки.\n\n" +
            "Однажды ёжик нашёл гриб. Он принёс гриб домой. Мама была рада."
        val model = app { saveStory(it, Story("s1", "Ёжик", text, 1, 1L, requestedPages = 2)).getOrThrow() }
        click("Продолжить историю")
        // The reading page asks for the microphone; without it reading waits on pause.
        denyMicrophone()
        shows("Для чтения вслух разреши доступ к микрофону")
        shows("Чтение на паузе")
        // Tapping a word while reading is paused opens its explanation.
        click("Храбрый")
        shows("«храбрый» — не боится опасности. Похожее слово: «смелый».")
        click("Объясни ещё проще")
        shows("«храбрый» — не боится опасности.")
        // Marking the word as learned turns its button into "Снова учить".
        click("Запомнил")
        shows("Снова учить")
        click("Закрыть")
        shows("Нажми на незнакомое слово во время чтения. Его объяснение появится здесь.")
        click(hasContentDescription("Настройки чтения"))
        click("По слогам")
        click("Ударения")
        shows("ма\u0301-ма")
        click(hasContentDescription("Следующая страница"))
        shows("Страница 2 из 2")
        // "К месту чтения" jumps back to the page being read.
        click("К месту чтения")
        shows("Страница 1 из 2")
        // Allowed later in the system settings, the microphone follows the reading once it goes on.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        click("Продолжить чтение")
        shows("Слушаю. Читай в своём темпе")
        // The voice started on pause can be stopped; reading then goes on.
        click("Пауза")
        click("Послушать")
        // Stopping the voice returns to listening.
        click("Остановить озвучивание")
        shows("Слушаю. Читай в своём темпе")
        // Hearing the whole text of both pages finishes the story.
        hear(text)
        shows("История прочитана")
        // The reward is polled for, since it may land after the finished screen appears.
        until { model.uiState.value.family.wallet.balance > 0 }
        // The two explanations are the reading's hints: not a clean reading.
        assertEquals(2, model.uiState.value.reading.helpCount)
        // Both pages count as completed, but with hints used readingSuccesses stays at 0.
        assertEquals(2 to 0, model.uiState.value.family.child!!.skills.let { it.completedPages to it.readingSuccesses })
    }

    @Test fun anUnfinishedStoryIsNotCompletedAndListeningGoesOn() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // One short page, so "Завершить чтение" is pressed before any of the text has been heard.
        val model = app { saveStory(it, Story("s1", "Ёжик", "Храбрый ёжик жил в лесу. Его мама пекла пироги.", 1, 1L, requestedPages = 1)).getOrThrow() }
        click("Продолжить историю")
        shows("Слушаю. Читай в своём темпе")
        click("Завершить чтение")
        shows("Сначала дочитайте историю целиком")
        click("Понятно")
        shows("Слушаю. Читай в своём темпе")
        // The refused finish leaves the only story uncompleted.
        assertFalse(model.uiState.value.family.stories.single().completed)
    }

    @Test fun onThePhoneAloneAWordIsNotExplainedByTheServer() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        app { saveStory(it, Story("s1", "Ёжик", "Храбрый ёжик жил в лесу.", 1, 1L, requestedPages = 1)).getOrThrow() }
        click(hasContentDescription("Родительский раздел"))
        // The parent PIN set up in app() opens the parent section.
        compose.onNode(hasSetTextAction()).performTextInput("2468")
        click("Открыть")
        // "На телефоне" is chosen before the parent section is closed.
        click("На телефоне")
        click("Закрыть родительский раздел")
        click("Продолжить историю")
        click("Храбрый")
        // With no model downloaded, tapping a word asks for one instead of an explanation.
        shows("Сначала скачайте и выберите модель в родительском разделе «Модели»")
    }
}
