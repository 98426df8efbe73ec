package ru.drabevan.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import ru.drabevan.model.CellRole
import ru.drabevan.model.LearningCompletionState
import ru.drabevan.model.MathDefinition
import ru.drabevan.model.NotebookPlan
import ru.drabevan.model.NotebookStep

// Picks the hint for a step from the roles of the cells it requires.
private fun stepInstruction(step: NotebookStep?, plan: NotebookPlan): String {
    val requiredCells = plan.cells.filter { step?.requiredCellIds.orEmpty().contains(it.id) }
    val roles = requiredCells.map { it.role }.toSet()
    // Checks run in this order, so the first listed role wins: a step needing both CARRY and
    // QUOTIENT cells gets the carry hint. A null step matches no cells and gets the default hint.
    return when {
        CellRole.BORROW_UPDATE in roles -> "Покажи обмен между разрядами. Каждая цифра — в своей клетке."
        CellRole.CARRY in roles -> "Запиши цифру результата и перенос над следующим разрядом."
        CellRole.PLACE_ZERO in roles -> "Начни строку со сдвига в следующий разряд."
        CellRole.PARTIAL_PRODUCT in roles -> "Заполни промежуточное произведение по разрядам."
        CellRole.QUOTIENT in roles -> "Запиши цифру частного, произведение и остаток."
        CellRole.BRING_DOWN in roles -> "Снеси следующую цифру в рабочую строку."
        else -> "Реши пример. Записывай по одной цифре в каждую клетку."
    }
}

@Composable
fun NotebookPaper(
    plan: NotebookPlan,
    math: MathDefinition,
    ui: MathUiState,
    dispatch: (Action) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The grid layout is rebuilt only when plan or math changes.
    val layout = remember(plan, math) { NotebookGridLayout.create(plan, math) }
    // Font scales below 1 are clamped, so cells never drop under 60dp. Example: fontScale 1.3 at
    // density 2 gives 78dp, which is 156px.
    val density = LocalDensity.current
    // Cell size grows with the font scale and is snapped to whole pixels.
    val cellSize = with(density) {
        (60.dp * fontScale.coerceAtLeast(1f)).roundToPx().toDp()
    }
    val hScroll = rememberScrollState()
    val vScroll = rememberScrollState()
    val reducedMotion = LocalReducedMotion.current
    // Any other completion state counts as done only if solved is set.
    val isDone = ui.solved || ui.completionState in setOf(
        LearningCompletionState.PERSISTED_LOCAL,
        LearningCompletionState.PENDING_SERVER,
        LearningCompletionState.CONFIRMED,
    )
    Surface(modifier = modifier, shape = MaterialTheme.shapes.large, color = Color.White, border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)) {
        BoxWithConstraints(Modifier.fillMaxSize().testTag("notebook-grid")) {

        }
    }
}
