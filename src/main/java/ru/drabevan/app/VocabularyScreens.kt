/*
 * Renders the vocabulary section as one centred lazy list whose items are picked from a
 * VocabularyUiState. A back button always comes first, followed by a loading, error, home,
 * question or result branch. All user actions go out through VocabularyCallbacks. The only state
 * the screen keeps itself is a per-question flag that locks the answer buttons after a tap.
 * Assessment and practice share one question view: the phase decides its headings and counters,
 * and whether the trainingResult feedback appears. The result branch splits on whether an
 * assessmentResult exists.
 */
package ru.drabevan.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowForward
import androidx.compose.material.icons.outlined.AutoStories
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.CompareArrows
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Explore
import androidx.compose.material.icons.outlined.HelpOutline
import androidx.compose.material.icons.outlined.Lightbulb
import androidx.compose.material.icons.outlined.RadioButtonChecked
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Spa
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import ru.drabevan.model.Coins
import ru.drabevan.model.VocabularyOption
import ru.drabevan.model.VocabularyQuestion
import ru.drabevan.model.VocabularySkillProfile

/**
 * Branch order sets priority: loading beats error, and error beats phase. For example,
 * loading=true with a non-blank error shows only the spinner, and an error hides the phase content
 * whatever the phase is. The back item stays above every branch.
 */
@Composable
fun VocabularyScreen(
    state: VocabularyUiState,
    callbacks: VocabularyCallbacks,
    modifier: Modifier = Modifier,
) {
    // The list is capped at 720dp, so on wide screens TopCenter keeps it centred horizontally and
    // pinned to the top.
    Box(
        modifier.fillMaxSize(),
        contentAlignment = Alignment.TopCenter,
    ) {
        LazyColumn(
            Modifier.widthIn(max = 720.dp).fillMaxSize(),
            contentPadding = PaddingValues(horizontal = 20.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // Every item gets a fixed string key, so LazyColumn can match items across
            // recompositions and keep their remembered state.
            item("vocabulary-back") {
                TextButton(onClick = callbacks.back) { Text("Назад") }
            }
            when {
                state.loading -> item("vocabulary-loading") {
                    Panel {
                        Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
                            CircularProgressIndicator()
                        }
                    }
                }

                // isNotBlank means an error made only of whitespace counts as no error, so the
                // phase content is shown instead.
                state.error.isNotBlank() -> item("vocabulary-error") {
                    Panel {
                        Text(
                            state.error,
                            color = MaterialTheme.colorScheme.error,
                            modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                        )
                        PrimaryButton("Попробовать снова", callbacks.retry, icon = Icons.Outlined.Refresh)
                    }
                }

                // Any phase other than HOME or RESULT falls through to the question view, which
                // covers both assessment and practice.
                state.phase == VocabularyPhase.HOME -> vocabularyHome(state, callbacks)
                state.phase == VocabularyPhase.RESULT -> vocabularyResult(state, callbacks)
                else -> vocabularyQuestion(state, callbacks)
            }
        }
    }
}

/**
 * Builds the landing list in this order: heading, intro, optional skill summary, assessment entry,
 * practice entry, scope note. The two entries only forward startAssessment and startPractice; they
 * keep no state of their own.
 */
private fun LazyListScope.vocabularyHome(
    state: VocabularyUiState,
    callbacks: VocabularyCallbacks,
) {
    item("vocabulary-home-heading") {
        Heading("Словарь", "Понимание значений на уровне текста")
    }
    item("vocabulary-garden") {
        VerdantGarden(
            "Небольшие задания со словами в значении, контексте и синонимах.",
            "Без таймера, режима соревнования и сравнения с другими профилями.",
        )
    }
    // With no skill profile the summary item is left out entirely, with no placeholder.
    state.skill?.let { skill ->
        item("vocabulary-skill") { VocabularySkillSummary(skill) }
    }
    item("vocabulary-assessment-entry") {
        Panel(color = sky) {
            Heading(
                "Понимаю слова",
                "Небольшая проверка значений, контекста и синонимов",
            )
            Text("Около 20 вопросов. Без таймера. Можно ответить «Пока не знаю».")
            PrimaryButton("Начать проверку", callbacks.startAssessment, icon = Icons.Outlined.Explore)
        }
    }
    item("vocabulary-practice-entry") {
        Panel(color = mint) {
            Heading("Сад слов", "Примерно 10 заданий для небольшой практики")
            Text("Новые слова и повторение. После ответа увидишь объяснение.")
            TonalButton("Начать практику", callbacks.startPractice, icon = Icons.Outlined.Spa)
        }
    }
    item("vocabulary-scope") {
        InsightCard(
            "Пока мы проверяем понимание слов и не добавили отдельные чтения для ребёнка. " +
                "Предложенные материалы взрослый выбирает сам, с ним можно легко распечатать и построить обсуждение.",
            icon = Icons.Outlined.Description,
            accent = lavender,
        )
    }
}

/**
 * Emits exactly one item: the question itself, or a retry panel when currentQuestion is null.
 */
private fun LazyListScope.vocabularyQuestion(
    state: VocabularyUiState,
    callbacks: VocabularyCallbacks,
) {
    val question = state.currentQuestion
    if (question == null) {
        item("vocabulary-missing-question") {
            Panel {
                Text("Не удалось открыть вопрос.")
                PrimaryButton("Попробовать снова", callbacks.retry, icon = Icons.Outlined.Refresh)
            }
        }
        // The early return stops the question item from being built when there is no question.
        return
    }
    // The assessment id takes precedence over the training id. Putting both the source and the
    // question in the key gives each question its own item, so remembered state inside it starts
    // fresh. With both ids null the key reads "vocabulary-question-null-<id>", because Kotlin
    // string templates print null that way.
    val sourceId = state.assessment?.id ?: state.training?.id
    val questionId = question.id
    item("vocabulary-question-${sourceId}-$questionId") {
        VocabularyQuestionContent(state, question, callbacks)
    }
}

/**
 * A non-null assessmentResult means an assessment just finished; null means a practice run did.
 * Each case gets its own heading and body, and both end with the same two actions.
 */
private fun LazyListScope.vocabularyResult(
    state: VocabularyUiState,
    callbacks: VocabularyCallbacks,
) {
    val result = state.assessmentResult
    item("vocabulary-result-heading") {
        Heading(if (result == null) "Практика завершена" else "Что получилось")
    }
    if (result != null) {
        item("vocabulary-result-score") {
            Panel(color = mint) {
                Text("Уровень ${result.level} в Lumi", style = MaterialTheme.typography.headlineMedium)
                Text("${result.score} из ${result.total}", style = MaterialTheme.typography.titleLarge)
                Text(
                    "По словам этой проверки. Это не оценка всего словарного запаса.",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        // Each word group is emitted only when its list is non-empty, so an assessment with
        // nothing mastered shows no mastered panel.
        if (result.understoodWords.isNotEmpty()) {
            item("vocabulary-understood") {
                VocabularyWordGroup(
                    title = "Получилось в этой проверке",
                    words = result.understoodWords,
                    color = mint,
                )
            }
        }
        if (result.practiceWords.isNotEmpty()) {
            item("vocabulary-review") {
                VocabularyWordGroup(
                    title = "Потренируем",
                    words = result.practiceWords,
                    color = sky,
                )
            }
        }
        if (result.masteredWords.isNotEmpty()) {
            item("vocabulary-mastered") {
                VocabularyWordGroup(
                    title = "Закреплено практикой",
                    words = result.masteredWords,
                    color = lavender,
                )
            }
        }
    } else {
        // The practice summary reports only practiceAnsweredCount, with no correct count.
        item("vocabulary-practice-result") {
            Panel(color = mint) {
                Text(
                    "Ответов: ${state.practiceAnsweredCount}",
                    style = MaterialTheme.typography.titleLarge,
                )
                Text("Можно продолжить практику или вернуться к словам позже.")
            }
        }
        // After practice the skill profile is shown again when present, so progress made during
        // the run is visible.
        state.skill?.let { skill ->
            item("vocabulary-final-skill") { VocabularySkillSummary(skill) }
        }
    }
    item("vocabulary-result-actions") {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // From either result, "В сад слов" starts a new practice run, not a new assessment.
            PrimaryButton("В сад слов", callbacks.startPractice, icon = Icons.Outlined.Spa)
            SecondaryButton("Вернуться", callbacks.back)
        }
    }
}

/**
 * Draws one question with its options, the don't-know button, status text, and, in practice only,
 * feedback with a next button. Whether answering is allowed comes from the local flag together
 * with the state flags.
 */
@Composable
private fun VocabularyQuestionContent(
    state: VocabularyUiState,
    question: VocabularyQuestion,
    callbacks: VocabularyCallbacks,
) {
    // A change to the error text also gives a fresh false flag, so after a failed submit that sets
    // a new error the options become tappable again.
    val assessmentId = state.assessment?.id
    val trainingId = state.training?.id
    val questionId = question.id
    val errorText = state.error
    // Blocks repeated answers until the question or the error changes.
    val localAnswered = remember(assessmentId, trainingId, questionId, errorText) { mutableStateOf(false) }
    // trainingResult counts only in PRACTICE. During an assessment it is ignored, so no option is
    // marked correct and no feedback panel appears.
    val result = state.trainingResult.takeIf { state.phase == VocabularyPhase.PRACTICE }
    // Any one of the four sources turns off every option and the don't-know button: a local tap,
    // an in-flight submit, a confirmed answer, or a practice result.
    val alreadyAnswered = localAnswered.value || state.submitting || state.answerSubmitted || result != null

    // A null optionId stands for "Пока не знаю". Setting the flag before calling back triggers a
    // recomposition that disables the buttons.
    fun answer(optionId: String?) {
        if (!alreadyAnswered) {
            localAnswered.value = true
            callbacks.answer(optionId)
        }
    }

    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
        Heading(
            if (state.phase == VocabularyPhase.ASSESSMENT) "Понимаю слова" else "Сад слов",
        )
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The counter word follows the phase: "Вопрос" in assessment, "Задание" otherwise.
            // Both numbers come straight from state.
            Text(
                if (state.phase == VocabularyPhase.ASSESSMENT) {
                    "Вопрос ${state.questionNumber} из ${state.questionCount}"
                } else {
                    "Задание ${state.questionNumber} из ${state.questionCount}"
                },
                style = MaterialTheme.typography.labelLarge,
            )
            // Progress is passed as a lambda, so the indicator reads state.progress at draw time.
            LinearProgressIndicator(
                progress = { state.progress },
                modifier = Modifier.fillMaxWidth().semantics(mergeDescendants = false) {
                    contentDescription = "Прогресс заданий со словами"
                },
            )
        }
        // Kind is matched as a raw string: "synonym", "context", and any other value, which falls
        // back to the plain meaning style. The colour, icon and label below all use the same
        // three-way mapping.
        Panel(
            color = when (question.kind) {
                "synonym" -> lavender
                "context" -> mint
                else -> sky
            },
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    when (question.kind) {
                        "synonym" -> Icons.Outlined.CompareArrows
                        "context" -> Icons.Outlined.AutoStories
                        else -> Icons.Outlined.Lightbulb
                    },
                    contentDescription = null,
                    modifier = Modifier.size(22.dp),
                    tint = pine,
                )
                Text(
                    when (question.kind) {
                        "synonym" -> "Похожее по смыслу"
                        "context" -> "Слово в предложении"
                        else -> "Значение слова"
                    },
                    style = MaterialTheme.typography.labelLarge,
                )
            }
            Text(question.word, color = pine, style = MaterialTheme.typography.headlineMedium)
            Text(question.prompt, style = MaterialTheme.typography.titleMedium)
        }
        // An option is marked selected only once the answer is confirmed (answerSubmitted) and its
        // id matches selectedOptionId. It is marked correct only when a practice result names it,
        // so during an assessment correct is always false.
        question.options.forEach { option ->
            VocabularyAnswerOption(
                option = option,
                selected = state.answerSubmitted && state.selectedOptionId == option.id,
                correct = result?.correctOptionId == option.id,
                enabled = !alreadyAnswered,
                onClick = { answer(option.id) },
            )
        }
        SecondaryButton(
            "Пока не знаю",
            { answer(null) },
            enabled = !alreadyAnswered,
            icon = Icons.Outlined.HelpOutline,
        )
        // At most one status line shows. Submitting takes priority. Otherwise "Принимаем ответ…"
        // covers the gap after a tap but before state confirms the answer or a practice result
        // arrives.
        when {
            state.submitting -> {
                Text(
                    "Сохраняем ответ…",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                )
            }
            localAnswered.value && !state.answerSubmitted && result == null -> {
                Text(
                    "Принимаем ответ…",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        // In an assessment, the next button appears once the answer is confirmed. At
        // questionNumber 20 of questionCount 20 its label switches to results; at 19 of 20 it
        // reads "Следующий вопрос".
        if (state.phase == VocabularyPhase.ASSESSMENT && state.answerSubmitted) {
            PrimaryButton(
                if (state.questionNumber >= state.questionCount) "К результатам" else "Следующий вопрос",
                callbacks.next,
                enabled = !state.submitting,
                icon = Icons.Outlined.ArrowForward,
            )
        }
        // The practice feedback panel uses mint for a correct answer and sky otherwise.
        if (result != null) {
            Panel(color = if (result.correct) mint else sky) {
                Text(
                    if (result.correct) "Верно!" else "Разберём слово",
                    modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                    style = MaterialTheme.typography.titleMedium,
                )
                Text(result.explanation)
                // Mastery takes precedence: the review note shows only for a word that is not
                // mastered and has reviewAtMs above zero.
                if (result.mastered) {
                    Text("Слово закреплено в Lumi", style = MaterialTheme.typography.labelLarge)
                } else if (result.reviewAtMs > 0L) {
                    Text(
                        "Это слово ещё встретится в повторении.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // The reward row appears only for a positive rewardCents; Coins.format turns the
                // cent amount into its display text.
                if (result.rewardCents > 0L) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        LumiCoinIcon()
                        Text(
                            "+${Coins.format(result.rewardCents)} за первый верный ответ",
                            style = MaterialTheme.typography.labelLarge,
                        )
                    }
                }
            }
            // Unlike the assessment button, this label is based on answeredCount. For example, 10
            // answered of 10 reads "К итогу", and 9 of 10 reads "Следующее слово".
            PrimaryButton(
                if (state.answeredCount >= state.questionCount) "К итогу" else "Следующее слово",
                callbacks.next,
                enabled = !state.submitting,
                icon = Icons.Outlined.ArrowForward,
            )
        }
    }
}

/**
 * One full-width answer button, at least 60dp tall. Its highlight colours are set only as disabled
 * colours, so they show up only once answering is locked.
 */
@Composable
private fun VocabularyAnswerOption(
    option: VocabularyOption,
    selected: Boolean,
    correct: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    OutlinedButton(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().heightIn(min = 60.dp).semantics { this.selected = selected },
        enabled = enabled,
        shape = RoundedCornerShape(18.dp),
        border = BorderStroke(
            if (correct) 2.dp else 1.dp,
            if (correct) mintInk else MaterialTheme.colorScheme.outlineVariant,
        ),
        colors = ButtonDefaults.outlinedButtonColors(
            disabledContentColor = MaterialTheme.colorScheme.onSurface,
            disabledContainerColor = when {
                // Correct is checked before selected, so a correctly chosen option is mint with
                // the check icon and not lavender.
                correct -> mint
                selected -> lavender
                else -> MaterialTheme.colorScheme.surface
            },
        ),
    ) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1 lets the text take the remaining width, which keeps the status icon at the
            // trailing edge.
            Text(option.text, Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
            if (correct) {
                Icon(
                    Icons.Outlined.CheckCircle,
                    contentDescription = "Верный ответ",
                    modifier = Modifier.size(22.dp),
                    tint = mintInk,
                )
            } else if (selected) {
                Icon(
                    Icons.Outlined.RadioButtonChecked,
                    contentDescription = "Выбранный ответ",
                    modifier = Modifier.size(22.dp),
                )
            }
        }
    }
}

/**
 * Public summary of a skill profile, used on the home list and after practice. The level and last
 * score appear only once the skill is assessed, and the score line only when total is above zero.
 * The mastered count always shows, even when it is zero.
 */
@Composable
fun VocabularySkillSummary(skill: VocabularySkillProfile, modifier: Modifier = Modifier) {
    Panel(modifier) {
        Text(
            "Понимание слов",
            Modifier.semantics(mergeDescendants = false) { heading() },
            style = MaterialTheme.typography.titleMedium,
        )
        // An unassessed profile shows a not-yet-taken line in place of a level.
        if (skill.assessed) {
            Text("Уровень ${skill.level} в Lumi", style = MaterialTheme.typography.titleLarge)
            if (skill.total > 0) {
                Text("Последняя проверка: ${skill.correct} из ${skill.total}")
            }
        } else {
            Text("Проверка ещё не пройдена")
        }
        Text("Закреплено слов: ${skill.masteredCount}", style = MaterialTheme.typography.bodyMedium)
        Text(
            "По заданиям Lumi. Навык понимания слов учитывается отдельно от чтения.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * Titled panel of word chips in a wrapping row. Chips flow onto new lines when they run out of
 * width.
 */
@Composable
private fun VocabularyWordGroup(title: String, words: List<String>, color: Color) {
    Panel(color = color) {
        Text(
            title,
            Modifier.semantics(mergeDescendants = false) { heading() },
            style = MaterialTheme.typography.titleMedium,
        )
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // distinct drops repeated words but keeps first-seen order; for example, ["кот",
            // "дом", "кот"] gives two chips, кот then дом.
            words.distinct().forEach { word ->
                Surface(
                    shape = MaterialTheme.shapes.small,
                    color = MaterialTheme.colorScheme.surface,
                ) {
                    Text(
                        word,
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        }
    }
}

/** The garden intro of the word world: what the tasks are, then what they are not. */
@Composable
private fun VerdantGarden(about: String, promise: String) {
    // The first text is shown in full body style, and the second is muted and smaller beneath it.
    Panel(color = mint) {
        Text(about, style = MaterialTheme.typography.bodyLarge)
        Text(promise, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
    }
}

/** A note beside its icon, on the accent colour. */
@Composable
private fun InsightCard(text: String, icon: ImageVector, accent: Color) {
    Panel(color = accent) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // A null content description makes the icon decorative, so screen readers read only
            // the note text.
            Icon(icon, null, tint = pine)
            Text(text, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
        }
    }
}
