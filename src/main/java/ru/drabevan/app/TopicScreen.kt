/*
 * Builds the story-creation screen in Compose. It has a topic field, topic chips taken from a
 * comma-separated setting, voice dictation of the topic, a page-count stepper, a world picker and
 * the generate button. Controls never change state themselves: each one sends an Action through
 * dispatch, or calls onDesiredPagesChange for the page count, and the screen redraws from the new
 * LumiUiState. The generating flag is computed once in TopicScreen and passed down, so the text
 * field, chips, microphone button and stepper all lock together while a story is in progress.
 */
package ru.drabevan.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material.icons.outlined.Remove
import androidx.compose.material.icons.outlined.Stop
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ru.drabevan.model.StoryGenerationPhase
import ru.drabevan.model.StoryGenerationProgress
import ru.drabevan.model.StoryPolicy

/**
 * The page count belongs to the caller. The screen only reports a requested value through
 * onDesiredPagesChange, so with the default no-op handler the stepper keeps showing desiredPages.
 */
@Composable
fun TopicScreen(
    state: LumiUiState,
    dispatch: (Action) -> Unit,
    desiredPages: Int = 2,
    onDesiredPagesChange: (Int) -> Unit = {},
    generationProgress: StoryGenerationProgress? = null,
) {
    // A story is being generated while the app is busy or a non-finished generation phase is reported.
    val generating = state.busy.isNotEmpty() ||
        (generationProgress != null && generationProgress.phase != null &&
            generationProgress.phase != StoryGenerationPhase.DONE)
    ScreenColumn(Modifier.semantics(mergeDescendants = false) { contentDescription = "Создание истории" }) {
        Heading("О чём почитаем?", "Расскажи свою идею или выбери тему")
        // Every edit sends the whole current text as Action.Topic, so the field shows only what
        // the state holds after dispatch.
        OutlinedTextField(
            state.topic,
            { dispatch(Action.Topic(it)) },
            Modifier.fillMaxWidth(),
            enabled = !generating,
            label = { Text("Тема") },
            minLines = 2,
            shape = RoundedCornerShape(18.dp),
        )
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Entries are trimmed and blank ones are dropped. For example, "звери, космос,, "
            // gives two chips, and an empty setting gives no chips. Tapping a chip replaces the
            // whole topic text rather than adding to it.
            state.settings.allowedTopics.split(',').map { it.trim() }.filter { it.isNotBlank() }
                .forEach { topic ->
                    SuggestionChip(
                        onClick = { dispatch(Action.Topic(topic)) },
                        label = { Text(topic) },
                        enabled = !generating,
                    )
                }
        }
        TopicMicrophone(state, generating, dispatch)
        StoryPagePicker(desiredPages, onDesiredPagesChange, !generating)
        WorldPicker(state, dispatch)
        // Generation needs both conditions: nothing is in progress, and state.canGenerate is true.
        PrimaryButton(
            "Создать историю",
            { dispatch(Action.GenerateStory) },
            enabled = !generating && state.canGenerate,
            icon = Icons.Outlined.AutoAwesome,
        )
        // The hint appears only when canGenerate is false. It does not depend on generating, so a
        // story that is already running does not show it.
        if (!state.canGenerate) Text(
            "Для новой истории нужны интернет и подключённый аккаунт семьи. Готовые истории доступны без интернета.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

@Composable
private fun StoryPagePicker(value: Int, onValueChange: (Int) -> Unit, enabled: Boolean) {
    // The value is clamped so the label and both buttons stay within 1..MAX_PAGES even if the
    // caller passes a value outside it. For example, 0 is shown as 1, minus is disabled, and plus
    // requests 2.
    val current = value.coerceIn(1, StoryPolicy.MAX_PAGES)
    Column(
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text("Сколько страниц?", style = MaterialTheme.typography.titleMedium)
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // This button is disabled at 1, so it never asks for fewer than one page.
            CircularControl(
                Icons.Outlined.Remove,
                "Уменьшить число страниц",
                { onValueChange(current - 1) },
                enabled = enabled && current > 1,
            )
            // The number and its word are described as one phrase for accessibility, for example
            // "Число страниц: 3".
            Column(
                Modifier
                    .weight(1f)
                    .semantics(mergeDescendants = false) {
                        contentDescription = "Число страниц: $current"
                    },
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    current.toString(),
                    style = MaterialTheme.typography.headlineLarge,
                    fontFamily = numberFont,
                    fontWeight = FontWeight.Medium,
                )
                // Picks the Russian plural form: 1 takes the singular, 2 to 4 take "страницы", and
                // every other value up to the cap takes "страниц", for example 5 or 12.
                val label = when (current) {
                    1 -> "страница"
                    in 2..4 -> "страницы"
                    else -> "страниц"
                }
                Text(
                    label,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // This button is disabled at MAX_PAGES, so the caller is never asked for more than the
            // cap.
            CircularControl(
                Icons.Outlined.Add,
                "Увеличить число страниц",
                { onValueChange(current + 1) },
                enabled = enabled && current < StoryPolicy.MAX_PAGES,
            )
        }
        Text(
            "От 1 до 20 страниц. Длина истории и сложность чтения выбираются отдельно.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * Shows exactly one of three branches, checked in order: preparing, then listening, then idle. If
 * both preparing and listening are true, the preparing view wins. Both active branches stop
 * through Action.StopListening.
 */
@Composable
private fun TopicMicrophone(state: LumiUiState, generating: Boolean, dispatch: (Action) -> Unit) {
    Column(
        verticalArrangement = Arrangement.spacedBy(7.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        val speech = state.reading
        if (speech.preparing) {
            MicrophonePreparing(
                onCancel = { dispatch(Action.StopListening) },
            )
        } else if (speech.listening) {
            SpeechAudioMeter(speech.audioLevel, Modifier.fillMaxWidth())
            TonalButton(
                "Закончить диктовку",
                { dispatch(Action.StopListening) },
                icon = Icons.Outlined.Stop,
            )
            // Adds the text recognised so far after the prompt, so the child sees dictation appear
            // as they speak.
            Feedback("Слушаю твою идею… " + speech.heard)
        } else {
            // An error is shown only in the idle branch and only when it is not blank. It
            // disappears as soon as listening starts again.
            if (speech.listeningError.isNotBlank()) {
                Text(
                    speech.listeningError,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Dictation can start only when no story is being generated, the speech models are
            // ready and not being prepared, and nothing is being spoken aloud.
            TonalButton(
                "Сказать тему вслух",
                { dispatch(Action.StartTopicVoice) },
                enabled = !generating &&
                    !state.preparingModels &&
                    state.speechModelsReady &&
                    !speech.speaking,
                icon = Icons.Outlined.Mic,
            )
            // The preparing check comes first, so at most one of the two hints is shown, and
            // neither is shown once the models are ready.
            if (state.preparingModels) Text(
                "Подготавливаем распознавание… Тему можно написать.",
                style = MaterialTheme.typography.bodySmall,
            )
            else if (!state.speechModelsReady) Text(
                "Распознавание пока не готово. Тему можно написать.",
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
