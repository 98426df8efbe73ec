/*
 * Drives the whole app under Robolectric through its Compose screens, the way a parent and a child
 * would use the family and parent sections, with a local FamilyServer and a ModelDownloadServer
 * behind it. Each test goes through `app`. It launches MainActivity, sometimes after an earlier
 * launch that seeds data through the view model, then taps the Google sign-in button and runs the
 * test body. The helpers find nodes by their visible Russian text and wait up to 20 seconds for
 * text or for view-model state. `cloud` must run before any launch, because it points the app at
 * both servers through system properties and gives this test its own WorkManager; `stop` closes
 * the servers and clears those properties.
 */
package ru.drabevan.app

import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import ru.drabevan.ai.BundledSpeechModel
import ru.drabevan.ai.ModelDownloadServer
import ru.drabevan.ai.ModelTransferHttp
import ru.drabevan.ai.TextGenerationMode
import ru.drabevan.ai.TextModelDownloadStatus
import ru.drabevan.data.AndroidKeyStoreStandIn
import ru.drabevan.model.MathProof
import ru.drabevan.model.Operation
import ru.drabevan.model.SavedWord
import ru.drabevan.stub.FamilyServer

/** The family and parent screens as a parent and a child use them, in the running app, against the family server stand-in. */
@RunWith(RobolectricTestRunner::class)
class FamilyScreensTest {
    /**
     * An empty rule starts no activity of its own: each test launches MainActivity through
     * ActivityScenario, and the rule works on whatever Compose content that activity shows.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val server = FamilyServer()
    private val models = ModelDownloadServer()
    /**
     * Reassigned by every `launch`. When `app` starts the app twice, the test body sees the view
     * model of the second start.
     */
    private lateinit var model: LumiViewModel
    private lateinit var scenario: ActivityScenario<MainActivity>

    /**
     * The properties are set before the first launch, so the app starts already pointed at the two
     * servers. The credential service is reported as unavailable on this device.
     */
    @Before fun cloud() {
        server.start()
        System.setProperty("lumi.cloud.url", server.url)
        System.setProperty(ModelTransferHttp.ORIGIN, models.origin)
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
        AndroidKeyStoreStandIn.install()
        // WorkManager keeps its instance in a static field; each test's application gets its own.
        WorkManagerImpl.setDelegate(WorkManagerImpl(ApplicationProvider.getApplicationContext(), Configuration.Builder().build()))
    }

    /**
     * Clearing the properties keeps a later test from reaching servers this test has already
     * closed.
     */
    @After fun stop() { server.close(); models.close(); System.clearProperty("lumi.cloud.url"); System.clearProperty(ModelTransferHttp.ORIGIN) }

    /**
     * Waits until at least one node with exactly this text exists; `gone` waits until none does.
     * Unlike `until`, neither calls waitForIdle on each poll.
     */
    private fun shows(text: String) = compose.waitUntil(20_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    private fun gone(text: String) = compose.waitUntil(20_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }
    // The model's work resumes on the main looper, which runs only while the test waits for idle.
    private fun until(condition: () -> Boolean) = compose.waitUntil(20_000) { compose.waitForIdle(); condition() }
    /**
     * Waits for an enabled node, so a button that stays disabled while work runs is not tapped too
     * early. Pass `scroll = false` for nodes such as dialog buttons or tabs, where performScrollTo
     * has no scrollable container to use.
     */
    private fun click(text: String, scroll: Boolean = true) {
        until { compose.onAllNodes(hasText(text) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        // onNode needs exactly one match, so two enabled nodes with the same text would fail here.
        compose.onNode(hasText(text) and isEnabled()).let { if (scroll) it.performScrollTo() else it }.performClick()
    }
    /**
     * Clearing first makes the field hold only `value`. Without it, retyping a field after an
     * error (as with the repeated PIN) would append to the old input.
     */
    private fun type(label: String, value: String) {
        shows(label)
        compose.onNodeWithText(label).performTextClearance()
        compose.onNodeWithText(label).performTextInput(value)
    }

    /**
     * ViewModelProvider on the activity returns the LumiViewModel that MainActivity itself uses,
     * so the test reads and dispatches on the same state the screens show.
     */
    private fun launch() = ActivityScenario.launch(MainActivity::class.java).also { scenario = it; it.onActivity { activity -> model = ViewModelProvider(activity)[LumiViewModel::class.java] } }

    /** Starts the app and signs in; [before] runs in an earlier start of the app on this phone. */
    private fun app(before: (suspend LumiViewModel.() -> Unit)? = null, test: () -> Unit) {
        // The first start runs `before` on its view model without signing in, then closes. The
        // second start finds whatever that left on the phone, such as a locally kept child or PIN.
        if (before != null) launch().use { runBlocking { model.before() } }
        launch().use {
            click("Продолжить в Google")
            test()
        }
    }

    /**
     * Sets up the first child, Аня, with parent PIN 1234 and waits for the greeting. openParent's
     * default PIN relies on this value.
     */
    private fun firstChild() {
        type("Имя ребёнка", "Аня")
        type("PIN родителя", "1234")
        type("Повторите PIN", "1234")
        click("Начать")
        shows("Привет, Аня!")
    }

    /**
     * The parent section is opened by the icon's content description. It counts as open once its
     * title is shown.
     */
    private fun openParent(pin: String = "1234") {
        compose.onNodeWithContentDescription("Родительский раздел").performClick()
        type("PIN родителя", pin)
        click("Открыть")
        shows("Для родителей")
    }

    /** The phone's network as WorkManager sees it: a model download waits for it. */
    private fun online(): Boolean {
        // Robolectric's connectivity shadow keeps the callbacks that were registered, including
        // WorkManager's network constraint tracker.
        val connectivity = ApplicationProvider.getApplicationContext<Context>().getSystemService(ConnectivityManager::class.java)!!
        val wifi = NetworkCapabilities.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED).build()
        // Pushes a validated Wi-Fi network with internet to every registered callback, so work
        // that waits for a network may start.
        shadowOf(connectivity).networkCallbacks.forEach { it.onCapabilitiesChanged(connectivity.activeNetwork!!, wifi) }
        // Always returns true so the call can sit inside an `until` condition and be repeated on
        // each poll, which also reaches callbacks registered after the first call.
        return true
    }
    /**
     * The download entry for the model that the model server offers, or null before any download
     * of it has started.
     */
    private fun download() = model.uiState.value.textModels.downloads[models.spec.id]

    /** Answers the biometric prompt the app shows as the device would after a matching fingerprint. */
    private fun passBiometric() {
        until { ShadowBiometricPrompt.getCurrentPrompt() != null }
        // The shadow keeps the current session in a private static field. The session holds the
        // callback the app passed to BiometricPrompt.
        val session = ReflectionHelpers.getStaticField<Any>(ShadowBiometricPrompt::class.java, "currentAuthenticateSession")
        // AuthenticationResult has no public constructor, so reflection builds one around the
        // cipher the view model is waiting on (pendingBiometric). The app then gets back its own
        // cipher as if the sensor had unlocked it.
        val result = ReflectionHelpers.callConstructor(BiometricPrompt.AuthenticationResult::class.java,
            ClassParameter.from(BiometricPrompt.CryptoObject::class.java, BiometricPrompt.CryptoObject(model.pendingBiometric!!.cipher)),
            ClassParameter.from(Int::class.javaPrimitiveType, 0))
        // Reset before the callback runs, so a later wait for a prompt sees only a new one.
        ShadowBiometricPrompt.reset()
        // The callback is delivered on the UI thread.
        compose.runOnUiThread { ReflectionHelpers.getField<BiometricPrompt.AuthenticationCallback>(session, "callback").onAuthenticationSucceeded(result) }
    }

    /**
     * A mismatched repeat shows an error. Correcting only the repeat field, with the name and
     * first PIN left as typed, then completes setup.
     */
    @Test fun theFirstChildComesWithTheParentPin() = app {
        type("Имя ребёнка", "Аня")
        type("PIN родителя", "1234")
        type("Повторите PIN", "4321")
        click("Начать")
        shows("PIN не совпадает")
        type("Повторите PIN", "1234")
        click("Начать")
        shows("Привет, Аня!")
        assertEquals(true, model.uiState.value.hasPin)
    }

    /**
     * Before sign-in, the phone holds a child with no PIN. After sign-in the app asks for a PIN
     * first, then offers to move the phone's profiles into the account, which then counts one
     * remote child.
     */
    @Test fun aFamilyKeptOnThePhoneGetsAPinAndMovesIntoTheAccount() = app({ family.addChild("Аня", 8, "").getOrThrow() }) {
        type("PIN родителя", "1234")
        type("Повторите PIN", "1234")
        click("Сохранить PIN")
        click("Перенести профили с телефона")
        shows("Привет, Аня!")
        until { model.uiState.value.cloud.remoteChildrenCount == 1 }
    }

    /**
     * The phone already has a PIN and a child, so after sign-in the app asks for that PIN. The
     * parent can then switch to the account's family, which has no child yet and shows child
     * setup.
     */
    @Test fun theParentUnlocksThePhoneFamilyAndMayOpenTheAccountFamilyInstead() = app({ family.setPin("1234").getOrThrow(); family.addChild("Аня", 8, "").getOrThrow() }) {
        type("PIN родителя", "1234")
        click("Продолжить")
        click("Открыть семью из аккаунта")
        shows("Имя ребёнка")
    }

    /**
     * The lock is checked at the end: once it is on, even the right PIN leaves the parent section
     * closed.
     */
    @Test fun thePinOpensTheParentSectionAndFiveWrongOnesLockIt() = app {
        firstChild()
        openParent()
        click("Закрыть родительский раздел")
        shows("Привет, Аня!")
        compose.onNodeWithContentDescription("Родительский раздел").performClick()
        repeat(5) { attempt ->
            type("PIN родителя", "0000")
            click("Открыть")
            // `attempt` runs 0 to 4: attempts 0 to 3 show the wrong-PIN message, and the fifth
            // (attempt 4) shows the 30-second lock.
            shows(if (attempt < 4) "Неверный PIN" else "Слишком много попыток. Попробуйте через 30 с")
            click("Понятно", scroll = false)
        }
        type("PIN родителя", "1234")
        click("Открыть")
        // Matched by substring, since the lock message after the correct PIN need not be the same
        // text as the one shown on the fifth attempt.
        until { compose.onAllNodes(hasText("Слишком много попыток", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        assertFalse(model.uiState.value.parent)
    }

    @Test fun biometricsEnrolledWithThePinOpenTheParentSection() = app {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // A secure lock screen and an available strong biometric are set up first, so the app
        // offers biometrics in the parent section.
        shadowOf(context.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        Shadow.extract<ShadowBiometricManager>(context.getSystemService(BiometricManager::class.java)).apply { setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG); setCanAuthenticate(true) }
        firstChild()
        openParent()
        click("Включить биометрию")
        type("PIN родителя", "1234")
        // Turning biometrics on asks for the PIN again and then a successful prompt.
        click("Подтвердить PIN и включить", scroll = false)
        passBiometric()
        shows("Выключить биометрию")
        click("Закрыть родительский раздел")
        compose.onNodeWithContentDescription("Родительский раздел").performClick()
        click("Войти по биометрии")
        until { ShadowBiometricPrompt.getCurrentPrompt() != null }
        // A cancelled prompt must leave the section closed and the biometric button usable, which
        // the next click checks.
        compose.runOnUiThread { ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Отмена") }
        click("Войти по биометрии")
        passBiometric()
        shows("Для родителей")
    }

    /**
     * The parent gives 50 coins and adds a reward priced at 30, then renames it. The child's
     * request takes the price at once, so the balance drops from 50,00 to 20,00 while the request
     * waits. Giving the reward removes it from the parent's list, and its one request is then
     * marked fulfilled.
     */
    @Test fun aRewardTheParentAddsIsRequestedByTheChildAndGiven() = app {
        firstChild()
        openParent()
        type("Сколько монет", "50")
        click("Добавить")
        shows("Монеты: 50,00")
        type("Название награды", "Кино")
        type("Цена в монетах", "30")
        click("Добавить награду")
        type("Название", "Кино с попкорном")
        click("Сохранить награду")
        click("Закрыть родительский раздел")
        click("Призы", scroll = false)
        click("Попросить")
        shows("Ждёт родителя")
        shows("Монеты: 20,00")
        openParent()
        click("Выдать")
        gone("Просьба: Кино с попкорном · 30,00")
        assertEquals("fulfilled", model.uiState.value.family.requests.single().status)
    }

    @Test fun theParentChangesSettingsMascotPinAndSkills() = app {
        firstChild()
        // An award is written directly through the family data so the child has completed math
        // work, which the skills reset must bring back to zero.
        runBlocking { model.family.award(model.uiState.value.childId, "m1", 2, "math", 0, 0, 0, 1f, MathProof(Operation.ADD, 1, 1, "2"), false, null).getOrThrow() }
        openParent()
        click("Звуки")
        // Turning sounds off is checked in state, not on screen.
        until { !model.uiState.value.settings.sound }
        type("Страниц в день", "3")
        type("Темы через запятую", "Динозавры")
        click("Сохранить настройки")
        until { model.uiState.value.settings.missions.pages == 3 && model.uiState.value.settings.allowedTopics == "Динозавры" }
        click("Сбросить навыки: Аня")
        until { model.uiState.value.family.child!!.skills.completedMath == 0 }
        type("Имя кролика", "Пуша")
        click("Сохранить имя")
        type("Новый PIN", "5678")
        click("Сменить PIN")
        click("Закрыть родительский раздел")
        shows("Пуша ждёт тебя")
        // The parent section now opens only with the new PIN.
        openParent("5678")
    }

    @Test fun theFamilyCopyIsWrittenWhereTheParentChooses() = app {
        firstChild()
        openParent()
        // Registered below as the content resolver's output stream for `uri`, so whatever the app
        // writes to the chosen document lands in this buffer.
        val file = ByteArrayOutputStream()
        val uri = Uri.parse("content://documents/lumi-family.json")
        lateinit var activity: MainActivity
        scenario.onActivity { activity = it }
        shadowOf(activity.contentResolver).registerOutputStream(uri, file)
        click("Сохранить копию семьи")
        until { shadowOf(activity).peekNextStartedActivityForResult() != null }
        // Answers the document picker the app started, returning RESULT_OK with `uri` as the
        // chosen location.
        compose.runOnUiThread { shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri)) }
        // The copy counts as written once the child's name appears in the written bytes.
        until { "Аня" in file.toString() }
    }

    @Test fun childrenAreAddedChosenAndDeleted() = app {
        firstChild()
        openParent()
        click("Дети")
        type("Имя", "Боря")
        click("Добавить ребёнка")
        click("Выбрать Аня")
        // Deletion waits until Аня is the chosen child and no changes are waiting to sync.
        until { model.uiState.value.family.child?.name == "Аня" && model.uiState.value.cloud.pendingCount == 0 }
        click("Удалить профиль Боря")
        gone("Боря")
    }

    @Test fun aChildPhoneIsPairedListedAndRevokedAndThisPhoneCanClaimACode() = app {
        firstChild()
        openParent()
        click("Телефон ребёнка")
        click("Создать код")
        until { model.uiState.value.pairingLink != null }
        val first = model.uiState.value.pairingLink!!.code
        shows(first)
        // The child's phone claims the code at the server.
        val claim = URL("${server.url}v1/pairings/claim").openConnection() as HttpURLConnection
        claim.requestMethod = "POST"
        claim.doOutput = true
        claim.outputStream.use { it.write("""{"code":"$first","deviceName":"Телефон Ани"}""".toByteArray()) }
        assertEquals(200, claim.responseCode)
        compose.onNodeWithContentDescription("Назад").performClick()
        click("Семейный аккаунт")
        click("Обновить список устройств")
        click("Отключить Телефон Ани")
        // Revoking removes the device's button. The sync that follows must finish with nothing
        // pending before a new code is made.
        gone("Отключить Телефон Ани")
        click("Синхронизировать")
        until { model.uiState.value.cloud.pendingCount == 0 }
        compose.onNodeWithContentDescription("Назад").performClick()
        click("Телефон ребёнка")
        click("Создать код")
        // The second code must differ from the revoked one.
        until { model.uiState.value.pairingLink?.code.let { it != null && it != first } }
        // This phone claims the new code itself and so takes the child role.
        type("Одноразовый код", model.uiState.value.pairingLink!!.code)
        click("Подключить телефон")
        until { model.uiState.value.cloud.role == "child" }
        // This phone is now the child's: the parent section is closed.
        gone("Создать код")
    }

    @Test fun theAccountSyncsInvitesActivatesNewLessonsAndDisconnects() = app {
        firstChild()
        openParent()
        click("Семейный аккаунт")
        click("Синхронизировать")
        // Waits until the sync has finished: nothing pending and a recorded sync time.
        until { model.uiState.value.cloud.pendingCount == 0 && model.uiState.value.cloud.lastSyncedAt > 0 }
        click("Пригласить родителя")
        until { model.uiState.value.invitationLink != null }
        // The parent accepts the invitation this same account just made; the check is only that no
        // error is left once the account is no longer busy.
        type("Полученный код приглашения", model.uiState.value.invitationLink!!.code)
        click("Принять приглашение")
        until { !model.uiState.value.cloudBusy }
        assertEquals("", model.uiState.value.error)
        click("Новые занятия для семьи")
        click("Включить для семьи", scroll = false)
        // Turning new lessons on for the family makes them required in the learning settings.
        until { model.uiState.value.settings.learningV2?.learningV2Required == true }
        click("Отключить аккаунт на этом телефоне")
        shows("Продолжить в Google")
        // Signed in again, the account page hides the parent's controls and the parent section asks for the PIN.
        click("Продолжить в Google")
        shows("Семья подключена")
        gone("Пригласить родителя")
        compose.onNodeWithContentDescription("Родительский раздел").performClick()
        shows("PIN родителя")
    }

    @Test fun savedWordsAreMarkedAsLearned() = app {
        firstChild()
        // The word is saved directly through the family data, so the child's word list has one
        // entry to mark.
        runBlocking { model.family.saveWord(model.uiState.value.childId, SavedWord("ёж", "колючий зверёк", "Ёж спал.")).getOrThrow() }
        click("Мои занятия")
        click("Мои слова")
        click("Я запомнил «ёж»")
        shows("Повторить «ёж» ещё")
    }

    @Test fun aPhoneModelFromTheCatalogIsDownloadedPausedResumedAndChosen() = app {
        val snackbar = "Прогресс загрузки доступен в разделе «Модели»"
        firstChild()
        openParent()
        click("Обновить список моделей")
        // Waits until the catalog has been requested from the model server and loaded without an
        // error.
        until { models.requests.any { it.startsWith("/v1/local-models") } && model.uiState.value.textModels.catalogError.isEmpty() }
        // Throttling the server keeps the download running long enough to pause it partway.
        models.bytesPerSecond = 8_192
        click("Скачать · 262 КБ")
        shows(snackbar)
        // The snackbar lies over the card's buttons until it goes.
        until { online() && compose.onAllNodesWithText(snackbar).fetchSemanticsNodes().isEmpty() && download()?.status == TextModelDownloadStatus.DOWNLOADING && download()!!.downloadedBytes > 0 }
        click("Приостановить загрузку")
        shows("Загрузка приостановлена")
        // Paused partway: some bytes were received, but fewer than the whole file.
        assertTrue(download()!!.downloadedBytes in 1 until models.spec.bytes)
        models.bytesPerSecond = 0
        click("Продолжить загрузку")
        until { online() && download()?.status == TextModelDownloadStatus.INSTALLED && compose.onAllNodesWithText(snackbar).fetchSemanticsNodes().isEmpty() }
        click("Выбрать для телефона")
        shows("Выбрана для телефона")
        shows("Модель на телефоне готова.")
        // Resuming sent a request for the model file that the server recorded with a bytes= range,
        // so the download continued from where it stopped.
        assertTrue(models.requests.any { it.startsWith("/models/${models.spec.fileName} bytes=") })
    }

    @Test fun theParentChoosesWhereTextIsMadeAndImportsAGgufFile() = app {
        firstChild()
        openParent()
        click("На телефоне")
        // Generation moves to the phone before a local model file is imported.
        until { model.uiState.value.textModels.generationMode == TextGenerationMode.LOCAL }
        val picked = File(ApplicationProvider.getApplicationContext<Context>().cacheDir, "picked.gguf")
        // The file starts with the bytes shown and is then extended to 50_000_008 bytes with
        // setLength.
        RandomAccessFile(picked, "rw").use { it.write("GGUF".toByteArray() + byteArrayOf(3, 0, 0, 0)); it.setLength(50_000_008) }
        click("Выбрать свой файл GGUF")
        lateinit var activity: MainActivity
        scenario.onActivity { activity = it }
        until { shadowOf(activity).peekNextStartedActivityForResult() != null }
        // Answers the file picker with the file's URI. The app counts a model as available once it
        // accepts the file.
        compose.runOnUiThread { shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked))) }
        until { model.uiState.value.modelAvailable }
    }

    @Test fun theBuiltInSpeechModelIsShownAndTheModelAnswersItsActions() = app {
        firstChild()
        openParent()
        // The label depends on speechModelsReady, so it is read only after model preparation is
        // done.
        until { !model.uiState.value.preparingModels }
        shows(if (model.uiState.value.speechModelsReady) "Распознавание готово" else "Распознавание пока не готово")
        // Both actions are sent straight to the view model. Downloading the bundled model only
        // reports that it is built in, and the selection remains.
        model.dispatch(Action.SelectSpeechModel(BundledSpeechModel.ID))
        model.dispatch(Action.DownloadSpeechModel(BundledSpeechModel.ID))
        shows("Распознавание уже встроено в приложение")
        assertEquals(BundledSpeechModel.ID, model.uiState.value.speechModels.selectedModelId)
    }
}
