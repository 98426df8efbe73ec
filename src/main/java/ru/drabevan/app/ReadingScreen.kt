/*
 * Shows one story page by page and lets a child read it aloud while a microphone route tracks the
 * reading position. ReadingScreen takes the UI state, paginates the story and highlights words
 * around story.position. Every user action goes out through dispatch. While the story is
 * unfinished, dispatch is wrapped by readingMicrophoneRoute, which binds the microphone to the
 * lifecycle: ON_START activates the route and ON_STOP deactivates it. One ReadingRouteBindingState
 * is shared by the lifecycle observer, the permission callback and the disposable, so a permission
 * result can tell which kind of start it answers and whether the route is still active.
 */
package ru.drabevan.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowForward
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import android.Manifest
import android.content.pm.PackageManager
import android.view.View
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.TextButton
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.launch
import ru.drabevan.model.ReadingAligner
import ru.drabevan.model.ReadingPages

/**
 * Content lambdas are held as top-level values so every call site passes the same instance instead
 * of building a new lambda.
 */
internal val aboutAuthorAndRightsText: @Composable RowScope.() -> Unit = { Text("Об авторе и правах") }

internal val emptyHistoryText: @Composable ColumnScope.() -> Unit = {
    Text("В этой истории пока нет текста.")
}

internal val explainSimplerText: @Composable RowScope.() -> Unit = { Text("Объясни ещё проще") }

internal val tuneIcon: @Composable () -> Unit = { Icon(Icons.Outlined.Tune, contentDescription = null) }

internal val bySyllablesText: @Composable () -> Unit = { Text("По слогам") }

internal val stressText: @Composable () -> Unit = { Text("Ударения") }

internal val emptySurfaceContent: @Composable () -> Unit = {}

/**
 * The swatches match the word backgrounds in ReadingScreen: mint marks words before the cursor and
 * sky marks the word at it. The mint swatch gets a mintInk border; the other gets pine.
 */
internal val readingLegend: @Composable FlowRowScope.() -> Unit = {
    listOf("Подтверждено" to mint, "Читаем сейчас" to sky).forEach { (label, color) ->
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            Surface(
                modifier = Modifier.size(12.dp),
                shape = MaterialTheme.shapes.small,
                color = color,
                border = BorderStroke(1.dp, if (color == mint) mintInk else pine),
                content = emptySurfaceContent,
            )
            Text(label, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

internal val goToReadingPlaceContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.AutoMirrored.Outlined.ArrowForward, contentDescription = null, modifier = Modifier.size(18.dp))
    Spacer(Modifier.width(6.dp))
    Text("К месту чтения")
}

internal val tapUnknownWordHint: @Composable ColumnScope.() -> Unit = {
    Text("Нажми на незнакомое слово во время чтения. Его объяснение появится здесь.")
}

internal val listenButtonText: @Composable RowScope.() -> Unit = { Text("Послушать") }

/**
 * The story being read: its pages with the words already read and the word to read next marked,
 * the microphone that follows the reading, syllables and stress, word explanations and listening.
 */
@Composable
fun ReadingScreen(state: LumiUiState, dispatch: (Action) -> Unit) {
    val reading = state.reading
    // Without a story nothing is composed at all.
    val story = reading.story ?: return
    // Stories with a book keep their line breaks; the pages are rebuilt only when the text, the
    // requested page count or the book changes.
    val pages = remember(story.text, story.requestedPages, story.book) {
        ReadingPages.paginate(story.text, requestedPages = story.requestedPages, preserveLineBreaks = story.book != null)
    }
    // The word count is used only to decide whether the reading is finished.
    val words = remember(story.text) { ReadingAligner.words(story.text).size }
    val snackbar = remember { SnackbarHostState() }
    val scroll = rememberScrollState()
    var tools by remember { mutableStateOf(false) }
    var rights by remember { mutableStateOf(false) }
    // A 40-word story is finished at position 40 but not at 39. When the aligner finds no words
    // the position test is skipped, so only the completed flag counts.
    val finished = story.completed || words > 0 && story.position >= words
    // The microphone follows the reading only while there is something left to read.
    val listen = if (finished) dispatch else readingMicrophoneRoute(ReadingRouteKey(state.childId, story.id), dispatch, snackbar)
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        // Returning from the Box here also skips the snackbar host and the rights dialog.
        if (pages.isEmpty()) {
            Column(Modifier.widthIn(max = 720.dp).padding(20.dp)) { Panel(content = emptyHistoryText) }
            return@Box
        }
        // A stored index outside the pages is clamped: pageIndex 7 with 5 pages shows page 4, and
        // a negative index shows page 0.
        val visiblePage = reading.pageIndex.coerceIn(0, pages.lastIndex)
        val cursorPage = ReadingPages.pageForPosition(pages, story.position)
        val page = pages[visiblePage]
        // The geometry is rebuilt for each visible page, so word positions from the previous page
        // are not reused.
        val geometry = remember(visiblePage) { ReadingLineGeometry() }
        // The lexicon revision is a remember key below, so stress marks and the coverage message
        // are recomputed when the lexicon changes.
        val revision by ReadingStressLexicon.revision.collectAsState()
        // Warming restarts whenever the page changes or stress is switched on.
        LaunchedEffect(page, reading.stress) { if (reading.stress) ReadingStressLexicon.warm(page.paragraphs.flatMap { it.words.map { word -> word.text } }) }
        // Keeps the line being read in view while the microphone moves the cursor along.
        val cursorTop = geometry.lineTops[story.position]
        // Scrolls so the cursor line sits 160 px below the top, clamped at 0: a line top of 500
        // scrolls to 340, and one of 100 scrolls to 0. No scroll happens while the line top is
        // unknown.
        LaunchedEffect(cursorTop) { if (cursorTop != null) scroll.animateScrollTo((cursorTop - 160).coerceAtLeast(0)) }
        // The positioning callback is placed before the padding, so geometry gets the scrolling
        // content's coordinates; each word reports its own coordinates through positionWord.
        Column(
            Modifier.widthIn(max = 720.dp).fillMaxWidth().verticalScroll(scroll).onGloballyPositioned(geometry::positionContent).padding(horizontal = 20.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // Page numbers shown to the reader are one-based.
            Heading(story.topic, "Страница ${visiblePage + 1} из ${pages.size}")
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                IconButton({ tools = !tools }, Modifier.semantics { contentDescription = "Настройки чтения" }, content = tuneIcon)
                // The rights dialog at the bottom of the Box is opened only from here, and only
                // for stories with a book.
                if (story.book != null) TextButton({ rights = true }, content = aboutAuthorAndRightsText)
            }
            if (tools) FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FilterChip(reading.syllables, { dispatch(Action.ToggleSyllables) }, bySyllablesText)
                FilterChip(reading.stress, { dispatch(Action.ToggleStress) }, stressText)
            }
            // The coverage message is recomputed only when the page or the lexicon revision
            // changes.
            if (reading.stress) Text(
                remember(page, revision) { readingStressCoverage(page.paragraphs.flatMap { it.words.map { word -> word.text } }).message },
                style = MaterialTheme.typography.bodySmall,
            )
            FlowRow(horizontalArrangement = Arrangement.spacedBy(16.dp), content = readingLegend)
            Panel {
                page.paragraphs.forEach { paragraph ->
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        paragraph.words.forEach { word ->
                            val shown = remember(word.text, reading.stress, reading.syllables, revision) {
                                decorateReadingWord(word.text, reading.stress, reading.syllables, pine)
                            }
                            Text(
                                shown,
                                Modifier
                                    .onGloballyPositioned { geometry.positionWord(word.index, it) }
                                    .background(if (word.index < story.position) mint else if (word.index == story.position) sky else Color.Transparent, MaterialTheme.shapes.small)
                                    .clickable { dispatch(Action.Word(ReadingAligner.words(word.text).firstOrNull() ?: word.text, word.index)) }
                                    .padding(horizontal = 2.dp),
                                style = MaterialTheme.typography.headlineSmall,
                            )
                        }
                    }
                }
            }
            // Offers a jump back when the reader has paged away from the page holding the cursor.
            if (cursorPage != visiblePage) TextButton({ dispatch(Action.GoReadingPage(cursorPage)) }, content = goToReadingPlaceContent)
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                // The arrows are disabled at either end, so these buttons only request page
                // indices inside the range.
                CircularControl(Icons.AutoMirrored.Outlined.ArrowBack, "Предыдущая страница", { dispatch(Action.GoReadingPage(visiblePage - 1)) }, enabled = visiblePage > 0)
                // Speech gets the page words joined by spaces, with paragraphs joined by newlines;
                // the button stays disabled while speaking is in progress.
                FilledTonalButton(
                    { dispatch(Action.Speak(page.paragraphs.joinToString("\n") { paragraph -> paragraph.words.joinToString(" ") { it.text } })) },
                    Modifier.weight(1f),
                    enabled = !reading.speaking,
                    content = listenButtonText,
                )
                CircularControl(Icons.AutoMirrored.Outlined.ArrowForward, "Следующая страница", { dispatch(Action.GoReadingPage(visiblePage + 1)) }, enabled = visiblePage < pages.lastIndex)
            }
            // The control gets the wrapped dispatch, so a manual start passes the permission check
            // in readingMicrophoneRoute.
            ReadingListeningControl(state, cursorPage, visiblePage, listen)
            // The finish button appears only on the last page of an unfinished story.
            if (!story.completed && visiblePage == pages.lastIndex) PrimaryButton("Завершить чтение", { dispatch(Action.CompleteReading) })
            if (reading.word.isBlank()) Panel(color = lavender, content = tapUnknownWordHint) else Panel(color = lavender) {
                Text(reading.word, style = MaterialTheme.typography.titleMedium)
                if (reading.defining) LinearProgressIndicator(Modifier.fillMaxWidth()) else Text(reading.definition)
                // The exact word is looked up in the family's saved words; the mark button appears
                // only for a saved word, and its label depends on whether that word is learned.
                val saved = state.family.words.firstOrNull { it.word == reading.word }
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    TextButton({ dispatch(Action.SimplerDefinition) }, enabled = !reading.defining, content = explainSimplerText)
                    if (saved != null) TextButton({ dispatch(Action.MarkWord(saved)) }) { Text(if (saved.learned) "Снова учить" else "Запомнил") }
                    TextButton({ dispatch(Action.CloseDefinition) }) { Text("Закрыть") }
                }
            }
        }
        // Hosts the microphone-denied message shown from the permission callback.
        SnackbarHost(snackbar, Modifier.align(Alignment.BottomCenter))
        // Dismissing the dialog clears the local flag.
        story.book?.let { if (rights) BookRightsDialog(it) { rights = false } }
    }
}

/**
 * Binds the microphone to the reading page while it is on screen and started: asks for the
 * microphone once, tells the model when the route is active and starts the reading automatically
 * once per activation. Returns the dispatch for the listening control, which asks for the
 * microphone again before a manual start.
 */
@Composable
private fun readingMicrophoneRoute(key: ReadingRouteKey, dispatch: (Action) -> Unit, snackbar: SnackbarHostState): (Action) -> Unit {
    val context = LocalContext.current
    val view = LocalView.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val scope = rememberCoroutineScope()
    // Remembered across recompositions and shared by the lifecycle observer, the permission
    // callback and the disposable.
    val route = remember { ReadingRouteBindingState() }
    // Wrapped in updated state so the long-lived observer and launcher callback always call the
    // newest dispatch rather than the one from the first composition.
    val latestDispatch by rememberUpdatedState(dispatch)
    val routeActive = rememberUpdatedState { routeKey: ReadingRouteKey, active: Boolean ->
        latestDispatch(Action.ReadingRouteActive(routeKey.childId, routeKey.storyId, active))
    }
    // A grant already reported by the launcher counts without asking the system again.
    fun granted() = route.grantedBySystem ||
        ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
    // Each activation delivers the automatic start at most once, even if both the ON_START path
    // and a permission result reach it; the next ON_START builds a fresh activation.
    fun startOnce(activation: ReadingRouteActivation) {
        if (activation.automaticStartDelivered) return
        activation.automaticStartDelivered = true
        latestDispatch(Action.AutomaticReadingStart(activation.key.childId, activation.key.storyId))
    }
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { allowed ->
        val active = route.active
        val manual = route.manualStart == active?.key
        val automatic = route.pendingPermission == active?.key
        // All pending request state is cleared first, so a later ask can launch a new request.
        route.permissionRequested = false
        route.pendingPermission = null
        route.manualStart = null
        route.grantedBySystem = allowed
        // A denial stops the automatic request on later ON_START events, but a manual start still
        // asks again.
        route.permissionDenied = !allowed
        // Denial is handled first. A result for an inactive route is dropped, and a manual request
        // is served before an automatic one.
        when {
            !allowed -> {
                latestDispatch(Action.MicrophonePermissionDenied)
                scope.launch { showMicrophonePermissionSnackbar(snackbar) }
            }
            active == null -> Unit
            manual -> latestDispatch(Action.StartListening)
            automatic -> startOnce(active)
        }
    }
    fun ask(routeKey: ReadingRouteKey, manual: Boolean) {
        // Only one request runs at a time, and asks are ignored until its result arrives. The key
        // is stored in the manual or automatic slot so the result knows which start to perform.
        if (route.permissionRequested) return
        route.permissionRequested = true
        if (manual) route.manualStart = routeKey else route.pendingPermission = routeKey
        permission.launch(Manifest.permission.RECORD_AUDIO)
    }
    // The effect restarts when the route key or lifecycle changes. Adding the observer also
    // replays ON_START on a lifecycle that is already started, so activation happens at once.
    DisposableEffect(key, lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_START && route.active == null) {
                // The current keep-screen-on flag is saved so deactivation can restore it.
                val activation = ReadingRouteActivation(key, view.keepScreenOn)
                route.active = activation
                view.keepScreenOn = true
                routeActive.value(key, true)
                // Starts at once when granted; otherwise asks automatically, unless the user
                // denied the microphone before.
                if (granted()) startOnce(activation) else if (!route.permissionDenied) ask(key, false)
            } else if (event == Lifecycle.Event.ON_STOP) {
                deactivateReadingRouteMicrophoneBinding(route, view, routeActive)
            }
        }
        lifecycle.addObserver(observer)
        ReadingRouteMicrophoneDisposable(lifecycle, observer, route, view, routeActive)
    }
    // Only StartListening without permission is diverted to a manual request; every other action
    // goes straight to dispatch.
    return { action -> if (action == Action.StartListening && !granted()) ask(key, true) else dispatch(action) }
}

/** Ends the route's activation: the screen may sleep again and the model stops the microphone. */
internal fun deactivateReadingRouteMicrophoneBinding(route: ReadingRouteBindingState, view: View, routeActive: State<(ReadingRouteKey, Boolean) -> Unit>) {
    // Does nothing without an activation, so a second call after ON_STOP changes nothing.
    val active = route.active ?: return
    route.active = null
    // Restores the flag saved at activation instead of clearing it, so a keep-screen-on set before
    // the route activated stays in place.
    view.keepScreenOn = active.previousScreenFlag
    routeActive.value(active.key, false)
}
