package ru.drabevan.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ru.drabevan.model.Action
import ru.drabevan.model.MathDefinition
import ru.drabevan.model.MathMode
import ru.drabevan.model.NotebookPlan
import ru.drabevan.model.NotebookStep
import ru.drabevan.model.Operation

@Composable
internal fun NotebookSection(
    definition: MathDefinition,
    compact: Boolean,
    wrongCells: Set<WrongCell>,
    plan: NotebookPlan,
    state: LumiUiState,
    onAction: (Action) -> Unit,
    allDone: Boolean,
    step: NotebookStep,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier.padding(horizontal = 12.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Compact mode keeps the bare operation title; the suffix is added only in full layout for
        // notebook mode.
        Text(
            if (compact) definition.operation.title else definition.operation.title + if (definition.mode == MathMode.NOTEBOOK) " в столбик" else "",
            style = if (compact) MaterialTheme.typography.titleMedium else MaterialTheme.typography.titleLarge,
            modifier = Modifier.semantics { heading() },
        )
        // The question preview shows for every compact layout, and in full layout only for
        // notebook-mode subtraction.
        if (compact || (definition.operation == Operation.SUBTRACT && definition.mode == MathMode.NOTEBOOK)) {
            NotebookQuestionPreview(definition)
        }
        Surface(
            shape = MaterialTheme.shapes.medium,
            color = when {
                wrongCells.isNotEmpty() -> MaterialTheme.colorScheme.errorContainer
                else -> lavender
            },
            border = if (wrongCells.isNotEmpty()) BorderStroke(1.dp, MaterialTheme.colorScheme.error) else null,
        ) {
        Text(
            text = when {
                // Wrong cells take priority over completion: the error text shows even when
                // allDone is true.
                wrongCells.isNotEmpty() -> "Исправь красные клетки"
                allDone -> "Все шаги проверены"
                compact -> shortStepInstruction(step, plan)
                else -> stepInstruction(step, plan)
            },
            style = MaterialTheme.typography.bodySmall,
            color = if (wrongCells.isNotEmpty()) MaterialTheme.colorScheme.onErrorContainer else MaterialTheme.colorScheme.onSurface,
            fontWeight = if (wrongCells.isNotEmpty()) FontWeight.SemiBold else FontWeight.Normal,
            modifier = Modifier
                .padding(horizontal = 10.dp, vertical = 8.dp)
                .semantics {
                    // Only the correction prompt is a polite live region, so screen readers
                    // announce it when wrong cells appear, not on every step change.
                    if (wrongCells.isNotEmpty()) liveRegion = LiveRegionMode.Polite
                },
        )
        }
        // weight(1f) gives the paper all height left after the fixed texts, so the instruction and
        // footer stay on screen while the paper scrolls.
        NotebookPaper(
            plan = plan,
            definition = definition,
            mathState = state.math,
            onAction = onAction,
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
        )
        Text(
            if (compact) "Можно прокручивать" else "Выбери клетку и введи цифру. Тетрадь можно прокручивать.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
