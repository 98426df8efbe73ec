package ru.drabevan.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.drabevan.model.CellRole
import ru.drabevan.model.DigitGroup
import ru.drabevan.model.NotebookCell

// One notebook cell: editable cells get a border coloured by error/highlight state,
// the digit is the fixed one or the value the child entered, "·" when empty.
@Composable
private fun NotebookCellView(
    cell: NotebookCell,
    highlighted: Boolean,
    error: Boolean,
    background: State<Color>,
    mathState: MathUiState
) {
    // Error is checked before highlight, so an error colour overrides a highlighted cell, and the
    // text colour follows the same order.
    val outlineColor = when {
        error -> MaterialTheme.colorScheme.error
        highlighted -> mintInk
        else -> MaterialTheme.colorScheme.outline
    }
    Surface(
        modifier = Modifier
            .fillMaxSize()
            .padding(3.dp),
        shape = RectangleShape,
        color = background.value,
        border = if (cell.editable) BorderStroke(if (highlighted || error) 2.dp else 1.dp, outlineColor) else null
    ) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            // A fixed digit always wins over an entered value. With neither, the cell shows "·".
            val value = cell.fixedDigit ?: mathState.notebook.values[cell.id]
            Text(
                text = value?.toString() ?: "·",
                color = when {
                    error -> MaterialTheme.colorScheme.onErrorContainer
                    highlighted -> mintInk
                    else -> ink
                },
                fontSize = 34.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = numberFont,
                lineHeight = 40.sp
            )
        }
    }
}

private fun notebookCellLabel(cell: NotebookCell, group: DigitGroup): String {
    if (!cell.editable) return "Цифра ${cell.fixedDigit}"
    // Any role not listed here is read as "Результат".
    val role = when (cell.role) {
        CellRole.CARRY -> "Перенос"
        CellRole.BORROW_UPDATE -> "Обмен разрядов"
        CellRole.PRODUCT -> "Произведение"
        CellRole.PARTIAL_PRODUCT -> "Промежуточное произведение"
        CellRole.QUOTIENT -> "Частное"
        CellRole.REMAINDER -> "Остаток"
        CellRole.BRING_DOWN -> "Снесённое число"
        CellRole.PLACE_ZERO -> "Позиционный ноль"
        else -> "Результат"
    }
    // Places above thousands get an empty name, which is then left out of the label.
    val place = when (group.place) {
        0 -> "единицы"
        1 -> "десятки"
        2 -> "сотни"
        3 -> "тысячи"
        else -> ""
    }
    // digitIndex is zero-based and is shown one-based, so index 0 in a three-cell group reads
    // "цифра 1 из 3". The blank filter drops an empty place name, leaving no ", ," gap.
    return listOf(role, place, "цифра ${cell.digitIndex + 1} из ${group.cellIds.size}")
        .filter { it.isNotBlank() }
        .joinToString(", ")
}
