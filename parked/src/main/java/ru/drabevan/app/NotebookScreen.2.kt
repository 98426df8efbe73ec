package ru.drabevan.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowForward
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.HelpOutline
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.drabevan.model.Coins
import ru.drabevan.model.LearningCompletionState
import ru.drabevan.model.NotebookStep

// Notebook section: either the finished-example actions, or the number pad with the
// hint and check buttons and the hint price and reward texts.
@Composable
private fun NotebookWorkbench(
    completed: Boolean,
    uiState: LumiUiState,
    onAction: (Action) -> Unit,
    step: NotebookStep?,
    compact: Boolean,
    hintText: MutableState<String>,
    hintShown: MutableState<Boolean>,
    errorIds: Set<String>,
    modifier: Modifier
) {
    Column(modifier = modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
        if (completed) {
            Text("Пример готов!", style = MaterialTheme.typography.titleLarge)
            // This note shows only while the completion is saved locally and waits for the server.
            if (uiState.math.completionState == LearningCompletionState.PENDING_SERVER) Text(
                "Сохранено на телефоне. Монеты ждут синхронизации.",
                style = MaterialTheme.typography.bodySmall
            )
            PrimaryButton("Следующий пример", onClick = { onAction(Action.StartMathTask) }, icon = Icons.AutoMirrored.Outlined.ArrowForward)
            SecondaryButton("К выбору заданий", onClick = { onAction(Action.Go(Screen.MATH)) })
        } else {
            // Only the erase key and keys that parse as integers send actions; any other key value
            // is dropped.
            NumberPad(onDigit = { value -> if (value == "⌫") onAction(Action.EraseNotebookDigit) else value.toIntOrNull()?.let { onAction(Action.NotebookDigit(it)) } }, onEnter = { numberPadAction(onAction, step) })
            // The buttons are lambdas taking a Modifier so the same buttons can be stacked, or
            // given weight inside the Row. Tapping sets the hint text from the step's hintId and
            // marks it shown, and the button stays disabled while there is no step.
            val hint: @Composable (Modifier) -> Unit = { buttonModifier ->
                TonalButton(
                    "Подсказка",
                    onClick = {
                        setHintText(
                            hintText,
                            step?.hintId.orEmpty()
                        )
                        setHintShown(hintShown, true); step?.let { onAction(Action.NotebookHint(it.id)) }
                    },
                    modifier = buttonModifier,
                    enabled = step != null,
                    icon = Icons.Outlined.HelpOutline
                )
            }
            val check: @Composable (Modifier) -> Unit = { buttonModifier ->
                PrimaryButton(
                    "Проверить пример",
                    onClick = { onAction(Action.CheckNotebook) },
                    modifier = buttonModifier,
                    icon = Icons.Outlined.Check
                )
            }
            // Compact layout stacks the buttons; otherwise they share one row equally.
            if (compact) {
                hint(Modifier); check(Modifier)
            } else Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                hint(Modifier.weight(1f)); check(Modifier.weight(1f))
            }
            val hintPriceCents = uiState.math.hintPriceCents
            Text(
                when {
                    // The already-opened check comes first, so a hint the child has already opened
                    // never shows a price or "free" text again.
                    uiState.math.notebook.openedHintIds.contains(
                        step?.hintId
                    ) -> "Эта подсказка уже открыта"

                    hintPriceCents == 0L -> "Подсказка бесплатна"
                    hintPriceCents == null -> "Помощь с текущим шагом"
                    // The null branch above must stay before this comparison, because it is what
                    // makes hintPriceCents a non-null Long here. A balance below the price is
                    // shown as free help, not as a blocked hint.
                    uiState.family.wallet.balance < hintPriceCents -> "Помощь бесплатна: монет пока не хватает"
                    else -> "Новая подсказка −${Coins.format(hintPriceCents)} монеты"
                },
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
            uiState.math.rewardCents?.let {
                Text(
                    "За пример +${Coins.format(it)} монеты",
                    color = pine,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
        // General feedback is hidden whenever any error ids are present.
        if (errorIds.isEmpty()) Feedback(uiState.math.feedback)
    }
}
