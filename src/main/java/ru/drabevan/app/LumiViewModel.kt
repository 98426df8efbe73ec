/*
 * Holds all screen state in one MutableStateFlow, exposed read-only as uiState, and sends one-shot
 * Effects such as navigation, messages, sounds and file or credential requests through an
 * unlimited channel. dispatch maps each Action either to a direct state update or to a coroutine
 * started through launchWork, cloudWork or generate. The init block starts long-lived collectors
 * for cloud state, settings, the model stores and the active child, and prepares speech models and
 * a warm voice. Separate LearningSessionGuard instances issue tokens for the child selection, for
 * task generation and for speech, and work checks its token before publishing. Writes to learning
 * tasks run one at a time under a Mutex, and prepared tasks are kept in a cache keyed by
 * ReadyLearningKey.
 */
package ru.drabevan.app

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.UUID
import javax.inject.Inject
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import ru.drabevan.ai.LocalTextEngine
import ru.drabevan.ai.ModelFiles
import ru.drabevan.ai.OfflineSpeech
import ru.drabevan.ai.OfflineVoice
import ru.drabevan.ai.SpeechResult
import ru.drabevan.ai.TextGenerationMode
import ru.drabevan.data.FamilyRepository
import ru.drabevan.data.FamilySnapshot
import ru.drabevan.data.ParentBiometricKind
import ru.drabevan.data.ParentBiometricOperation
import ru.drabevan.model.*

/** Whether learning tasks come from the server generator (the same route stories take). */
internal fun LumiUiState.onlineLearning(): Boolean = canGenerate

/**
 * The one model behind every screen: it joins the repository, the model files and the speech and
 * text engines, turns each Action into work and publishes the result as [uiState].
 */
@OptIn(ExperimentalCoroutinesApi::class)
@HiltViewModel
class LumiViewModel @Inject constructor(
    internal val family: FamilyRepository,
    internal val models: ModelFiles,
    internal val text: LocalTextEngine,
    @ApplicationContext internal val context: Context,
) : ViewModel() {
    /** What a prepared learning task was made for; a different key means a different task. */
    data class ReadyLearningKey(
        val scope: String, val childId: String, val kind: String, val level: Int,
        val operation: Operation? = null, val mode: MathMode? = null, val themeId: String? = null, val shopId: String? = null,
    )

    /**
     * Every change goes through update, which retries on contention, so coroutines that write at
     * the same moment do not overwrite each other's copies.
     */
    internal val state = MutableStateFlow(LumiUiState())
    val uiState: StateFlow<LumiUiState> = state.asStateFlow()
    /**
     * With UNLIMITED capacity, trySend from dispatch does not fail for lack of room, and effects
     * sent while no screen collects wait in the channel.
     */
    internal val effectChannel = Channel<Effect>(Channel.UNLIMITED)
    /**
     * receiveAsFlow hands each Effect to only one collector, so a navigation or sound is consumed
     * once.
     */
    internal val effects: Flow<Effect> = effectChannel.receiveAsFlow()
    /**
     * ignoreUnknownKeys lets decoding accept JSON that carries fields the target class does not
     * declare.
     */
    internal val json = Json { ignoreUnknownKeys = true }

    internal val selectionGuard = LearningSessionGuard()
    /**
     * Replaced by resetSelection. Starting math, a game or vocabulary work returns early while
     * this is null.
     */
    internal var selectionToken: LearningSessionToken? = null
    internal var requestedChild: String? = null
    internal var restoredSelection: Pair<String, String>? = null
    /**
     * Notebook, game, hint and completion writes take this lock, so they reach the repository one
     * at a time.
     */
    internal val learningWrites = Mutex()
    internal val readingWrites = Mutex()
    /**
     * Foreground minutes counted by the timer in foreground. background does not reset them, so
     * the total spans every foreground period of this ViewModel.
     */
    internal var sessionElapsed = 0
    internal var sessionReminderShown = false

    /**
     * generate ignores new requests while this is true, and cancelGeneration clears it.
     */
    internal var creatingTask = false
    internal var inference: Job? = null
    private val generationGuard = LearningSessionGuard()
    /**
     * Cleared on a world change and on every selection reset, because keys hold the scope, child,
     * level and theme.
     */
    private val readyTasks = ReadyTaskCache<ReadyLearningKey, LearningTaskRecord>()

    internal var readingRetryJob: Job? = null
    /**
     * Closed by every stop of a speech session and again in onCleared.
     */
    private val speech = OfflineSpeech()
    /**
     * Set only when model preparation yields a voice path. Speak does nothing while this is null.
     */
    private var voice: OfflineVoice? = null
    private val speechGuard = LearningSessionGuard()
    private var speechToken: LearningSessionToken? = null
    private var speechForTopic = false
    /**
     * Built for each reading session from the story text and saved position. onSpeech turns
     * recognized words into a confirmed index through it.
     */
    private var tracker: ReadingSessionTracker? = null
    /**
     * True only while the reading route reports that it shows the current child's current story.
     * resumeReadingIfReady requires it.
     */
    private var readingRouteActive = false
    /**
     * Kept so SimplerDefinition can ask again about the same occurrence of the word.
     */
    private var lastWordIndex: Int? = null

    internal var isForeground = false
    /**
     * Incremented by every begin and every cancel. Each begin hands its own value to its task, so
     * a later begin or cancel leaves that task holding an older number.
     */
    internal var parentBiometricEpoch = 0L
    /**
     * Authenticated and cancelled callbacks act only when they carry this very object, compared by
     * identity.
     */
    internal var pendingBiometric: ParentBiometricOperation? = null

    internal var bookCatalogJob: Job? = null
    private var bookDownloadJob: Job? = null
    private var mathObserver: Job? = null
    private var gameObserver: Job? = null
    private var periodsJob: Job? = null
    private var vocabularyJob: Job? = null
    /**
     * Remembers the mode of the last load, so RetryVocabulary repeats the same kind of question.
     */
    private var vocabularyAssessment = true
    /**
     * Question id mapped to the chosen option id. Answers are collected locally during an
     * assessment and sent together after the last question.
     */
    private var assessmentAnswers = mapOf<String, String>()
    private var breakTimer: Job? = null
    /**
     * Export text held between ExportFamily and the WriteExport that follows the file picker.
     * WriteExport always takes and clears it, whether or not a URI came back.
     */
    private var pendingExport: String? = null
    private val restore = SelectionRestore(this, viewModelScope)
    /**
     * Maps each game screen to the task kind sent to the generator. NewGame for a screen outside
     * this map does nothing.
     */
    private val gameKinds = mapOf(
        Screen.CLOCK to "clock", Screen.SHOP to "shop", Screen.PATTERN to "pattern", Screen.MEMORY to "memory",
        Screen.CONTEXT to "word_context", Screen.SEQUENCE to "story_order", Screen.ROBOT to "route",
    )

    init {
        viewModelScope.launch { family.cloudState.collect(CloudStateCollector(this@LumiViewModel)) }
        viewModelScope.launch {
            // catch sends a failure of the settings flow to the handler instead of letting it end
            // this coroutine with an exception.
            family.settings.catch { SettingsReadFailureHandler(this@LumiViewModel).handle(this, it) }
                .collect(AppSettingsCollector(this@LumiViewModel))
        }
        viewModelScope.launch { models.speechModels.collect(SpeechModelStoreCollector(this@LumiViewModel)) }
        viewModelScope.launch { models.textModels.collect(TextModelStoreCollector(this@LumiViewModel)) }
        viewModelScope.launch {
            // combine emits again when either the active child or the effective scope changes.
            // distinctUntilChanged keeps cloud updates that leave the scope unchanged from
            // reopening the family. transformLatest cancels the open in progress when a newer pair
            // arrives.
            combine(family.activeChild, EffectiveScopeFlow(family.cloudState, this@LumiViewModel).distinctUntilChanged(), PairSwapper()::invoke)
                .transformLatest<Pair<String, String>, Pair<String, FamilySnapshot?>> { FamilyFlatMapLatest(this@LumiViewModel).invoke(this, it) }
                .catch { FamilyOpenFailureHandler(this@LumiViewModel).handle(this, it) }
                .collect { (scope, snapshot) ->
                    // A restore that went stale ends with CancellationException; only a real
                    // cancellation of this collector may stop the pipeline.
                    try { if (snapshot != null) restore(scope to snapshot) } catch (stale: CancellationException) { currentCoroutineContext().ensureActive() }
                    // Runs for every emission, including a null snapshot or a stale restore, so
                    // the parent flag is checked again each time.
                    followParentLock()
                }
        }
        viewModelScope.launch {
            // Any failure other than cancellation counts as having no models: paths becomes null,
            // speechModelsReady turns false and no voice is warmed. Cancellation is rethrown, so
            // clearing the ViewModel still ends this coroutine.
            val paths = try { models.prepare() } catch (cancelled: CancellationException) { throw cancelled } catch (_: Exception) { null }
            state.update { it.copy(preparingModels = false, speechModelsReady = paths != null) }
            // Reading that was waiting only for the speech models can start now.
            resumeReadingIfReady()
            ReadingStressLexicon.prepare(context)
            // The second element of the pair is the voice model path. Without paths, the coroutine
            // ends here.
            val warm = paths?.let { (_, voicePath) -> OfflineVoice(voicePath) } ?: return@launch
            voice = warm
            runWork { awaitVoiceUntilCancelled { prepareWarmVoice(warm) } }
        }
        // The PIN flag and the cloud configuration load at creation rather than waiting for a
        // screen to ask.
        launchWork { refreshHasPin() }
        dispatch(Action.RefreshCloud)
    }

    /**
     * Called when the app comes to the front. It syncs the family, rechecks biometrics, resumes
     * reading if possible and restarts the break timer.
     */
    fun foreground() {
        isForeground = true
        launchWork { FamilySyncTask(this).invoke() }
        refreshParentBiometric()
        resumeReadingIfReady()
        // The old timer is cancelled first, so two timers never count at once.
        breakTimer?.cancel()
        breakTimer = viewModelScope.launch {
            // Each minute adds one to sessionElapsed and rechecks the parent lock. With
            // dailyMinutes 20, breakSuggested turns on at the 20th tick. After BreakDismiss it
            // never returns while this ViewModel lives, because sessionReminderShown is never
            // reset.
            while (true) {
                delay(60_000)
                sessionElapsed++
                followParentLock()
                if (!sessionReminderShown && sessionElapsed >= state.value.settings.dailyMinutes) state.update { it.copy(breakSuggested = true) }
            }
        }
    }

    /**
     * Leaving the app locks parent mode in both the repository and state, stops audio and any
     * biometric prompt in progress, and stops the minute count.
     */
    fun background() {
        isForeground = false
        breakTimer?.cancel()
        stopAudio()
        cancelParentBiometric()
        family.lock()
        state.update { it.copy(parent = false) }
    }

    /** The parent section on screen closes once the repository's parent mode has ended. */
    internal fun followParentLock() = state.update { it.copy(parent = it.parent && family.parentUnlocked()) }

    override fun onCleared() {
        stopAudio()
        speech.close()
        // The voice is closed only if warming produced one.
        voice?.let(::closeWarmVoice)
    }

    fun dispatch(action: Action) {
        // Read once, so work launched below writes for the child selected when the action arrived,
        // even if the selection changes before it runs.
        val childId = state.value.childId
        when (action) {
            is Action.Go -> navigate(action.screen)
            Action.Back -> effectChannel.trySend(Effect.Back)
            Action.DismissError -> state.update { it.copy(error = "") }
            is Action.BreakDismiss -> {
                sessionReminderShown = true
                state.update { it.copy(breakSuggested = false) }
                if (action.goHome) navigate(Screen.HOME)
            }
            Action.Lock -> { family.lock(); state.update { it.copy(parent = false) }; navigate(Screen.HOME) }
            // Paused, so resumeReadingIfReady will not reopen the microphone until StartListening
            // clears the flag.
            Action.MicrophonePermissionDenied -> { stopSpeechSession(); state.update { it.copy(reading = it.reading.copy(readingPaused = true)) } }

            is Action.Setup -> launchWork { dispatchSetup(action); refreshHasPin() }
            is Action.Unlock -> launchWork {
                if (!family.unlock(action.pin)) {
                    // From the fifth wrong PIN the repository locks the entry for a while; the parent is told how long.
                    val wait = ((family.prefs.data.first()[family.lockedUntilKey] ?: 0L) - System.currentTimeMillis() + 999) / 1000
                    // wait is rounded up to whole seconds: 1500 ms left gives (1500 + 999) / 1000
                    // = 2. With no stored lock time, or one already passed, wait is 0 or less and
                    // the plain wrong-PIN message is used.
                    return@launchWork fail(if (wait > 0) "Слишком много попыток. Попробуйте через $wait с" else "Неверный PIN")
                }
                // Reaching this line means the PIN was accepted, so hasPin is set as well.
                state.update { it.copy(parent = true, hasPin = true) }
                navigate(Screen.PARENT)
            }
            is Action.SetupParentPin -> launchWork {
                // A mismatch throws before anything is stored.
                require(action.pin == action.repeat) { "PIN не совпадает" }
                family.setPin(action.pin).getOrThrow()
                // The new PIN is tried right away, and parent mode opens only if the repository
                // accepts it.
                val unlocked = family.unlock(action.pin)
                state.update { it.copy(hasPin = true, parent = unlocked) }
            }
            is Action.ChangePin -> launchWork { family.setPin(action.value).getOrThrow() }
            is Action.AddChild -> launchWork { family.addChild(action.name, action.age, action.language).getOrThrow() }
            is Action.DeleteChild -> launchWork { family.deleteChild(action.id).getOrThrow() }
            is Action.SelectChild -> viewModelScope.launch { SelectChildTask(action, this@LumiViewModel)() }
            is Action.Settings -> launchWork { family.saveSettings(action.value).getOrThrow() }
            // Uses the childId read at dispatch, like the other per-child repository calls here.
            Action.ResetSkills -> launchWork { family.resetSkills(childId).getOrThrow() }
            is Action.SetMascotName -> launchWork { family.setMascotName(childId, action.name).getOrThrow() }
            Action.ActivateLearningV2 -> launchWork { family.activateLearningV2().getOrThrow() }
            is Action.AdjustBalance -> launchWork { family.adjustBalance(childId, action.amount, action.mode).getOrThrow() }

            is Action.BiometricAvailability -> {
                // The platform's availability report replaces the biometric state but keeps the
                // enabled flag, which only the repository knows. That flag is then reloaded.
                state.update { it.copy(parentBiometric = action.value.copy(enabled = it.parentBiometric.enabled)) }
                refreshParentBiometric()
            }
            is Action.EnableParentBiometric -> beginParentBiometric(action.pin)
            Action.UnlockParentBiometric -> beginParentBiometric(null)
            Action.DisableParentBiometric -> launchWork { family.disableParentBiometric().getOrThrow(); refreshParentBiometric() }
            is Action.ParentBiometricAuthenticated -> if (action.operation === pendingBiometric) {
                // Cleared before the async completion, so a second callback for the same operation
                // fails the identity check above.
                pendingBiometric = null
                launchWork {
                    try {
                        // Parent mode opens only for an UNLOCK operation that completed with true.
                        // Enabling biometrics leaves parent mode as it was. The finally reloads
                        // the enabled flag on every outcome.
                        if (family.completeParentBiometric(action.operation, action.cipher).getOrThrow() && action.operation.kind == ParentBiometricKind.UNLOCK) {
                            state.update { it.copy(parent = true) }
                            navigate(Screen.PARENT)
                        }
                    } finally { refreshParentBiometric() }
                }
            }
            is Action.ParentBiometricCancelled -> if (action.operation === pendingBiometric) cancelParentBiometric()

            Action.GoogleLogin -> cloudWork {
                val challenge = family.beginGoogleLogin().getOrThrow()
                // The challenge id and nonce travel in the effect together with the client id,
                // which is empty when no cloud configuration is loaded.
                effectChannel.send(Effect.GoogleCredential(challenge.id, challenge.nonce, state.value.cloudConfiguration?.googleClientId.orEmpty()))
            }
            is Action.GoogleResult -> cloudWork { dispatchGoogleLogin(action) }
            is Action.GoogleFailure -> fail(action.message)
            Action.UseCloudFamily -> cloudWork { dispatchUseCloud() }
            Action.DisconnectCloud -> cloudWork { dispatchDisconnectCloud(); effectChannel.send(Effect.ClearGoogleCredential) }
            Action.SyncCloud -> launchWork { FamilySyncTask(this).invoke() }
            Action.RefreshCloud -> {
                // cloudLoading is set before launching, so loading shows at once. A failed
                // configuration load stores null.
                state.update { it.copy(cloudLoading = true) }
                viewModelScope.launch {
                    val configuration = family.cloudConfiguration().getOrNull()
                    state.update { it.copy(cloudConfiguration = configuration, cloudLoading = false) }
                    // On success, item art is refreshed and memory worlds become the themes of
                    // ready memory templates. For example, ready memory/forest, unready memory/sea
                    // and ready clock/forest give {forest}. On failure, both values stay as they
                    // were.
                    family.learningCatalog().onSuccess { catalog ->
                        val memoryWorlds = catalog.templates.filter { it.kind == "memory" && it.ready }.map { it.themeId }.toSet()
                        state.update { it.copy(itemArt = catalog.approvedItemArt(), availableGameWorlds = mapOf(Screen.MEMORY to memoryWorlds)) }
                    }
                }
            }
            Action.RefreshDevices -> cloudWork { refreshDevices() }
            is Action.RevokeDevice -> cloudWork { family.revokeDevice(action.id).getOrThrow(); refreshDevices() }
            Action.CreateInvitation -> cloudWork { family.createInvitation().getOrThrow().let { link -> state.update { it.copy(invitationLink = link) } } }
            is Action.AcceptInvitation -> cloudWork { dispatchAcceptInvitation(action) }
            is Action.CreatePairing -> cloudWork { family.createPairing(action.childIds).getOrThrow().let { link -> state.update { it.copy(pairingLink = link) } } }
            is Action.ClaimPairing -> cloudWork { dispatchClaimPairing(action) }
            Action.ExportFamily -> cloudWork { pendingExport = family.exportFamily().getOrThrow(); effectChannel.send(Effect.SaveFamilyFile) }
            is Action.WriteExport -> {
                val data = pendingExport
                pendingExport = null
                // Writing runs on Dispatchers.IO. Nothing is written when the picker returned no
                // URI or no export is pending.
                if (action.uri != null && data != null) viewModelScope.launch(Dispatchers.IO) { runWork { ExportWriteTask(this@LumiViewModel, action, data).run() } }
            }
            Action.ImportFamily -> cloudWork { dispatchImportLocal() }
            is Action.ResolveSettingsConflict -> cloudWork { family.resolveSettingsConflict(action.keepLocal).getOrThrow() }

            Action.LoadTextModelCatalog -> launchWork { models.loadTextModelCatalog().getOrThrow() }
            is Action.DownloadTextModel -> launchWork { models.downloadTextModel(action.id).getOrThrow() }
            is Action.CancelTextModelDownload -> launchWork { models.cancelTextModelDownload(action.id).getOrThrow() }
            is Action.SelectTextModel -> launchWork { models.selectTextModel(action.id).getOrThrow() }
            is Action.SetGenerationMode -> launchWork { models.setGenerationMode(action.mode).getOrThrow() }
            // An imported file leaves the store's state as it was, so readiness is read again here.
            is Action.ImportModel -> launchWork { models.importText(action.uri) {}.getOrThrow(); state.update { it.copy(modelAvailable = models.textPath().isNotBlank()) } }
            Action.LoadSpeechModelCatalog -> launchWork { models.loadSpeechModelCatalog().getOrThrow() }
            is Action.DownloadSpeechModel -> launchWork { models.downloadSpeechModel(action.id).getOrThrow() }
            is Action.CancelSpeechModelDownload -> launchWork { models.cancelSpeechModelDownload(action.id).getOrThrow() }
            is Action.SelectSpeechModel -> launchWork { models.selectSpeechModel(action.id).getOrThrow() }

            is Action.Topic -> state.update { it.copy(topic = action.value) }
            is Action.StoryPages -> state.update { it.copy(desiredStoryPages = action.value) }
            Action.GenerateStory -> generate("Придумываю историю…") { token ->
                val snapshot = state.value
                // With a blank topic, the repository's next reading brief supplies one, narrowed
                // to the selected world unless it is "all".
                val topic = snapshot.topic.ifBlank { family.nextReadingBrief(token.childId, snapshot.worldId.takeIf { it != "all" }).getOrThrow().topic }
                val story = family.generateStory(token.childId, topic, requestedPages = snapshot.desiredStoryPages) { progress ->
                    state.update { it.copy(storyGenerationProgress = progress) }
                }.getOrThrow()
                // Checked after the long generation and before saving. A story that finishes after
                // a cancel, or after a child or scope switch, is neither saved nor opened.
                requireGeneration(token)
                family.saveStory(token.childId, story).getOrThrow()
                openStory(story)
            }
            Action.CancelGeneration -> cancelGeneration()
            is Action.DeleteStories -> {
                // The ids are marked before the work starts and unmarked in finally, so the marks
                // disappear on failure too.
                state.update { it.copy(deletingStoryIds = it.deletingStoryIds + action.ids) }
                launchWork {
                    try { family.deleteStories(childId, action.ids).getOrThrow() } finally { state.update { it.copy(deletingStoryIds = it.deletingStoryIds - action.ids) } }
                }
            }
            is Action.OpenStory -> launchWork { openStory(action.story) }
            is Action.GoReadingPage -> state.update { it.copy(reading = it.reading.copy(pageIndex = action.index, followReading = it.reading.story?.let(::pageOf) == action.index)) }
            Action.CompleteReading -> launchWork {
                // The award is keyed by the story id and counts the story's words. Speech stops
                // before the completed copy is saved, and state then holds that copy.
                val story = state.value.reading.story ?: return@launchWork
                family.award(childId, "reading:${story.id}", state.value.settings.readingReward, "reading", state.value.reading.helpCount, 0,
                    ReadingAligner.words(story.text).size, 1f, null, false, story.requestedPages).getOrThrow()
                stopSpeechSession()
                family.saveStory(childId, story.copy(completed = true)).getOrThrow()
                state.update { it.copy(celebration = it.celebration + 1, reading = it.reading.copy(story = story.copy(completed = true))) }
                cue(LumiCue.COMPLETE)
            }
            Action.StartTopicVoice -> startSpeech(true)
            Action.StartListening -> { state.update { it.copy(reading = it.reading.copy(readingPaused = false)) }; startSpeech(false) }
            // In topic mode, the recognizer is finished so its last result can still fill the
            // topic before the session closes. In reading mode, the session stops and reading is
            // paused so it does not restart by itself.
            Action.StopListening -> if (speechForTopic) {
                val token = speechToken
                launchWork { speech.finish()?.let { last -> if (token != null) startSpeechRead(token, true, last) }; stopSpeechSession() }
            } else {
                stopSpeechSession()
                state.update { it.copy(reading = it.reading.copy(readingPaused = true)) }
            }
            is Action.AutomaticReadingStart -> if (action.childId == childId && action.storyId == state.value.reading.story?.id) {
                // Acts only when the request names the child and the story currently on screen;
                // otherwise it is ignored.
                readingRouteActive = true
                resumeReadingIfReady()
            }
            is Action.ReadingRouteActive -> {
                // Any mismatch counts as inactive. Becoming inactive stops speech, while becoming
                // active does not start listening by itself.
                readingRouteActive = action.active && action.childId == childId && action.storyId == state.value.reading.story?.id
                if (!action.active) stopSpeechSession()
            }
            is Action.Speak -> {
                // Without a warm voice, Speak returns from dispatch without doing anything.
                val warm = voice ?: return
                stopSpeechSession()
                // Listening stops and reading is unpaused, so resumeReadingIfReady can restart it
                // after the narration.
                state.update { it.copy(reading = it.reading.copy(speaking = true, readingPaused = false)) }
                launchWork {
                    // speaking is cleared in finally before resumeReadingIfReady, whose check
                    // fails while speaking is still true.
                    try { warm.speak(NarrationText.prepare(action.text)) } finally { state.update { it.copy(reading = it.reading.copy(speaking = false)) } }
                    resumeReadingIfReady()
                }
            }
            Action.StopSpeaking -> { voice?.stop(); state.update { it.copy(reading = it.reading.copy(speaking = false)) }; resumeReadingIfReady() }
            Action.ToggleStress -> state.update { it.copy(reading = it.reading.copy(stress = !it.reading.stress)) }
            Action.ToggleSyllables -> state.update { it.copy(reading = it.reading.copy(syllables = !it.reading.syllables)) }
            is Action.Word -> explain(action.word, action.wordIndex, false)
            // Asks again about the word on screen and its remembered index, this time in simpler
            // form.
            Action.SimplerDefinition -> explain(state.value.reading.word, lastWordIndex, true)
            Action.CloseDefinition -> state.update { it.copy(reading = it.reading.copy(word = "", definition = "")) }
            is Action.MarkWord -> launchWork { family.saveWord(childId, action.word.copy(learned = !action.word.learned)).getOrThrow() }
            is Action.SetReadingShelf -> state.update { it.copy(books = it.books.copy(shelf = action.shelf)) }

            Action.LoadBooks -> {
                // A new load cancels the previous one, so two loads never race to write the
                // catalog.
                bookCatalogJob?.cancel()
                bookCatalogJob = viewModelScope.launch {
                    val cached = family.cachedBookCatalog()
                    // The cached catalog shows first. Success replaces it and clears the cached
                    // flag; failure keeps the current catalog, still marked cached only if a
                    // cached copy was shown, and stores the error text.
                    state.update { it.copy(books = it.books.copy(catalog = cached ?: it.books.catalog, cached = cached != null, loading = true, error = "")) }
                    val loaded = family.loadBookCatalog()
                    state.update { it.copy(books = it.books.copy(catalog = loaded.getOrNull() ?: it.books.catalog, cached = loaded.isFailure && it.books.cached,
                        loading = false, error = loaded.exceptionOrNull()?.message.orEmpty())) }
                }
            }
            is Action.SetBookFilters -> state.update { it.copy(books = it.books.copy(filters = action.filters)) }
            is Action.OpenBook -> {
                // Only one book download runs at a time. When it ends, downloadingId clears and
                // the error is set (empty on success) before the saved story opens.
                cancelBookDownload()
                state.update { it.copy(books = it.books.copy(downloadingId = action.id, downloadError = "")) }
                bookDownloadJob = viewModelScope.launch {
                    val saved = family.saveBook(childId, action.id)
                    state.update { it.copy(books = it.books.copy(downloadingId = "", downloadError = saved.exceptionOrNull()?.message.orEmpty())) }
                    saved.onSuccess { runWork { openStory(it) } }
                }
            }
            Action.CancelBookDownload -> cancelBookDownload()

            is Action.SetMathOperation -> state.update { it.copy(mathSetup = it.mathSetup.copy(operation = action.operation)) }
            is Action.SetMathMode -> state.update { it.copy(mathSetup = it.mathSetup.copy(mode = action.mode)) }
            is Action.SetMathLevel -> state.update { it.copy(mathSetup = it.mathSetup.copy(level = action.level)) }
            Action.StartMathTask -> {
                val selection = selectionToken ?: return
                generate("Готовлю задание…") { token ->
                    val key = learningKey("math")
                    // take receives the key and a builder for a fresh math record, and
                    // requireReadyMath checks whatever it returns.
                    val record = requireReadyMath(readyTasks.take(key, viewModelScope) { startMathTaskRecord(key, state.value) })
                    // Both the selection and the generation token are checked after the wait, so a
                    // task for a child no longer selected, or for a cancelled request, is never
                    // shown.
                    requireSelection(selection)
                    requireGeneration(token)
                    state.update { it.copy(math = mathUi(record)) }
                    observeMath(selection, record.definition.id)
                    navigate(Screen.NOTEBOOK)
                    // Online, another record for the same key is prefetched, so it can be ready
                    // before the next start.
                    if (state.value.onlineLearning()) readyTasks.prefetch(key, viewModelScope) { PrefetchMathTask(this, key).run() }
                }
            }
            is Action.SelectNotebookCell -> reduceNotebook(NotebookCommand.SelectCell(action.id), false)
            is Action.NotebookDigit -> reduceNotebook(NotebookCommand.SetDigit(state.value.math.notebook.selectedCellId, action.digit), true)
            Action.EraseNotebookDigit -> reduceNotebook(NotebookCommand.EraseCell(state.value.math.notebook.selectedCellId), true)
            is Action.CheckNotebookStep -> reduceNotebook(NotebookCommand.CheckStep(action.stepId), true)
            Action.CheckNotebook -> {
                // state.update runs synchronously, so the validation read next is already the
                // result of CheckAll. Only Completed builds a proof and submits it.
                reduceNotebook(NotebookCommand.CheckAll, true)
                val math = state.value.math
                if (math.validation == StepValidation.Completed) complete(NotebookEngine.proof(math.definition!!, math.notebook)) { copy(math = this.math.copy(feedback = it)) }
            }
            is Action.NotebookHint -> {
                val definition = state.value.math.definition ?: return
                // Needs a loaded definition and a plan step with this id that has a hint;
                // otherwise nothing happens.
                val hintId = state.value.math.plan?.steps?.firstOrNull { it.id == action.stepId }?.hintId ?: return
                launchWork {
                    // Opened under learningWrites, so the hint call stays in order with notebook
                    // saves. The returned hint id is added to the notebook's opened hints.
                    val hint = learningWrites.withLock { family.openMathHint(childId, definition.id, hintId).getOrThrow() }
                    state.update { it.copy(math = it.math.copy(hintText = hint.hint.text, hintId = hint.hint.id, notebook = it.math.notebook.copy(openedHintIds = it.math.notebook.openedHintIds + hint.hint.id))) }
                }
            }

            is Action.NewGame -> {
                val selection = selectionToken ?: return
                val kind = gameKinds[action.screen] ?: return
                generate("Готовлю игру…") { token ->
                    val key = learningKey(kind)
                    // take receives the key and a builder that starts a new game record for this
                    // selection and generation token.
                    val record = readyTasks.take(key, viewModelScope) { startGameRecord(true, state.value, kind, selection, token, key) }
                    requireSelection(selection)
                    requireGeneration(token)
                    state.update { it.copy(game = gameUi(record)) }
                    // The task id is stored as the learningGameId draft before its record is
                    // observed.
                    family.saveDraft(selection.childId, "learningGameId", record.definition.id).getOrThrow()
                    observeGame(selection, record.definition.id)
                    navigate(action.screen)
                }
            }
            is Action.SetWorld -> { clearReadyTasks(); state.update { it.copy(worldId = action.id) } }
            is Action.SetShopTheme -> state.update { it.copy(shopThemeId = action.id) }
            // The hint is the task's presentation instruction, or empty. The state update must
            // come first because saveGame's change reads state.value.game.hintText.
            Action.GameHelp -> { state.update { it.copy(game = it.game.copy(hintText = it.game.definition?.presentation?.instruction.orEmpty())) }
                saveGame { it.copy(hints = it.hints + state.value.game.hintText) } }
            is Action.UpdateGameProof -> saveGame { it.copy(proof = action.proof) }
            is Action.SetClockTime -> {
                val definition = state.value.game.definition ?: return
                state.update { it.copy(game = it.game.copy(clockMinutesOfDay = action.minutesOfDay)) }
                // An existing clock proof is kept; otherwise one starts for this definition.
                // Minutes of day split into hour and minute, so 605 gives 10 and 5.
                saveGame { game ->
                    val proof = game.proof as? ClockCompletionProof ?: ClockCompletionProof(definition.id, definition.validatorVersion)
                    game.copy(proof = proof.copy(hour = action.minutesOfDay / 60, minute = action.minutesOfDay % 60))
                }
            }
            is Action.MemoryFlip -> {
                // Ignored unless the current task is a memory game. After every flip, the proof is
                // rebuilt from the current list of matches.
                val definition = state.value.game.definition ?: return
                val payload = definition.payload as? MemoryDefinition ?: return
                saveGame { game ->
                    val memory = MemoryEngine.open(payload, game.memory ?: MemoryState(), action.id)
                    game.copy(memory = memory, proof = MemoryCompletionProof(definition.id, memory.matches, definition.validatorVersion))
                }
            }
            Action.MemoryContinue -> saveGame { it.copy(memory = MemoryEngine.continueAfterMismatch(it.memory ?: MemoryState())) }
            Action.CheckLearningGame, Action.CheckRoute -> {
                // Both checks submit whatever proof the game state holds; without a proof nothing
                // happens.
                val proof = state.value.game.learning.proof ?: return
                complete(proof) { copy(game = this.game.copy(feedback = it)) }
            }

            Action.StartVocabularyAssessment -> startVocabulary(true)
            Action.StartVocabularyPractice -> startVocabulary(false)
            Action.RetryVocabulary -> loadVocabulary(vocabularyAssessment)
            Action.VocabularyHome -> resetVocabulary()
            is Action.AnswerVocabulary -> answerVocabulary(action.optionId.orEmpty())
            Action.NextVocabulary -> nextVocabulary()

            is Action.ClaimDay -> launchWork {
                (if (state.value.learningPeriods != null) family.claimLearningDay(childId, action.date) else family.claimDay(childId, action.date)).getOrThrow()
                // The claim uses the learning-period call when periods are loaded and the older
                // call otherwise. Afterwards a reward cue plays and periods reload for the same
                // child.
                cue(LumiCue.REWARD)
                refreshLearningPeriods(childId)
            }
            is Action.ClaimWeek -> launchWork {
                (if (state.value.learningPeriods != null) family.claimLearningWeek(childId, action.id) else family.claimWeek(childId, action.id)).getOrThrow()
                cue(LumiCue.REWARD)
                refreshLearningPeriods(childId)
            }
            is Action.RequestReward -> launchWork { family.requestReward(action.id).getOrThrow() }
            is Action.ResolveReward -> launchWork { family.resolveReward(action.id, action.approve).getOrThrow() }
            is Action.AddReward -> launchWork { family.addReward(childId, action.title, action.price).getOrThrow() }
            is Action.EditReward -> launchWork { family.editReward(action.reward).getOrThrow() }

            // Actions of the first, pre-notebook math and game screens: no screen sends them any more.
            is Action.NewMath, Action.CheckMath, is Action.SelectCell, is Action.Digit, Action.Hint, is Action.GameDigit,
            Action.CheckGame, Action.UndoArrow, Action.ClearSequence, is Action.Arrow, is Action.SequenceChoice, is Action.SoundChoice -> Unit
        }
    }

    internal fun fail(message: String) {
        // busy is cleared too, so a failure also removes any progress label.
        state.update { it.copy(error = message, busy = "") }
    }

    internal fun message(text: String) {
        effectChannel.trySend(Effect.Message(text))
    }

    /**
     * A cloud family counts only once its import is no longer required; otherwise data lives under
     * "local". For example, familyId "f1" with importRequired true gives "local".
     */
    internal fun effectiveScope(state: CloudState): String =
        if (state.familyId.isNotEmpty() && !state.importRequired) state.familyId else "local"

    internal fun isSelectionCurrent(token: LearningSessionToken): Boolean =
        selectionGuard.accepts(token, effectiveScope(family.cloudState.value), token.childId, null)

    internal fun requireSelection(token: LearningSessionToken) {
        // Throwing CancellationException makes stale work end like a cancelled coroutine. The
        // restore collector in init catches it and stays active.
        if (!isSelectionCurrent(token)) throw CancellationException("Профиль уже сменился")
    }

    /**
     * Starts a new selection token, then stops everything tied to the old child: observers,
     * generation, audio, prepared tasks and vocabulary. It also resets the per-child screens,
     * taking the vocabulary skill from the new snapshot.
     */
    internal fun resetSelection(scope: String, childId: String, snapshot: FamilySnapshot) {
        selectionToken = selectionGuard.begin(scope, childId, null)
        restoredSelection = null
        mathObserver?.cancel()
        gameObserver?.cancel()
        cancelGeneration()
        stopAudio()
        clearReadyTasks()
        vocabularyJob?.cancel()
        state.update {
            it.copy(busy = "", math = MathUiState(), game = GameUiState(), reading = ReadingUiState(), learningPeriods = null,
                vocabulary = VocabularyUiState(skill = snapshot.child?.skills?.vocabulary))
        }
    }

    internal fun observeMath(token: LearningSessionToken, taskId: String) {
        // Only one math observer runs at a time. The collector receives the token and task id of
        // the session that started it.
        mathObserver?.cancel()
        mathObserver = launchWork { family.observeLearningTask(token.childId, taskId).collect(ObserveMathCollector(this, token, taskId)) }
    }

    internal fun observeGame(token: LearningSessionToken, taskId: String) {
        gameObserver?.cancel()
        gameObserver = launchWork { family.observeLearningTask(token.childId, taskId).collect(ObserveGameCollector(this, token, taskId)) }
    }

    /**
     * A record without a notebook gets an empty one for its task. solved follows the completion
     * state through done().
     */
    internal fun mathUi(record: LearningTaskRecord): MathUiState = MathUiState(
        definition = record.definition,
        plan = NotebookEngine.plan(record.definition),
        notebook = record.notebook ?: NotebookState(record.definition.id),
        completionState = record.completionState,
        rewardCents = record.authority?.rewardCents,
        hintPriceCents = record.authority?.hintPriceCents,
        solved = record.completionState.done(),
    )

    /**
     * Clock time is rebuilt from a saved proof: hour 7 with no minute gives 420, and no hour gives
     * 0. Any payload type not listed opens the robot route screen.
     */
    internal fun gameUi(record: LearningTaskRecord): GameUiState {
        val payload = record.definition.payload
        val proof = record.game?.proof as? ClockCompletionProof
        return GameUiState(
            definition = record.definition,
            learning = record.game ?: LearningGameState(),
            completionState = record.completionState,
            rewardCents = record.authority?.rewardCents,
            hintPriceCents = record.authority?.hintPriceCents,
            clockMinutesOfDay = if (proof?.hour != null) proof.hour * 60 + (proof.minute ?: 0) else 0,
            kind = when (payload) {
                is ClockDefinition -> Screen.CLOCK
                is ShopDefinition -> Screen.SHOP
                is MemoryDefinition -> Screen.MEMORY
                is PatternDefinition -> Screen.PATTERN
                is WordContextDefinition -> Screen.CONTEXT
                is StoryOrderDefinition -> Screen.SEQUENCE
                else -> Screen.ROBOT
            },
            solved = record.completionState.done(),
        )
    }

    /**
     * Solved once completion is stored locally, awaiting the server or confirmed; any other state
     * counts as unsolved.
     */
    private fun LearningCompletionState.done() = this in setOf(LearningCompletionState.PERSISTED_LOCAL, LearningCompletionState.PENDING_SERVER, LearningCompletionState.CONFIRMED)

    /**
     * Keeps the period definitions and takes progress for the same day date and week id from the
     * snapshot, falling back to the existing progress when the snapshot has no entry.
     */
    internal fun mergePeriodProgress(base: LearningPeriods, snapshot: FamilySnapshot): LearningPeriods = base.copy(
        currentDay = base.currentDay.copy(progress = snapshot.days.firstOrNull { it.date == base.currentDay.definition.date } ?: base.currentDay.progress),
        currentWeek = base.currentWeek.copy(progress = snapshot.weeks.firstOrNull { it.id == base.currentWeek.definition.periodId } ?: base.currentWeek.progress),
    )

    /**
     * A new request cancels the previous one. The result is dropped if the child changed
     * meanwhile, and on failure state is left as it was.
     */
    internal fun refreshLearningPeriods(childId: String) {
        periodsJob?.cancel()
        periodsJob = viewModelScope.launch {
            family.learningPeriods(childId, refresh = true).onSuccess { periods ->
                if (state.value.childId == childId) state.update { it.copy(learningPeriods = periods) }
            }
        }
    }

    internal fun generationCurrent(token: LearningSessionToken): Boolean =
        generationGuard.accepts(token, effectiveScope(family.cloudState.value), state.value.childId, null)

    internal fun requireGeneration(token: LearningSessionToken) {
        if (!generationCurrent(token)) throw CancellationException("Задание уже не нужно")
    }

    /**
     * Stops generation on every path. It invalidates the guard, cancels the job and the local text
     * engine, clears creatingTask so generate accepts a new request, and removes the busy label
     * and story progress.
     */
    internal fun cancelGeneration() {
        generationGuard.invalidate()
        inference?.cancel()
        inference = null
        creatingTask = false
        text.cancel()
        state.update { it.copy(busy = "", storyGenerationProgress = null) }
    }

    /**
     * Online requests go to the server generator with every key field. Offline, math uses
     * createMathTask and every other kind uses createGameTask. getOrThrow turns a failure into an
     * exception.
     */
    internal suspend fun acquireLearning(key: ReadyLearningKey, online: Boolean): LearningTaskRecord = when {
        online -> family.generateLearningTask(LearningGenerationRequest(key.childId, key.kind, key.level, operation = key.operation,
            mode = key.mode, themeId = key.themeId, shopId = key.shopId))
        key.kind == "math" -> family.createMathTask(key.childId, MathTaskRequest(key.operation!!, key.mode!!, key.level))
        else -> family.createGameTask(key.childId, GameTaskRequest(key.kind, key.level, key.themeId, shopId = key.shopId))
    }.getOrThrow()

    internal fun clearReadyTasks() = readyTasks.clear()

    /**
     * Ends listening, narration and any pending microphone retry, and clears the speaking flag.
     */
    internal fun stopAudio() {
        stopSpeechSession()
        voice?.stop()
        readingRetryJob?.cancel()
        readingRetryJob = null
        state.update { it.copy(reading = it.reading.copy(speaking = false)) }
    }

    /**
     * Topic sessions are matched without a story id. Reading sessions also need the story on
     * screen to be the one the session began with.
     */
    internal fun voiceCurrent(token: LearningSessionToken, forTopic: Boolean): Boolean =
        speechGuard.accepts(token, token.scope, token.childId, if (forTopic) null else state.value.reading.story?.id)

    internal fun stopSpeechSession() {
        speechGuard.invalidate()
        speech.close()
        state.update { it.copy(reading = it.reading.copy(listening = false, preparing = false, audioLevel = 0f)) }
    }

    /**
     * Any earlier retry is replaced, and the next attempt waits 1.5 seconds.
     */
    internal fun retryReadingMicrophone() {
        readingRetryJob?.cancel()
        readingRetryJob = viewModelScope.launch { retryReadingMicrophoneAfter(1_500) }
    }

    /**
     * Starts listening only when the app is in front, the reading route is active, the models are
     * ready and a story is open, with no narration, pause, listening or preparation in progress.
     */
    internal fun resumeReadingIfReady() {
        val reading = state.value.reading
        if (isForeground && readingRouteActive && state.value.speechModelsReady && reading.story != null && !reading.speaking &&
            !reading.readingPaused && !reading.listening && !reading.preparing) startSpeech(false)
    }

    /**
     * Drops results from a stale session. In topic mode, every result shows as heard, but only a
     * final one replaces the topic. In reading mode, the tracker turns words into a confirmed
     * index.
     */
    internal suspend fun onSpeech(result: SpeechResult, token: LearningSessionToken, forTopic: Boolean) {
        if (!voiceCurrent(token, forTopic)) return
        if (forTopic) {
            state.update { it.copy(topic = if (result.final) result.text else it.topic, reading = it.reading.copy(heard = result.text)) }
            return
        }
        val story = state.value.reading.story ?: return
        val progress = tracker?.accept(result.segmentId, result.words, result.final) ?: return
        // The position never moves backwards: position 12 with a confirmed index of 10 stays 12,
        // and nothing is saved.
        val read = story.copy(position = maxOf(story.position, progress.confirmedIndex))
        state.update {
            it.copy(reading = it.reading.copy(story = read, heard = result.text, pageIndex = if (it.reading.followReading) pageOf(read) else it.reading.pageIndex,
                feedback = progress.suspected.joinToString(" ")))
        }
        if (read.position != story.position) family.saveStory(token.childId, read).getOrThrow()
        // Reaching the story's word count completes the reading through the same path as the
        // CompleteReading action.
        if (read.position >= ReadingAligner.words(read.text).size) dispatch(Action.CompleteReading)
    }

    /**
     * Also clears busy, so the biometric spinner ends once the enabled flag reloads.
     */
    internal fun refreshParentBiometric() {
        launchWork {
            val enabled = family.parentBiometricEnabled()
            state.update { it.copy(parentBiometric = it.parentBiometric.copy(enabled = enabled, busy = false)) }
        }
    }

    internal fun cancelParentBiometric() {
        // The epoch moves on, so the begin task still running holds an older number.
        parentBiometricEpoch++
        pendingBiometric?.let(family::cancelParentBiometric)
        pendingBiometric = null
        state.update { it.copy(parentBiometric = it.parentBiometric.copy(busy = false)) }
    }

    /**
     * Clears downloadingId but keeps any downloadError already shown.
     */
    internal fun cancelBookDownload() {
        bookDownloadJob?.cancel()
        bookDownloadJob = null
        state.update { it.copy(books = it.books.copy(downloadingId = "")) }
    }

    internal fun resetVocabulary() {
        vocabularyJob?.cancel()
        // Keeps only the skill; questions, answers and phase start over.
        state.update { it.copy(vocabulary = VocabularyUiState(skill = it.vocabulary.skill)) }
    }

    /**
     * All one-off work runs through runWork in viewModelScope, so it ends when the ViewModel is
     * cleared.
     */
    private fun launchWork(block: suspend () -> Unit): Job = viewModelScope.launch { runWork(block) }

    private fun cloudWork(block: suspend () -> Unit) {
        // cloudBusy is set before launching, and the block runs inside CloudWorkTask.
        state.update { it.copy(cloudBusy = true) }
        launchWork(CloudWorkTask(block, this))
    }

    private fun navigate(screen: Screen) {
        effectChannel.trySend(Effect.Navigate(screen))
    }

    private fun cue(cue: LumiCue) {
        // Each cue carries a fresh random id, so two plays of the same cue are separate, unequal
        // effects.
        effectChannel.trySend(Effect.PlayCue(cue, UUID.randomUUID().toString()))
    }

    private suspend fun refreshHasPin() {
        val hasPin = family.hasPin()
        state.update { it.copy(hasPin = hasPin) }
    }

    private suspend fun refreshDevices() {
        val devices = family.listDevices().getOrThrow()
        state.update { it.copy(cloudDevices = devices) }
    }

    private fun beginParentBiometric(pin: String?) {
        // This begin's epoch goes to its task. The busy flag shows while the prompt is prepared.
        val epoch = ++parentBiometricEpoch
        state.update { it.copy(parentBiometric = it.parentBiometric.copy(busy = true)) }
        launchWork(BeginParentBiometricTask(pin, this, epoch))
    }

    private fun generate(label: String, block: suspend (LearningSessionToken) -> Unit) {
        // Only one generation runs at a time; requests made meanwhile are ignored, not queued.
        if (creatingTask) return
        // The token records the scope and child at the moment of the request, before anything is
        // launched.
        val token = generationGuard.begin(effectiveScope(family.cloudState.value), state.value.childId, null)
        creatingTask = true
        state.update { it.copy(busy = label) }
        inference = viewModelScope.launch { GenerateTask(this@LumiViewModel, token, block).run() }
    }

    /**
     * For math, the level is the setup's chosen level, else the child's skill level for the chosen
     * operation, else 1. Other kinds take the child's game level or 1, use the world as theme
     * unless it is "all", and set the shop theme only for shop.
     */
    private fun learningKey(kind: String): ReadyLearningKey {
        val current = state.value
        val skills = current.family.child?.skills
        val setup = current.mathSetup
        return if (kind == "math") {
            ReadyLearningKey(effectiveScope(family.cloudState.value), current.childId, kind,
                setup.level ?: skills?.mathByOperation?.get(setup.operation)?.level ?: 1, setup.operation, setup.mode)
        } else {
            ReadyLearningKey(effectiveScope(family.cloudState.value), current.childId, kind, skills?.learningGames?.get(kind)?.level ?: 1,
                themeId = current.worldId.takeIf { it != "all" }, shopId = current.shopThemeId.takeIf { kind == "shop" })
        }
    }

    /**
     * Line breaks are preserved only for book texts. The page returned is the one containing the
     * saved word position.
     */
    private fun pageOf(story: Story): Int = ReadingPages.pageForPosition(
        ReadingPages.paginate(story.text, requestedPages = story.requestedPages, preserveLineBreaks = story.book != null), story.position)

    /**
     * Audio stops before the new reading state replaces the old one. Syllable and stress toggles
     * start from settings, and the story id is saved as the reading draft.
     */
    private suspend fun openStory(story: Story) {
        stopAudio()
        state.update { it.copy(reading = ReadingUiState(story = story, pageIndex = pageOf(story), syllables = it.settings.syllables, stress = it.settings.stress)) }
        family.saveDraft(state.value.childId, "reading", story.id).getOrThrow()
        navigate(Screen.READING)
    }

    /**
     * Always ends the previous session first. Reading mode needs a story and builds a fresh
     * tracker from its saved position. Every callback carries this session's token.
     */
    private fun startSpeech(forTopic: Boolean) {
        stopSpeechSession()
        val story = state.value.reading.story
        if (!forTopic && story == null) return
        val token = speechGuard.begin(effectiveScope(family.cloudState.value), state.value.childId, if (forTopic) null else story!!.id)
        speechToken = token
        speechForTopic = forTopic
        if (!forTopic) tracker = ReadingSessionTracker(story!!.text, story.position)
        state.update { it.copy(reading = it.reading.copy(preparing = true, listeningError = "", heard = "")) }
        viewModelScope.launch {
            speech.start(models.speechPath(),
                { result -> viewModelScope.launch { startSpeechRead(token, forTopic, result) } },
                { error -> startSpeechFailed(token, forTopic, error) },
                { level -> startSpeechLevel(token, forTopic, level) },
            ).onSuccess {
                // preparing turns into listening only if this session is still current when start
                // succeeds.
                if (voiceCurrent(token, forTopic)) state.update { it.copy(reading = it.reading.copy(preparing = false, listening = true)) }
            }.onFailure { startSpeechFailed(token, forTopic, it.message.orEmpty()) }
        }
    }

    /**
     * Counts every request in helpCount. A built-in local definition is used when one exists and
     * no simpler one was asked for.
     */
    private fun explain(word: String, wordIndex: Int?, simpler: Boolean) {
        val current = state.value
        val story = current.reading.story ?: return
        lastWordIndex = wordIndex
        val context = ReadingAligner.contextForWord(story.text, word, wordIndex)
        val server = AccountAccessPolicy.capabilities(current.cloud).canRequestServerDefinitions
        val routes = TextGenerationPolicy.routes(current.textModels.generationMode, current.modelAvailable, server)
        state.update { it.copy(reading = it.reading.copy(word = word, definition = "", defining = true, helpCount = it.reading.helpCount + 1)) }
        launchWork {
            try {
                val explanation = WordExplanationRouting.localDefinition(word, context, server)?.takeIf { !simpler }?.let(::WordExplanation)
                    ?: if (routes.local && !routes.server || current.textModels.generationMode == TextGenerationMode.LOCAL) {
                        WordExplanation(text.definition(models.textPath(), word, context, current.family.child?.age ?: 8, simpler).getOrThrow())
                    } else {
                        family.explainWord(current.childId, word, context, simpler).getOrThrow()
                    }
                state.update { it.copy(reading = it.reading.copy(definition = explanation.text)) }
                if (WordExplanationRouting.shouldSave(explanation)) family.saveWord(current.childId, SavedWord(word, explanation.text, context)).getOrThrow()
            } finally {
                // defining is cleared in finally on every path, including failure.
                state.update { it.copy(reading = it.reading.copy(defining = false)) }
            }
        }
    }

    private fun reduceNotebook(command: NotebookCommand, save: Boolean) {
        val math = state.value.math
        val definition = math.definition ?: return
        // The command is applied at once. Only commands passed with save set are stored; cell
        // selection is not.
        val next = NotebookEngine.reduce(definition, math.notebook, command)
        state.update { it.copy(math = it.math.copy(notebook = next.state, validation = next.validation)) }
        val childId = state.value.childId
        // Saved under learningWrites with the childId read before launching.
        if (save) launchWork { learningWrites.withLock { family.saveNotebook(childId, definition, next.state).getOrThrow() } }
    }

    /**
     * Updates state at once and saves the same changed game under learningWrites. Nothing happens
     * without a game definition.
     */
    private fun saveGame(change: (LearningGameState) -> LearningGameState) {
        val definition = state.value.game.definition ?: return
        val learning = change(state.value.game.learning)
        state.update { it.copy(game = it.game.copy(learning = learning)) }
        val childId = state.value.childId
        launchWork { learningWrites.withLock { family.saveGame(childId, definition, learning).getOrThrow() } }
    }

    private fun complete(proof: LearningCompletionProof, feedback: LumiUiState.(String) -> LumiUiState) {
        val childId = state.value.childId
        launchWork {
            val result = learningWrites.withLock { family.completeLearningTask(childId, proof).getOrThrow() }
            // A rejected proof counts an error on the game only when it belongs to the game on
            // screen, so math proofs do not. Feedback then goes through the caller's setter; any
            // other result celebrates.
            if (result is CompletionResult.Rejected) {
                if (proof.taskId == state.value.game.definition?.id) saveGame { it.copy(errors = it.errors + 1) }
                state.update { it.feedback("Пока не получилось. Проверь ещё раз.") }
            } else {
                state.update { it.copy(celebration = it.celebration + 1) }
                cue(LumiCue.COMPLETE)
            }
        }
    }

    private fun startVocabulary(assessment: Boolean) {
        // Answers from an earlier assessment are dropped before the new phase starts.
        assessmentAnswers = emptyMap()
        state.update {
            it.copy(vocabulary = VocabularyUiState(phase = if (assessment) VocabularyPhase.ASSESSMENT else VocabularyPhase.PRACTICE, skill = it.vocabulary.skill))
        }
        loadVocabulary(assessment)
    }

    private fun loadVocabulary(assessment: Boolean) {
        val selection = selectionToken ?: return
        vocabularyAssessment = assessment
        state.update { it.copy(vocabulary = it.vocabulary.copy(loading = true, error = "", trainingResult = null)) }
        // Each load passes a fresh random id to its task.
        vocabularyWork(selection) { token -> LoadVocabularyQuestionTask(this, token, UUID.randomUUID().toString(), assessment).run() }
    }

    private fun vocabularyWork(selection: LearningSessionToken, block: suspend (LearningSessionToken) -> Unit) {
        // Only one vocabulary job runs at a time; a new one cancels the previous.
        vocabularyJob?.cancel()
        vocabularyJob = viewModelScope.launch { runVocabularyWork(block, selection) }
    }

    private fun answerVocabulary(optionId: String) {
        val vocabulary = state.value.vocabulary
        val question = vocabulary.currentQuestion ?: return
        // Assessment answers stay local until the end. Practice answers are sent at once and each
        // one counts toward the goal.
        if (vocabulary.phase == VocabularyPhase.ASSESSMENT) {
            assessmentAnswers = assessmentAnswers + (question.id to optionId)
            state.update { it.copy(vocabulary = it.vocabulary.copy(selectedOptionId = optionId, answerSubmitted = true)) }
            return
        }
        val training = vocabulary.training ?: return
        val selection = selectionToken ?: return
        state.update { it.copy(vocabulary = it.vocabulary.copy(selectedOptionId = optionId, submitting = true)) }
        vocabularyWork(selection) { token ->
            val result = family.answerVocabularyTraining(token.childId, training.id, optionId).getOrThrow()
            // Checked after the call, so a result for a child no longer selected is not shown.
            requireSelection(token)
            state.update {
                it.copy(vocabulary = it.vocabulary.copy(submitting = false, answerSubmitted = true, trainingResult = result, skill = result.skills,
                    practiceAnsweredCount = it.vocabulary.practiceAnsweredCount + 1))
            }
        }
    }

    private fun nextVocabulary() {
        val vocabulary = state.value.vocabulary
        if (vocabulary.phase == VocabularyPhase.PRACTICE) {
            // Practice ends once the answered count reaches the goal; with a goal of 10, the
            // result screen follows the tenth answer.
            if (vocabulary.practiceAnsweredCount >= vocabulary.practiceGoalCount) {
                state.update { it.copy(vocabulary = it.vocabulary.copy(phase = VocabularyPhase.RESULT)) }
            } else {
                loadVocabulary(false)
            }
            return
        }
        val assessment = vocabulary.assessment ?: return
        // With questionCount 5 at index 4, 5 < 5 fails, so every collected answer is sent
        // together.
        if (vocabulary.questionIndex + 1 < vocabulary.questionCount) {
            state.update { it.copy(vocabulary = it.vocabulary.copy(questionIndex = it.vocabulary.questionIndex + 1, selectedOptionId = null, answerSubmitted = false)) }
            return
        }
        val selection = selectionToken ?: return
        state.update { it.copy(vocabulary = it.vocabulary.copy(submitting = true)) }
        vocabularyWork(selection) { token ->
            val result = family.completeVocabularyAssessment(token.childId, assessment.id, assessmentAnswers).getOrThrow()
            requireSelection(token)
            state.update {
                it.copy(vocabulary = it.vocabulary.copy(phase = VocabularyPhase.RESULT, submitting = false, assessmentResult = result, skill = result.skills))
            }
        }
    }
}
