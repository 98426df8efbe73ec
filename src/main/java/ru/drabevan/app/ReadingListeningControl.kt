/*
 * Shows the microphone status area under a story: one status line plus at most one action, chosen
 * from the reading state, with each action sent back through dispatch as an Action.
 * ReadingListeningControl picks a single branch in a fixed priority order: finished, preparing,
 * listening, error, paused, speaking, then idle. The preparing branch uses MicrophonePreparing,
 * and the listening branch uses SpeechAudioMeter, which keeps its own rolling history of recent
 * audio levels between recompositions.
 */
package ru.drabevan.app

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material.icons.outlined.Pause
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Stop
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlin.math.max
import ru.drabevan.model.ReadingAligner

/**
 * Draws a row of 12 rounded bars from the most recent audio levels, with the newest at the right
 * edge.
 */
@Composable
fun SpeechAudioMeter(audioLevel: Float, modifier: Modifier = Modifier) {
    // NaN or infinite levels become 0, and other values are clamped into 0..1, so 1.4 draws as 1
    // and -0.2 draws as 0.
    val clampedLevel = if (audioLevel.isFinite()) audioLevel.coerceIn(0f, 1f) else 0f
    // Remembered without a key, so the history survives recomposition. It starts as 12 flat bars.
    val levels = remember {
        mutableStateOf(List(12) { 0f })
    }
    // Keyed on the clamped value, so this runs only when the level changes; a repeated identical
    // level adds no new bar. drop(1) plus one append keeps the list at exactly 12 entries.
    LaunchedEffect(clampedLevel) {
        // Shift the waveform left and append the newest level.
        levels.value = levels.value.drop(1) + clampedLevel
    }
    Canvas(
        modifier
            .height(28.dp)
            .semantics {
                contentDescription = "Уровень звука микрофона"
                // Reports only the current clamped level to accessibility services as a 0..1
                // progress value, not the whole history.
                progressBarRangeInfo = ProgressBarRangeInfo(clampedLevel, 0f..1f)
            },
    ) {
        val gapPx = 4.dp.toPx()
        val currentLevels = levels.value
        // Splits the width left after the 11 gaps evenly across 12 bars. For example, 96px wide
        // with 4px gaps gives (96 - 44) / 12 ≈ 4.33px per bar; very narrow canvases are floored at
        // 1px.
        val barWidth = (
            (size.width - gapPx * (currentLevels.size - 1)) /
                currentLevels.size.toFloat()
            ).coerceAtLeast(1f)
        currentLevels.forEachIndexed { index, amplitude ->
            val barHeight = max(2.dp.toPx(), size.height * amplitude)
            // Levels at or below 0.015 count as silence and are drawn faded.
            drawRoundRect(
                color = if (amplitude > 0.015f) Pine else Pine.copy(alpha = 0.18f),
                topLeft = Offset(index * (barWidth + gapPx), (size.height - barHeight) / 2f),
                size = Size(barWidth, barHeight),
                cornerRadius = CornerRadius(barWidth / 2f),
            )
        }
    }
}

/**
 * The text is a polite live region, so screen readers announce it without interrupting. Only the
 * close control calls onCancel.
 */
@Composable
fun MicrophonePreparing(modifier: Modifier = Modifier, onCancel: () -> Unit) {
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CircularProgressIndicator(Modifier.size(24.dp), strokeWidth = 2.dp)
        Text(
            "Запускаем микрофон…",
            modifier = Modifier.weight(1f).semantics { liveRegion = LiveRegionMode.Polite },
            style = MaterialTheme.typography.bodyMedium,
        )
        CircularControl(
            Icons.Outlined.Close,
            "Отменить запуск микрофона",
            onCancel,
        )
    }
}

/**
 * cursorPage is where reading will resume and visiblePage is the page on screen; they only affect
 * the idle message.
 */
@Composable
fun ReadingListeningControl(
    state: LumiUiState,
    cursorPage: Int,
    visiblePage: Int,
    dispatch: (Action) -> Unit,
    modifier: Modifier = Modifier,
) {
    val reading = state.reading
    val story = reading.story
    // Tokenising the story is redone only when its text changes, not on every audio-level update.
    val wordCount = remember(story?.text) {
        story?.let { ReadingAligner.words(it.text).size } ?: 0
    }
    // The story counts as finished if it is flagged completed or the position has reached the word
    // count. The wordCount > 0 guard stops an empty text from counting as finished at position 0.
    // With 50 words, position 50 is finished and 49 is not.
    val storyFinished = story != null && (story.completed || wordCount > 0 && story.position >= wordCount)
    // Shared enable rule for both buttons that dispatch StartListening.
    val canStartListening = !state.preparingModels && state.speechModelsReady && !reading.speaking

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(7.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The first true branch wins, so an error or pause set while listening stays hidden until
        // listening ends.
        when {
            storyFinished -> {
                // The completed flag chooses one message, and reaching the last word chooses the
                // other.
                Text(
                    text = if (story?.completed == true) "История прочитана" else "Ты дошёл до конца истории.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodySmall,
                )
            }

            reading.preparing -> {
                // Cancelling dispatches the same StopListening action as pausing.
                MicrophonePreparing(onCancel = { dispatch(Action.StopListening) })
            }

            reading.listening -> {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        "Слушаю. Читай в своём темпе",
                        Modifier.weight(1f).semantics { liveRegion = LiveRegionMode.Polite },
                        color = Pine,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    SpeechAudioMeter(reading.audioLevel, Modifier.width(96.dp))
                }
                TonalButton(
                    text = "Пауза",
                    icon = Icons.Outlined.Pause,
                    onClick = { dispatch(Action.StopListening) },
                )
            }

            // A blank error string means there is no error to show.
            reading.listeningError.isNotBlank() -> {
                Text(
                    reading.listeningError,
                    modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                    color = MaterialTheme.colorScheme.error,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodySmall,
                )
                PrimaryButton(
                    "Попробовать снова",
                    { dispatch(Action.StartListening) },
                    enabled = canStartListening,
                    icon = Icons.Outlined.Refresh,
                )
            }

            reading.readingPaused -> {
                Text(
                    "Чтение на паузе",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                PrimaryButton(
                    "Продолжить чтение",
                    { dispatch(Action.StartListening) },
                    enabled = canStartListening,
                    icon = Icons.Outlined.Mic,
                )
            }

            // Reached only when not listening, not in error and not paused, since those branches
            // come first.
            reading.speaking -> {
                Text(
                    "Слушаем. Затем продолжим чтение",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodySmall,
                )
                TonalButton(
                    text = "Остановить озвучивание",
                    icon = Icons.Outlined.Stop,
                    onClick = { dispatch(Action.StopSpeaking) },
                )
            }

            else -> {
                // The idle state shows no button, only the highest-priority explanation: model
                // preparation, then model readiness, then a page mismatch.
                Text(
                    text = when {
                        state.preparingModels -> "Подготавливаем распознавание…"
                        !state.speechModelsReady -> "Распознавание пока не готово. Можно читать самостоятельно."
                        // cursorPage is shown plus one, so cursorPage 2 reads as page 3.
                        cursorPage != visiblePage -> "Чтение продолжится со страницы ${cursorPage + 1}. Микрофон включится автоматически."
                        else -> "Микрофон включится автоматически. Читай в своём темпе."
                    },
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}
