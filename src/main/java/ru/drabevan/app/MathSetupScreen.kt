/*
 * Renders the math-task setup screen from a LumiUiState snapshot. Every choice is reported only by
 * dispatching an Action, so a pick appears highlighted only after the state passed back in
 * changes. Operation cards, mode buttons and level chips each compare themselves against
 * state.mathSetup to decide their look. When an unsolved task definition exists, the screen offers
 * to resume it, and starting a new task then needs a confirmation dialog driven by a locally
 * remembered flag.
 */
package ru.drabevan.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.drabevan.model.MathMode
import ru.drabevan.model.Operation

/** Minimal math setup before opening the notebook. */
@Composable
fun MathSetupScreen(
    state: LumiUiState,
    dispatch: (Action) -> Unit,
    modifier: Modifier = Modifier,
) {
    val setup = state.mathSetup
    val v2 = state.settings.learningV2
    // Without learningV2 settings every Operation counts as allowed, so no card is filtered out.
    val allowedOperations = v2?.allowedOperations ?: Operation.entries.toSet()
    // Above a font scale of 1.35 the cards go one per row instead of two: four operations give
    // four rows at 1.5 but two rows at 1.0.
    val largeText = LocalDensity.current.fontScale > 1.35f
    // Kept in composition rather than in LumiUiState, so it survives recomposition but is lost
    // when the screen leaves composition.
    var confirmReplace by remember { mutableStateOf(false) }

    ScreenColumn(modifier) {
        Heading("Математика", "Сначала выбери, чем займёмся")
        // An existing, unsolved definition marks work in progress; the start button checks the
        // same condition to decide whether to ask before replacing it.
        if (state.math.definition != null && !state.math.solved) {
            Panel(color = mint) {
                Text("Твой пример ждёт", style = MaterialTheme.typography.titleMedium)
                Text("Введённые цифры сохранены")
                SecondaryButton("Продолжить пример", { dispatch(Action.Go(Screen.NOTEBOOK)) })
            }
        }
        Panel {
            Text("Что будем решать?", style = MaterialTheme.typography.titleLarge)
            // Keeps enum declaration order while dropping disallowed operations; with an odd count
            // the last row holds one card, which weight(1f) stretches across the full width.
            val operations = Operation.entries.filter { it in allowedOperations }
            operations.chunked(if (largeText) 1 else 2).forEach { rowItems ->
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                    rowItems.forEach { operation ->
                        OutlinedCard(
                            onClick = { dispatch(Action.SetMathOperation(operation)) },
                            modifier = Modifier.weight(1f).semantics { selected = setup.operation == operation },
                            colors = CardDefaults.outlinedCardColors(
                                containerColor = if (setup.operation == operation) lavender else MaterialTheme.colorScheme.surface,
                            ),
                            border = BorderStroke(
                                if (setup.operation == operation) 2.dp else 1.dp,
                                if (setup.operation == operation) pine else MaterialTheme.colorScheme.outline,
                            ),
                        ) {
                            Column(Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                                Text(operation.symbol, color = pine, fontSize = 30.sp, fontFamily = numberFont)
                                Text(operation.title, style = MaterialTheme.typography.titleSmall, textAlign = TextAlign.Center)
                            }
                        }
                    }
                }
            }
        }
        Panel {
            Text("Как запишем?", style = MaterialTheme.typography.titleLarge)
            listOf(
                MathMode.SIMPLE to "Обычный пример",
                MathMode.NOTEBOOK to "В столбик",
            ).forEach { (mode, label) ->
                OutlinedButton(
                    onClick = { dispatch(Action.SetMathMode(mode)) },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp).semantics { selected = setup.mode == mode },
                    colors = ButtonDefaults.outlinedButtonColors(
                        containerColor = if (setup.mode == mode) lavender else MaterialTheme.colorScheme.surface,
                    ),
                    border = BorderStroke(
                        if (setup.mode == mode) 2.dp else 1.dp,
                        if (setup.mode == mode) pine else MaterialTheme.colorScheme.outline,
                    ),
                ) { Text(label) }
            }
        }
        Panel {
            Text("Сложность", style = MaterialTheme.typography.titleLarge)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // A null level is a real option, not a missing one: its chip is selected when
                // setup.level is null, and null is dispatched as is.
                listOf(null to "Под мой уровень", 1 to "Легко", 2 to "Потренируемся", 3 to "Посложнее").forEach { (level, label) ->
                    FilterChip(selected = setup.level == level, onClick = { dispatch(Action.SetMathLevel(level)) }, label = { Text(label) })
                }
            }
            Text("Без таймера. Переносы и промежуточные строки записываешь ты.", style = MaterialTheme.typography.bodySmall)
        }
        // The tap decides between the dialog and starting directly, so a task in progress is never
        // replaced without confirmation.
        PrimaryButton(
            text = "Начать задание",
            onClick = {
                if (state.math.definition != null && !state.math.solved) confirmReplace = true else dispatch(Action.StartMathTask)
            },
            enabled = state.busy.isEmpty() && setup.operation in allowedOperations,
        )
    }

    if (confirmReplace) {
        // Both buttons clear the flag before dispatching so the dialog closes whatever the action
        // does; dismissing from outside only closes it, leaving the old example and staying on
        // this screen.
        AlertDialog(
            onDismissRequest = { confirmReplace = false },
            confirmButton = { TextButton({ confirmReplace = false; dispatch(Action.StartMathTask) }) { Text("Начать новый") } },
            dismissButton = { TextButton({ confirmReplace = false; dispatch(Action.Go(Screen.NOTEBOOK)) }) { Text("Оставить пример") } },
            title = { Text("Заменить вводимый пример?") },
            text = { Text("Текущие цифры из карандаша будут потеряны.") },
        )
    }
}
