/*
 * Hosts the app's Compose UI in one activity and sends the user's actions to one shared view
 * model. The activity passes the model's UI state to LumiApp, puts the reduced motion flag in a
 * composition local, and tells the model when it moves to the foreground or the background.
 * LumiApp turns that state into the Google sign-in gate, onboarding or the navigated pages. It
 * wraps model.dispatch so some actions also start UI work. Effects from the model reach the back
 * stack, the export picker, the audio player and the snackbar through one job.
 */
package ru.drabevan.app

import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.runtime.getValue
import androidx.compose.runtime.CompositionLocalProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation3.runtime.entryProvider
import androidx.navigation3.runtime.rememberNavBackStack
import androidx.navigation3.ui.NavDisplay
import kotlinx.coroutines.launch
import ru.drabevan.model.StoryGenerationPhase

import dagger.hilt.android.AndroidEntryPoint

/**
 * Marked as a Hilt entry point; the model from viewModels is scoped to the activity and outlives
 * configuration changes.
 */
@AndroidEntryPoint(ComponentActivity::class)
class MainActivity : Hilt_MainActivity() {
    private val model: LumiViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Edge to edge is switched on before the content is set; the Scaffold's inner padding then
        // keeps the pages clear of the system bars.
        enableEdgeToEdge()
        setContent {
            // State is collected only while the activity is at least started, and each emitted
            // state is passed whole to LumiApp.
            val state by model.uiState.collectAsStateWithLifecycle()
            // Reduced motion is on when either the system or the user setting asks for it
            val reducedMotion = systemReducedMotion() || state.settings.reducedMotion
            LumiTheme {
                CompositionLocalProvider(
                    LocalReducedMotion provides reducedMotion,
                ) {
                    LumiApp(state, model)
                }
            }
        }
    }

    /**
     * The model hears it is in the foreground only after the activity has started, and in the
     * background before the activity stops, so that window lies inside the visible period.
     */
    override fun onStart() {
        super.onStart()
        model.foreground()
    }

    override fun onStop() {
        model.background()
        super.onStop()
    }
}

/**
 * The root of the app: until a parent has signed in with Google it shows only the sign-in gate;
 * then the pages of the back stack, with the top bar, the tabs on the main screens, the snackbar
 * and the dialogs. Effects from the model are collected while the app is started.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun LumiApp(state: LumiUiState, model: LumiViewModel) {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }
    // Controls below send their actions through this wrapper instead of model.dispatch, so the
    // download snackbar appears whichever screen starts a download.
    val dispatch: (Action) -> Unit = { action ->
        // A model downloads in the background; the snackbar tells where its progress is shown.
        if (action is Action.DownloadTextModel) scope.launch { showDownloadProgressSnackbar(snackbar) }
        model.dispatch(action)
    }
    val stack = rememberNavBackStack(Page(Screen.HOME))
    // The picker's result, a Uri or null when the user backs out, goes to Action.WriteExport; the
    // launcher itself is handed to the effects job.
    val exporter = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) {
        dispatch(Action.WriteExport(it))
    }
    // One player per context; a new context builds a new player.
    val audio = remember(context) { LumiAudioPlayer(context) }
    // A cue stops when the app is no longer visible; the player is released with the composition.
    DisposableEffect(lifecycle, audio) {
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_STOP) audio.stop() }
        lifecycle.addObserver(observer)
        LifecycleAudioDisposable(lifecycle, observer, audio)
    }
    // Held as updated state so the long-running effects job reads the current sound setting and
    // recording status without restarting; recording is true while reading is listening or
    // preparing.
    val soundEnabled = rememberUpdatedState(state.settings.sound)
    val recording = rememberUpdatedState(state.reading.listening || state.reading.preparing)
    // Keyed only on the model and lifecycle; repeatOnLifecycle cancels the block when the app
    // drops below STARTED and runs it again, with a fresh EffectsCollectJob, when it returns.
    LaunchedEffect(model, lifecycle) {
        lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            EffectsCollectJob(model, scope, exporter, audio, lifecycle, stack, context, soundEnabled, recording, snackbar).run(this)
        }
    }
    // The entry decides the layout: APP shows the bars, pages and dialogs; GOOGLE shows the
    // Google-only sign-in; any other entry shows onboarding for that step, with no bars or
    // dialogs.
    val entry = AccountEntryPolicy.entry(state.cloud, state.hasPin, state.family.children.isNotEmpty(), state.parent)
    val signedOut = entry != AccountEntry.APP
    // An empty stack, or a top key that is not a Page, counts as the home screen.
    val screen = (stack.lastOrNull() as? Page)?.screen ?: Screen.HOME
    // True only while progress exists and its phase is not DONE; null or finished progress hides
    // the cancel panel.
    val generating = state.storyGenerationProgress.let { it != null && it.phase != StoryGenerationPhase.DONE }
    Scaffold(
        topBar = {
            if (!signedOut) TopAppBar(
                title = {},
                navigationIcon = { if (stack.size > 1) IconButton({ dispatch(Action.Back) }, content = backIcon) },
                actions = {
                    CoinPill(state.family.wallet.balance)
                    IconButton({ dispatch(Action.Go(Screen.CHILDREN)) }, content = childSelectIcon)
                    IconButton({ dispatch(Action.Go(if (state.parent) Screen.PARENT else Screen.PIN)) }, content = parentSectionIcon)
                },
            )
        },
        bottomBar = {
            if (!signedOut && screen in mainScreens) LumiNavigationBar(screen, { dispatch(Action.Go(it)) })
            else if (!signedOut && screen == Screen.TOPIC && generating) Panel {
                // Shown instead of the tabs only on the topic page while generating; the button
                // dispatches CancelGeneration.
                StoriesGenerationProgress(state.storyGenerationProgress)
                TextButton({ dispatch(Action.CancelGeneration) }, content = cancelButtonLabel)
            }
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { padding ->
        Box(Modifier.padding(padding).fillMaxSize()) {
            // The callbacks are, in order: Google sign-in, a cloud refresh, and the
            // voice-unavailable snackbar, which runs locally without going through the model.
            if (entry == AccountEntry.GOOGLE) GoogleOnlyLoginScreen(
                state,
                { dispatch(Action.GoogleLogin) },
                { dispatch(Action.RefreshCloud) },
                { scope.launch { ShowVoiceUnavailableSnackbarJob(snackbar).run() } },
            ) else if (signedOut) OnboardingScreen(entry, state, dispatch) else NavDisplay(
                stack,
                onBack = { dispatch(Action.Back) },
                entryProvider = entryProvider(UnknownScreenFallback) {
                    // Every destination is a Page keyed by DefaultContentKeyProvider; keys of any
                    // other type go to UnknownScreenFallback.
                    entry<Page>(DefaultContentKeyProvider) { page -> PageContent(page.screen, state, dispatch) }
                },
            )
            // Placed after the content in the Box so the sparkle draws over it, on signed-out
            // screens too.
            SuccessSparkle(state.celebration, LocalReducedMotion.current)
        }
    }
    // Tapping outside and the finish-task button both pass goHome false; only the confirm button
    // passes true.
    if (!signedOut && state.breakSuggested) AlertDialog(
        onDismissRequest = { dispatch(Action.BreakDismiss(goHome = false)) },
        confirmButton = { TextButton({ dispatch(Action.BreakDismiss(goHome = true)) }, content = toMainButtonLabel) },
        dismissButton = { TextButton({ dispatch(Action.BreakDismiss(goHome = false)) }, content = finishTaskButtonLabel) },
        title = takeBreakTitle,
        text = trainedWellText,
    )
    // A blank error shows no dialog; tapping outside and the button both clear it through
    // DismissError.
    if (!signedOut && state.error.isNotBlank()) AlertDialog(
        onDismissRequest = { dispatch(Action.DismissError) },
        confirmButton = { TextButton({ dispatch(Action.DismissError) }, content = understoodButtonLabel) },
        title = letsFigureOutTitle,
        text = { Text(state.error) },
    )
}

/** The composable of each page. */
@Composable
private fun PageContent(screen: Screen, state: LumiUiState, dispatch: (Action) -> Unit) {
    // Called before the when, so it runs on every page and receives true only on the notebook
    // page.
    LearningScreenAwake(screen == Screen.NOTEBOOK)
    // Screens not listed here render nothing.
    when (screen) {
        Screen.HOME -> HomeScreen(state, dispatch)
        Screen.LESSONS -> LessonsScreen(state, dispatch)
        // The topic page gets the desired page count, a setter that dispatches StoryPages with the
        // chosen count, and the live generation progress.
        Screen.TOPIC -> TopicScreen(state, dispatch, state.desiredStoryPages, { dispatch(Action.StoryPages(it)) }, state.storyGenerationProgress)
        Screen.MY_STORIES -> ReadingShelfScreen(state, dispatch)
        Screen.READING -> ReadingScreen(state, dispatch)
        Screen.MATH -> MathScreen(state, dispatch)
        Screen.NOTEBOOK -> NotebookScreen(state, dispatch)
        Screen.GAMES -> GamesScreen(state, dispatch)
        Screen.SHOP_SETUP -> ShopSetupScreen(state, dispatch)
        // These seven games share one screen that is told which game to show.
        Screen.CLOCK, Screen.SHOP, Screen.MEMORY, Screen.PATTERN, Screen.CONTEXT, Screen.SEQUENCE, Screen.ROBOT -> GameScreen(screen, state, dispatch)
        // Back leaves the page only from the HOME phase; from any other phase it first returns to
        // the vocabulary home.
        Screen.VOCABULARY -> VocabularyScreen(
            state.vocabulary,
            VocabularyCallbacks(
                startAssessment = { dispatch(Action.StartVocabularyAssessment) },
                startPractice = { dispatch(Action.StartVocabularyPractice) },
                answer = { dispatch(Action.AnswerVocabulary(it)) },
                next = { dispatch(Action.NextVocabulary) },
                retry = { dispatch(Action.RetryVocabulary) },
                back = { dispatch(if (state.vocabulary.phase == VocabularyPhase.HOME) Action.Back else Action.VocabularyHome) },
            ),
        )
        Screen.DAILY -> DailyScreen(state, dispatch)
        Screen.PROGRESS -> ProgressScreen(state, dispatch)
        Screen.REWARDS -> RewardsScreen(state, dispatch)
        Screen.WORDS -> WordsScreen(state, dispatch)
        Screen.PIN -> PinScreen(state, dispatch)
        // Without parent mode the parent page shows the PIN page, so reaching it on the stack
        // still asks for the PIN.
        Screen.PARENT -> if (state.parent) ParentScreen(state, dispatch) else PinScreen(state, dispatch)
        Screen.CHILDREN -> ChildrenScreen(state, dispatch)
        Screen.ACCOUNT -> AccountScreen(state, dispatch)
        Screen.PAIRING -> PairingScreen(state, dispatch)
        else -> Unit
    }
}
