/*
 * Draws the arithmetic notebook screen and its squared-paper grid of cells. NotebookScreen first
 * requires a definition, a plan and a MathDefinition payload, and falls back to a prompt screen
 * without them. It then works out the active step, the solved flag and which editable cells to
 * highlight, and passes two content lambdas to NotebookControlsLayout inside BoxWithConstraints.
 * The hint sheet's visibility and requested hint id are saveable state, keyed by definition id and
 * shared with the workbench and the sheet. notebookPaperContent centres the expression on
 * scrollable paper and scrolls to the selected cell. It then layers the grid, rules, signs,
 * labels, clickable cell surfaces and the bracket and strike marks.
 */
package ru.drabevan.app

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.foundation.layout.BoxWithConstraints
import ru.drabevan.model.LearningCompletionState
import ru.drabevan.model.MathDefinition
import ru.drabevan.model.StepValidation
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.ScrollState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.error
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.drabevan.model.CellRole
import ru.drabevan.model.NotebookPlan

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NotebookScreen(state: LumiUiState, dispatch: (Action) -> Unit, modifier: Modifier = Modifier) {
  val definition = state.math.definition
  val plan = state.math.plan
  val definitionAsMath = definition?.payload as? MathDefinition
  if (definition == null || plan == null || definitionAsMath == null) {
    ScreenColumn(modifier) { Heading("Тетрадь", "Сначала выбери задание"); PrimaryButton("Выбрать пример", { dispatch(Action.Go(Screen.MATH)) }) }
    return
  }
  // Current step, else the step of the selected cell's group, else the first step.
  val step = plan.steps.firstOrNull { it.id == state.math.notebook.currentStepId } ?: plan.steps.firstOrNull { it.id == plan.groups.firstOrNull { group -> group.id == plan.cells.firstOrNull { cell -> cell.id == state.math.notebook.selectedCellId }?.groupId }?.stepId } ?: plan.steps.firstOrNull()
  // Solved counts as true when the flag is set or completion has reached one of three saved
  // states, so a locally persisted result already locks the notebook.
  val solved = state.math.solved || state.math.completionState in setOf(LearningCompletionState.PERSISTED_LOCAL, LearningCompletionState.PENDING_SERVER, LearningCompletionState.CONFIRMED)
  // Only a Wrong validation contributes cell ids; any other validation result gives an empty list.
  val wrongCellIds = (state.math.validation as? StepValidation.Wrong)?.cellIds.orEmpty()
  // Wrong ids that point at non-editable cells are dropped, and the set collapses duplicates.
  val highlightedEditableCells = wrongCellIds.filter { cellId -> plan.cells.any { it.id == cellId && it.editable } }.toSet()
  // The threshold is strict: a font scale of 1.3 keeps the normal layout and 1.5 switches to large
  // text.
  val largeTextMode = LocalDensity.current.fontScale > 1.35f
  // Keying on definition.id resets the sheet to hidden when another definition opens, while still
  // surviving configuration changes.
  val sheetVisible = rememberSaveable(definition.id) { mutableStateOf(false) }
  // Keyed the same way, so switching definitions clears any requested hint.
  val requestedHintId = rememberSaveable(definition.id) { mutableStateOf("") }
  // Both sections are passed as lambdas taking a Modifier, so NotebookControlsLayout decides where
  // and how large each one is drawn.
  val definitionContent = @Composable { boxModifier: Modifier -> NotebookSection(definitionAsMath, largeTextMode, highlightedEditableCells, plan, state, dispatch, solved, step, boxModifier) }
  val stepContent = @Composable { boxModifier: Modifier -> NotebookWorkbench(solved, state, dispatch, step, largeTextMode, requestedHintId, sheetVisible, highlightedEditableCells, boxModifier) }
  BoxWithConstraints(modifier.fillMaxSize()) { NotebookControlsLayout(definitionContent, stepContent) }
  // The sheet sits outside the constraints box, and dismissing it only clears the shared flag that
  // the workbench also writes.
  if (sheetVisible.value) ModalBottomSheet(onDismissRequest = { sheetVisible.value = false }) { NotebookSheetContent(state, sheetVisible, requestedHintId) }
}


// Ink used for borrow brackets and struck-through digits.
private val StrikeInk = Color(0xFF647086)

// Paper-grid content of the notebook screen: the grid lines, the expression box
// with its signs, labels, cell surfaces and strike marks.
@Composable
internal fun notebookPaperContent(
    cellSize: Float,
    layout: NotebookGridLayout,
    density: Density,
    state: MathUiState,
    scrollX: ScrollState,
    scrollY: ScrollState,
    instant: Boolean,
    plan: NotebookPlan,
    readOnly: Boolean,
    onAction: (Action) -> Unit,
    boxScope: BoxWithConstraintsScope,
) {
    // Width and height are in dp, e.g. cellSize 40 with 5 columns gives 200dp.
    val contentWidth = (cellSize * layout.columns).dp
    val contentHeight = (cellSize * layout.rows).dp
    // The paper is never smaller than the viewport: a 360dp-wide viewport with 200dp of content
    // gives 360dp of paper, while 500dp of content makes the paper 500dp wide and scrollable.
    val paperWidth = maxOf(boxScope.maxWidth, contentWidth)
    val paperHeight = maxOf(boxScope.maxHeight, contentHeight)
    // Centre the expression on the paper, snapped to whole pixels.
    val originX = with(density) { ((paperWidth - contentWidth) / 2f).roundToPx().toDp() }
    val originY = with(density) { ((paperHeight - contentHeight) / 2f).roundToPx().toDp() }
    // These keys cover every input of originX and originY, so the scroll is recomputed after a
    // selection change, a relayout or a viewport resize.
    LaunchedEffect(
        state.notebook.selectedCellId,
        layout,
        cellSize,
        boxScope.maxWidth,
        boxScope.maxHeight,
    ) {
        // The origins are passed as raw dp values through .value, not as pixels.
        scrollToSelectedSlot(
            layout,
            density,
            scrollX,
            scrollY,
            instant,
            state,
            originX.value,
            cellSize,
            originY.value,
            boxScope,
        )
    }
    Box(Modifier.fillMaxSize().verticalScroll(scrollY).horizontalScroll(scrollX)) {
        Box(Modifier.size(paperWidth, paperHeight)) {
            Canvas(Modifier.matchParentSize()) {
                val step = cellSize.dp.toPx()
                val color = Color(0xFFD6DFED)
                // Starting at the origin modulo the step keeps grid lines on the expression's cell
                // edges, e.g. an origin of 100px with a 40px step draws lines at 20, 60 and 100px.
                var x = originX.toPx() % step
                // Using <= also draws a line on the far edge when the paper width is an exact
                // multiple of the step.
                while (x <= size.width) {
                    drawLine(color, Offset(x, 0f), Offset(x, size.height), 1.dp.toPx())
                    x += step
                }
                var y = originY.toPx() % step
                while (y <= size.height) {
                    drawLine(color, Offset(0f, y), Offset(size.width, y), 1.dp.toPx())
                    y += step
                }
            }
            Box(
                Modifier.offset(originX, originY).size(contentWidth, contentHeight)
                    .testTag("notebook-expression"),
            ) {
                Canvas(Modifier.matchParentSize()) {
                    val cell = cellSize.dp.toPx()
                    // Each rule is a horizontal line on a row boundary, e.g. firstColumn 1,
                    // lastColumnExclusive 4 and row 2 with a 40px cell runs from x 40 to 160 at y
                    // 80.
                    for (rule in layout.rules) {
                        drawLine(
                            ink,
                            Offset(rule.firstColumn * cell, rule.row * cell),
                            Offset(rule.lastColumnExclusive * cell, rule.row * cell),
                            strokeWidth = 2.dp.toPx(),
                        )
                    }
                    // The division bar is a vertical line covering only the top two rows at the
                    // given column boundary.
                    layout.divisionColumn?.let { column ->
                        val x = column * cell
                        drawLine(
                            ink,
                            Offset(x, 0f),
                            Offset(x, cell * 2f),
                            strokeWidth = 2.dp.toPx(),
                        )
                    }
                }
                // Each sign fills exactly one cell, and its index in the list makes its test tag
                // unique.
                layout.signs.forEachIndexed { index, sign ->
                    Box(
                        Modifier.offset((sign.column * cellSize).dp, (sign.row * cellSize).dp)
                            .size(cellSize.dp)
                            .testTag("notebook-sign-$index"),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            sign.text,
                            fontFamily = numberFont,
                            fontSize = 32.sp,
                            lineHeight = 40.sp,
                            fontWeight = FontWeight.Medium,
                        )
                    }
                }
                // A label spans label.columns cells on one row and is start-aligned with 8dp of
                // side padding.
                layout.labels.forEach { label ->
                    Box(
                        Modifier.offset((label.column * cellSize).dp, (label.row * cellSize).dp)
                            .width((label.columns * cellSize).dp).height(cellSize.dp)
                            .padding(horizontal = 8.dp),
                        contentAlignment = Alignment.CenterStart,
                    ) {
                        Text(
                            label.text,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
                // first requires every slot to name a cell in the plan and every cell's group to
                // exist; otherwise it throws NoSuchElementException during composition.
                layout.slots.forEach { slot ->
                    val cell = plan.cells.first { it.id == slot.cellId }
                    val group = plan.groups.first { it.id == cell.groupId }
                    // A cell counts as selected only when it is editable, matches the selected id
                    // and the notebook is not read-only.
                    val selected =
                        cell.editable &&
                            state.notebook.selectedCellId == cell.id &&
                            !readOnly
                    val wrong = state.validation as? StepValidation.Wrong
                    val isWrong = wrong?.cellIds?.contains(cell.id) == true
                    // Order sets priority: a cell that is both wrong and selected shows
                    // errorContainer, and in read-only mode every editable cell shows mint, like a
                    // selection.
                    val containerTarget =
                        when {
                            isWrong -> MaterialTheme.colorScheme.errorContainer
                            selected -> mint
                            readOnly && cell.editable -> mint
                            cell.editable -> Color(0xFFF8FAFF)
                            else -> Color.Transparent
                        }
                    // The colour change takes 150ms, or happens at once when instant is set.
                    val container =
                        animateColorAsState(
                            containerTarget,
                            tween(if (instant) 0 else 150),
                            label = "notebook selection",
                        )
                    val label = notebookCellLabel(cell, group)
                    // The Surface itself stays transparent; the animated colour is passed to
                    // NotebookCellView, which paints the visible background.
                    Surface(
                        onClick = {
                            if (cell.editable && !readOnly) {
                                onAction(Action.SelectNotebookCell(cell.id))
                            }
                        },
                        enabled = cell.editable && !readOnly,
                        color = Color.Transparent,
                        shape = RectangleShape,
                        modifier = Modifier.offset((slot.column * cellSize).dp, (slot.row * cellSize).dp)
                            .size(cellSize.dp).testTag("notebook-cell-${cell.id}")
                            .semantics(mergeDescendants = true) {
                                // The spoken label comes from notebookCellLabel, which is given
                                // both the cell and its group.
                                contentDescription = label
                                if (isWrong) {
                                    error("Неверная цифра. Проверь эту клетку.")
                                }
                                if (cell.editable) {
                                    this.selected = selected
                                    val wrongPrefix = if (isWrong) "Ошибка. " else ""
                                    // E.g. a wrong, selected cell holding 7 reads "Ошибка. 7.
                                    // Текущая клетка", and an empty one reads "Пусто".
                                    stateDescription =
                                        "$wrongPrefix${state.notebook.values[cell.id] ?: "Пусто"}" +
                                            (if (selected) ". Текущая клетка" else "")
                                }
                            },
                    ) {
                        NotebookCellView(cell, selected, isWrong, container, state)
                    }
                }
                // Drawn after the cell surfaces, so brackets and strikes appear on top of the cell
                // backgrounds.
                Canvas(Modifier.matchParentSize()) {
                    // Bracket under each two-digit borrow group.
                    plan.groups
                        .filter { it.role == CellRole.BORROW_UPDATE && it.cellIds.size == 2 }
                        .forEach { group ->
                            val first = layout.slots.first { it.cellId == group.cellIds.first() }
                            val last = layout.slots.first { it.cellId == group.cellIds.last() }
                            // The bracket is inset 5dp on each side, e.g. cellSize 40 with columns
                            // 2 to 3 on row 1 gives left 85dp, right 155dp and y 75dp.
                            val left = (first.column * cellSize).dp.toPx() + 5.dp.toPx()
                            val right = ((last.column + 1) * cellSize).dp.toPx() - 5.dp.toPx()
                            val y = ((last.row + 1) * cellSize).dp.toPx() - 5.dp.toPx()
                            drawLine(StrikeInk, Offset(left, y), Offset(right, y), 1.dp.toPx())
                            // The two short 4dp ticks rise from each end of the bracket, giving it
                            // an upturned shape.
                            drawLine(
                                StrikeInk,
                                Offset(left, y - 4.dp.toPx()),
                                Offset(left, y),
                                1.dp.toPx(),
                            )
                            drawLine(
                                StrikeInk,
                                Offset(right, y - 4.dp.toPx()),
                                Offset(right, y),
                                1.dp.toPx(),
                            )
                        }
                    // Strike out source digits once every target digit has been filled in.
                    plan.marks
                        .filter {
                            // A strike mark needs its target group to exist and every cell in it
                            // to have a value; a missing group gives null, which does not equal
                            // true, so nothing is drawn.
                            it.kind == "STRIKE" &&
                                plan.groups.firstOrNull { group -> group.id == it.toGroupId }
                                    ?.cellIds
                                    ?.all { id -> state.notebook.values[id] != null } == true
                        }
                        .forEach { mark ->
                            plan.groups.firstOrNull { it.id == mark.fromGroupId }
                                ?.cellIds
                                ?.forEach { cellId ->
                                    val slot = layout.slots.firstOrNull { it.cellId == cellId } ?: return@forEach
                                    val left = (slot.column * cellSize).dp.toPx()
                                    val top = (slot.row * cellSize).dp.toPx()
                                    // The stroke rises from 23% across and 66% down to 77% across
                                    // and 34% down, e.g. from (9.2, 26.4) to (30.8, 13.6) in a
                                    // 40px cell.
                                    val inset = 0.23f * cellSize.dp.toPx()
                                    drawLine(
                                        StrikeInk,
                                        Offset(left + inset, top + 0.66f * cellSize.dp.toPx()),
                                        Offset(left + 0.77f * cellSize.dp.toPx(), top + 0.34f * cellSize.dp.toPx()),
                                        strokeWidth = 1.5f.dp.toPx(),
                                    )
                                }
                        }
                }
            }
        }
    }
}
