package ru.drabevan.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.drabevan.model.CellRole
import ru.drabevan.model.MathDefinition
import ru.drabevan.model.NotebookPlan
import ru.drabevan.model.NotebookStep
import kotlin.math.max

@Composable
private fun NotebookQuestionPreview(definition: MathDefinition) {
    val density = LocalDensity.current
    // Cells grow with the user's font scale but never shrink below 24dp. A font scale of 1.5 gives
    // 36dp cells, and a scale of 0.85 still gives 24dp.
    val cellSize = 24.dp * max(density.fontScale, 1f)
    // No spaces are added, so every character gets its own cell. Left 12, right 7 and a
    // one-character symbol give four cells.
    val prompt = "${definition.left}${definition.operation.symbol}${definition.right}"
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .testTag("notebook-question-preview")
            .semantics(mergeDescendants = true) {
                // Descendants are merged so screen readers announce this one phrase instead of
                // each cell.
                contentDescription = "Пример: ${definition.left} ${definition.operation.title.lowercase()} ${definition.right}"
            },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        prompt.forEach { char ->
            Surface(
                modifier = Modifier.size(cellSize),
                shape = RectangleShape,
                color = MaterialTheme.colorScheme.surface,
                border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)
            ) {
                Box(contentAlignment = Alignment.Center) {
                    Text(char.toString(), fontSize = 18.sp, fontFamily = numberFont)
                }
            }
        }
    }
}

private fun shortStepInstruction(step: NotebookStep?, plan: NotebookPlan): String {
    // A null step has no required cells, so it falls through to the default label.
    val roles = plan.cells.filter { it.id in (step?.requiredCellIds ?: emptyList()) }.map { it.role }.toSet()
    // Only the first matching role counts, so the order of these checks decides the label. A step
    // that needs both a borrow update and a carry cell shows the borrow text.
    return when {
        CellRole.BORROW_UPDATE in roles -> "Обмен разрядов"
        CellRole.CARRY in roles -> "Цифра и перенос"
        CellRole.PARTIAL_PRODUCT in roles -> "Рабочая строка"
        CellRole.QUOTIENT in roles -> "Следующий шаг"
        CellRole.BRING_DOWN in roles -> "Снеси цифру"
        else -> "Цифра в клетке"
    }
}
