/*
 * Draws the puzzle games and turns each tap into a new answer for the game state. Every screen
 * except the pairs game reads its proof from state.game.learning.proof and, when that is missing
 * or of another proof type, starts from an empty proof built from the task id and
 * validatorVersion. Taps never change the proof in place: they dispatch Action.UpdateGameProof
 * with a copy, so a screen shows the change only after the new state comes back. Once
 * gameCompleted(state) is true the inputs are disabled, and every screen ends with GameFooter.
 */
package ru.drabevan.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import ru.drabevan.model.Direction
import ru.drabevan.model.MemoryDefinition
import ru.drabevan.model.MemoryState
import ru.drabevan.model.PatternCompletionProof
import ru.drabevan.model.PatternDefinition
import ru.drabevan.model.RouteCompletionProof
import ru.drabevan.model.RouteDefinition
import ru.drabevan.model.RouteEngine
import ru.drabevan.model.StoryOrderCompletionProof
import ru.drabevan.model.StoryOrderDefinition
import ru.drabevan.model.TaskDefinition
import ru.drabevan.model.WordContextCompletionProof
import ru.drabevan.model.WordContextDefinition
import ru.drabevan.model.narration

/** The task's title and instruction, with the child's mascot name. */
@Composable
private fun GameHeading(task: TaskDefinition, title: String) =
    Heading(task.presentation.narration(task.presentation.title.ifBlank { title }), task.presentation.narration(task.presentation.instruction))

/** Pairs: a card shows its picture while open or matched; a mismatch stays open until "Дальше". */
@Composable
fun MemoryLearningScreen(task: TaskDefinition, memory: MemoryDefinition, state: LumiUiState, dispatch: (Action) -> Unit) {
    // With no memory state yet, a default MemoryState() is used so the card grid can still be
    // drawn.
    val cards = state.game.learning.memory ?: MemoryState()
    val done = gameCompleted(state)
    ScreenColumn {
        GameHeading(task, "Найди пары")
        // Three cards per row: seven cards give rows of 3, 3 and 1, and because of weight(1f) the
        // single last card takes the whole row width.
        memory.cards.chunked(3).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                row.forEach { card ->
                    val open = card.id in cards.openIds || card.id in cards.matchedIds
                    // Open or matched cards cannot be tapped, and no card can be tapped while
                    // awaitingContinue is set. So a mismatched pair stays in view until "Дальше"
                    // sends MemoryContinue.
                    OutlinedButton(
                        { dispatch(Action.MemoryFlip(card.id)) },
                        Modifier.weight(1f).heightIn(min = 96.dp).semantics { contentDescription = if (open) card.label else "Закрытая карточка" },
                        enabled = !done && !open && !cards.awaitingContinue,
                    ) {
                        if (open) Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            ItemArtwork(card.assetId, state.itemArt[card.assetId], Modifier.size(48.dp))
                            Text(card.label)
                        } else Text("?", style = MaterialTheme.typography.titleLarge)
                    }
                }
            }
        }
        if (cards.awaitingContinue) PrimaryButton("Дальше", { dispatch(Action.MemoryContinue) })
        GameFooter(state, dispatch)
    }
}

/** A row with blanks; each choice fills the next blank, in the order of the missing places. */
@Composable
fun PatternLearningScreen(task: TaskDefinition, pattern: PatternDefinition, state: LumiUiState, dispatch: (Action) -> Unit) {
    // The safe cast means a proof saved for another kind of game is replaced by an empty pattern
    // proof, not passed on.
    val proof = state.game.learning.proof as? PatternCompletionProof ?: PatternCompletionProof(task.id, emptyList(), task.validatorVersion)
    val done = gameCompleted(state)
    // Every '@' in a token is shown as a space. This applies to the row and to the choice buttons.
    fun label(token: String) = token.replace('@', ' ')
    ScreenColumn {
        GameHeading(task, "Найди правило")
        Panel(color = sky) {
            // The n-th missing place shows the n-th answer. With missingIndices [1, 3] and one
            // answer "A", place 1 reads "[A]" and place 3 reads "?". A null token at an index not
            // in missingIndices also reads "?", because indexOf gives -1.
            Text(pattern.visibleTokens.mapIndexed { index, token ->
                token ?: proof.answers.getOrNull(pattern.missingIndices.indexOf(index))?.let { "[$it]" } ?: "?"
            }.joinToString("  ", transform = ::label), style = MaterialTheme.typography.titleLarge, fontFamily = numberFont)
        }
        // A choice can be used more than once. Each tap adds one answer, and all choices are
        // disabled once the answers fill every missing place.
        pattern.choiceTokens.forEach { token ->
            SecondaryButton(label(token), { dispatch(Action.UpdateGameProof(proof.copy(answers = proof.answers + token))) },
                enabled = !done && proof.answers.size < pattern.missingIndices.size)
        }
        // Undo drops only the newest answer, so the blanks empty in reverse order.
        if (proof.answers.isNotEmpty()) SecondaryButton("Убрать последний шаг", { dispatch(Action.UpdateGameProof(proof.copy(answers = proof.answers.dropLast(1)))) }, enabled = !done)
        // Checking is allowed only when the number of answers equals the number of missing places.
        GameFooter(state, dispatch, canCheck = proof.answers.size == pattern.missingIndices.size)
    }
}

/** A sentence with a gap and the words that could fill it. */
@Composable
fun ContextLearningScreen(task: TaskDefinition, context: WordContextDefinition, state: LumiUiState, dispatch: (Action) -> Unit) {
    // The answer starts as null, which keeps checking off until a word is chosen.
    val proof = state.game.learning.proof as? WordContextCompletionProof ?: WordContextCompletionProof(task.id, null, task.validatorVersion)
    val done = gameCompleted(state)
    ScreenColumn {
        GameHeading(task, "Слово в истории")
        Panel(color = sky) { Text(task.presentation.narration(context.context), style = MaterialTheme.typography.titleLarge) }
        context.choices.forEach { id ->
            val label = context.choiceLabels[id] ?: id
            // The chosen word is shown as a primary button with an empty onClick, so tapping it
            // again does nothing. Tapping any other word replaces the answer.
            if (proof.answer == id) PrimaryButton(label, {}, enabled = !done)
            else SecondaryButton(label, { dispatch(Action.UpdateGameProof(proof.copy(answer = id))) }, enabled = !done)
        }
        GameFooter(state, dispatch, canCheck = proof.answer != null)
    }
}

/** Story events put in order one by one, as the clock's day order is. */
@Composable
fun OrderLearningScreen(task: TaskDefinition, storyOrder: StoryOrderDefinition, state: LumiUiState, dispatch: (Action) -> Unit) {
    val proof = state.game.learning.proof as? StoryOrderCompletionProof ?: StoryOrderCompletionProof(task.id, emptyList(), task.validatorVersion)
    val done = gameCompleted(state)
    // A label falls back to the raw event id when storyOrder has no text for it.
    fun label(id: String) = task.presentation.narration(storyOrder.labels[id] ?: id)
    ScreenColumn {
        GameHeading(task, "Собери историю")
        Panel {
            Text("Порядок событий", style = MaterialTheme.typography.titleLarge)
            proof.eventIds.forEachIndexed { index, id -> Text("${index + 1}. ${label(id)}") }
            // Only events not yet placed get a button, so each event can enter the order at most
            // once.
            storyOrder.eventIds.filterNot { it in proof.eventIds }.forEach { id ->
                SecondaryButton(label(id), { dispatch(Action.UpdateGameProof(proof.copy(eventIds = proof.eventIds + id))) }, enabled = !done)
            }
            if (proof.eventIds.isNotEmpty()) SecondaryButton("Убрать последний шаг", { dispatch(Action.UpdateGameProof(proof.copy(eventIds = proof.eventIds.dropLast(1)))) }, enabled = !done)
        }
        // Checking needs every event placed. Since events cannot repeat, this means the order
        // holds each event exactly once.
        GameFooter(state, dispatch, canCheck = proof.eventIds.size == storyOrder.eventIds.size)
    }
}

/** The grid with start, goal and walls; arrows add steps to the plan, the path so far is drawn. */
@Composable
fun RouteLearningScreen(task: TaskDefinition, route: RouteDefinition, state: LumiUiState, dispatch: (Action) -> Unit) {
    val proof = state.game.learning.proof as? RouteCompletionProof ?: RouteCompletionProof(task.id, emptyList(), task.validatorVersion)
    val done = gameCompleted(state)
    val path = RouteEngine.path(route, proof.commands)
    val visited = path.toSet()
    // With no limit set, a plan can hold up to 100 steps. For example, 25 commands out of 100 fill
    // the progress bar to 0.25.
    val maxSteps = route.maxSteps ?: 100
    val fraction = proof.commands.size / maxSteps.toFloat()
    ScreenColumn {
        GameHeading(task, "Маршрут Луми")
        repeat(route.size) { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                repeat(route.size) { column ->
                    val cell = row * route.size + column
                    // The first matching branch wins. The current position, the last cell of the
                    // path, is drawn over the goal, so standing on the goal shows the gold dot.
                    // The goal also wins over a visited mark.
                    val (color, mark) = when {
                        cell == path.last() -> Gold to "●"
                        cell == route.goal -> mint to "⚑"
                        cell in route.blocked -> Color(0xFFB5BED2) to "■"
                        cell in visited -> lavender to "·"
                        else -> Color.White to ""
                    }
                    Box(Modifier.weight(1f).aspectRatio(1f).background(color, MaterialTheme.shapes.small), contentAlignment = Alignment.Center) { Text(mark) }
                }
            }
        }
        LessonProgress(fraction)
        Text("Шагов в плане: ${proof.commands.size} из $maxSteps", fontFamily = numberFont)
        // The four direction buttons are laid out as two rows of two.
        listOf(Direction.UP to "↑ Вверх", Direction.LEFT to "← Влево", Direction.RIGHT to "→ Вправо", Direction.DOWN to "↓ Вниз").chunked(2).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                row.forEach { (direction, label) ->
                    SecondaryButton(label, { dispatch(Action.UpdateGameProof(proof.copy(commands = proof.commands + direction))) }, Modifier.weight(1f),
                        enabled = !done && proof.commands.size < maxSteps)
                }
            }
        }
        if (proof.commands.isNotEmpty()) SecondaryButton("Убрать последний шаг", { dispatch(Action.UpdateGameProof(proof.copy(commands = proof.commands.dropLast(1)))) }, enabled = !done)
        // Checking is allowed as soon as the plan has at least one command; reaching the goal is
        // not needed first.
        GameFooter(state, dispatch, canCheck = proof.commands.isNotEmpty())
    }
}
