/*
 * Draws the column-arithmetic notebook and its controls, and turns taps into Actions sent through
 * the caller's onAction or dispatch callback. NotebookSection stacks a title, an optional question
 * preview, an instruction banner and the NotebookPaper grid. NotebookWorkbench adds the number
 * pad, the hint and check buttons, and the price and reward texts. NotebookControlsLayout places
 * the notebook and controls side by side or stacked, depending on the space it is given. The hint
 * button and NotebookSheetContent share requestedHintId: the button writes the step's hintId and
 * the sheet shows hint text only once the state's hintId matches it.
 */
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
import ru.drabevan.model.MathDefinition
import ru.drabevan.model.MathMode
import ru.drabevan.model.NotebookPlan
import ru.drabevan.model.NotebookStep
import ru.drabevan.model.Operation
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowForward
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.HelpOutline
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import ru.drabevan.model.Coins
import ru.drabevan.model.LearningCompletionState
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.testTag
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.sp
import ru.drabevan.model.CellRole
import kotlin.math.max
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.ui.graphics.Color
import androidx.compose.runtime.State
import ru.drabevan.model.DigitGroup
import ru.drabevan.model.NotebookCell

/** A wrong cell is named by its cell id. */
internal typealias WrongCell = String

/**
 * The Column keeps the banner and footer at their natural height, and the notebook paper takes the
 * rest through its weight.
 */
@Composable
internal fun NotebookSection(
    definition: MathDefinition,
    compact: Boolean,
    wrongCells: Set<WrongCell>,
    plan: NotebookPlan,
    state: LumiUiState,
    onAction: (Action) -> Unit,
    allDone: Boolean,
    step: NotebookStep?,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier.padding(horizontal = 12.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Compact mode shows only the operation title; otherwise NOTEBOOK mode appends " в
        // столбик", so a subtraction title becomes its title plus that suffix.
        Text(
            if (compact) definition.operation.title else definition.operation.title + if (definition.mode == MathMode.NOTEBOOK) " в столбик" else "",
            style = if (compact) MaterialTheme.typography.titleMedium else MaterialTheme.typography.titleLarge,
            modifier = Modifier.semantics { heading() },
        )
        // The preview of the question row appears in every compact layout, and in the wide layout
        // only for subtraction in NOTEBOOK mode.
        if (compact || (definition.operation == Operation.SUBTRACT && definition.mode == MathMode.NOTEBOOK)) {
            NotebookQuestionPreview(definition)
        }
        // While any cell is wrong, the banner switches from lavender to the error container colour
        // and gains a 1 dp error border.
        Surface(
            shape = MaterialTheme.shapes.medium,
            color = when {
                wrongCells.isNotEmpty() -> MaterialTheme.colorScheme.errorContainer
                else -> lavender
            },
            border = if (wrongCells.isNotEmpty()) BorderStroke(1.dp, MaterialTheme.colorScheme.error) else null,
        ) {
        // The branches are checked in order, so wrong cells outrank the finished state. Compact
        // and full instructions are picked from the roles of the current step's cells.
        Text(
            text = when {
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
                    // The live region is set only while the error message shows, so accessibility
                    // services announce the request to fix the red cells without repeating
                    // ordinary instructions.
                    if (wrongCells.isNotEmpty()) liveRegion = LiveRegionMode.Polite
                },
        )
        }
        // weight(1f) lets the paper fill the height left between the banner and the footer text,
        // and its own content scrolls inside that.
        NotebookPaper(
            plan = plan,
            math = definition,
            ui = state.math,
            dispatch = onAction,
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


/**
 * Writes the shared state that NotebookSheetContent compares against the state's hintId.
 */
private fun setRequestedHintId(requestedHintId: MutableState<String>, value: String) { requestedHintId.value = value }
private fun setHintShown(hintShown: MutableState<Boolean>, value: Boolean) { hintShown.value = value }

// Notebook section: either the finished-example actions, or the number pad with the
// hint and check buttons and the hint price and reward texts.
@Composable
internal fun NotebookWorkbench(
    completed: Boolean,
    uiState: LumiUiState,
    onAction: (Action) -> Unit,
    step: NotebookStep?,
    compact: Boolean,
    requestedHintId: MutableState<String>,
    hintShown: MutableState<Boolean>,
    errorIds: Set<String>,
    modifier: Modifier
) {
    Column(modifier = modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
        if (completed) {
            Text("Пример готов!", style = MaterialTheme.typography.titleLarge)
            if (uiState.math.completionState == LearningCompletionState.PENDING_SERVER) Text(
                "Сохранено на телефоне. Монеты ждут синхронизации.",
                style = MaterialTheme.typography.bodySmall
            )
            PrimaryButton("Следующий пример", onClick = { onAction(Action.StartMathTask) }, icon = Icons.AutoMirrored.Outlined.ArrowForward)
            SecondaryButton("К выбору заданий", onClick = { onAction(Action.Go(Screen.MATH)) })
        } else {
            // "⌫" erases. Any other key is parsed as an integer, and a key that does not parse
            // sends nothing. The pad's check button checks the selected step, or the whole
            // notebook when no step is selected.
            NumberPad(digit = { value -> if (value == "⌫") onAction(Action.EraseNotebookDigit) else value.toIntOrNull()?.let { onAction(Action.NotebookDigit(it)) } }, check = { onCheckNotebookStep(onAction, step) })
            // The buttons are lambdas taking a Modifier so the same buttons can be stacked, or
            // given weight inside the Row. Tapping records the step's hintId as requested and
            // marks it shown, and the button stays disabled while there is no step.
            val hint: @Composable (Modifier) -> Unit = { buttonModifier ->
                TonalButton(
                    "Подсказка",
                    onClick = {
                        setRequestedHintId(
                            requestedHintId,
                            step?.hintId.orEmpty()
                        )
                        setHintShown(hintShown, true); step?.let { onAction(Action.NotebookHint(it.id)) }
                    },
                    modifier = buttonModifier,
                    enabled = step != null,
                    icon = Icons.Outlined.HelpOutline
                )
            }
            // Unlike the pad's check button, this button always dispatches CheckNotebook for the
            // whole notebook.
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
            // hintPriceCents is read into a local once, so the null and zero checks below test the
            // same value.
            val hintPriceCents = uiState.math.hintPriceCents
            Text(
                when {
                    // The cases are tried in order. An already opened hint wins, then a zero
                    // price, then a null price, then a balance below the price. For example, with
                    // a price of 150 and a balance of 100, the text says help is free because the
                    // coins are not enough.
                    uiState.math.notebook.openedHintIds.contains(
                        step?.hintId
                    ) -> "Эта подсказка уже открыта"

                    hintPriceCents == 0L -> "Подсказка бесплатна"
                    hintPriceCents == null -> "Помощь с текущим шагом"
                    uiState.family.wallet.balance < hintPriceCents -> "Помощь бесплатна: монет пока не хватает"
                    else -> "Новая подсказка −${Coins.format(hintPriceCents)} монеты"
                },
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
            // The reward line appears only when the state carries a reward amount.
            uiState.math.rewardCents?.let {
                Text(
                    "За пример +${Coins.format(it)} монеты",
                    color = pine,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
        // General feedback is hidden while any error id is present, so it does not compete with
        // the red-cell message.
        if (errorIds.isEmpty()) Feedback(uiState.math.feedback)
    }
}

/** Отмечает конкретный шаг, а если шаг не выбран — весь активный конспект. */
private fun onCheckNotebookStep(
    onAction: (Action) -> Unit,
    step: NotebookStep?,
) {
    // The number pad's check button calls this, while the separate "Проверить пример" button
    // dispatches CheckNotebook directly.
    onAction(step?.let { selected -> Action.CheckNotebookStep(selected.id) } ?: Action.CheckNotebook)
}

/**
 * Размещает тетрадь и панель действий по реальному доступному пространству, а не по ширине
 * телефона: широкая и невысокая область получает две колонки, остальные — одну.
 */
@Composable
internal fun BoxWithConstraintsScope.NotebookControlsLayout(
    notebook: @Composable (Modifier) -> Unit,
    controls: @Composable (Modifier) -> Unit,
) {
    // Both limits must hold. A 700×500 dp area gets two columns; 700×800 dp or 600×500 dp gets one
    // column.
    val twoColumns = maxWidth >= 650.dp && maxHeight < 600.dp
    if (twoColumns) {
        Row(
            modifier = Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // The notebook takes all width left over after the fixed 320 dp control column, which
            // scrolls on its own when its content is taller than the screen.
            notebook(Modifier.weight(1f).fillMaxHeight())
            controls(Modifier.width(320.dp).fillMaxHeight().verticalScroll(rememberScrollState()))
        }
    } else {
        // Controls get at most 44% of the height, for example 352 dp of 800 dp. The notebook's
        // weight takes what remains, and the controls scroll past the cap.
        val controlsMaxHeight = maxHeight * 0.44f
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The weight is measured after the unweighted controls, so the notebook gets whatever
            // height the capped controls leave.
            notebook(Modifier.weight(1f))
            // Controls are at most 720 dp wide and centred, so on wide screens they do not stretch
            // edge to edge. The test tag lets tests find this column.
            controls(
                Modifier
                    .widthIn(max = 720.dp)
                    .fillMaxWidth()
                    .heightIn(max = controlsMaxHeight)
                    .align(Alignment.CenterHorizontally)
                    .verticalScroll(rememberScrollState())
                    .testTag("notebook-controls"),
            )
        }
    }
}

/**
 * Содержимое листа подсказки: текст подсказки к выбранному шагу или индикатор ожидания,
 * и кнопка возврата к примеру. Содержимое прокручивается.
 */
@Composable
internal fun ColumnScope.NotebookSheetContent(
    state: LumiUiState,
    showHintSheet: MutableState<Boolean>,
    requestedHintId: MutableState<String>,
) {
    // The whole sheet body scrolls, so long hint text and the return button stay reachable.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Heading("Разберём шаг")
        // The text appears only when it belongs to the requested hint and is not blank. Text left
        // over from an earlier hint, under another id, is never shown; the waiting message shows
        // instead.
        if (state.math.hintId == requestedHintId.value && state.math.hintText.isNotBlank()) {
            Text(state.math.hintText, style = MaterialTheme.typography.bodyLarge)
        } else {
            // With reduced motion the animated bar is left out and only the waiting text remains.
            if (!LocalReducedMotion.current) {
                LinearProgressIndicator(Modifier.fillMaxWidth())
            }
            Text("Открываю помощь с этим шагом…")
        }
        PrimaryButton(
            text = "Вернуться к примеру",
            onClick = remember(showHintSheet) { { showHintSheet.value = false } },
        )
    }
}

/**
 * Draws the question as one bordered square per character of left, symbol and right joined
 * together. For example, left 52 and right 17 with a one-character symbol give five squares. The
 * row scrolls sideways when it is too wide.
 */
@Composable
private fun NotebookQuestionPreview(definition: MathDefinition) {
    val density = LocalDensity.current
    // Squares are 24 dp, scaled by the font scale but never shrunk below it: a scale of 1.3 gives
    // 31.2 dp, and a scale of 0.85 stays at 24 dp.
    val cellSize = 24.dp * max(density.fontScale, 1f)
    val prompt = "${definition.left}${definition.operation.symbol}${definition.right}"
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .testTag("notebook-question-preview")
            .semantics(mergeDescendants = true) {
                // Merging descendants makes the row read as one node, with the operation title
                // spoken in lower case between the two numbers instead of character by character.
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

/**
 * Short banner text for compact layouts. With no step the role set is empty and the default text
 * is returned. Roles are tested in order, so a step needing both CARRY and QUOTIENT cells gets the
 * carry text.
 */
private fun shortStepInstruction(step: NotebookStep?, plan: NotebookPlan): String {
    val roles = plan.cells.filter { it.id in (step?.requiredCellIds ?: emptyList()) }.map { it.role }.toSet()
    return when {
        CellRole.BORROW_UPDATE in roles -> "Обмен разрядов"
        CellRole.CARRY in roles -> "Цифра и перенос"
        CellRole.PARTIAL_PRODUCT in roles -> "Рабочая строка"
        CellRole.QUOTIENT in roles -> "Следующий шаг"
        CellRole.BRING_DOWN in roles -> "Снеси цифру"
        else -> "Цифра в клетке"
    }
}

// Picks the hint for a step from the roles of the cells it requires.
private fun stepInstruction(step: NotebookStep?, plan: NotebookPlan): String {
    // A null step yields an empty id list, so no cells match and the general instruction is
    // returned.
    val requiredCells = plan.cells.filter { step?.requiredCellIds.orEmpty().contains(it.id) }
    val roles = requiredCells.map { it.role }.toSet()
    // The first role found in this order wins. A step whose cells include both PARTIAL_PRODUCT and
    // PLACE_ZERO gets the place-zero text.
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
    // The grid layout is rebuilt only when the plan or the definition changes, not on each
    // recomposition caused by typing.
    val layout = remember(plan, math) { NotebookGridLayout.create(plan, math) }
    val density = LocalDensity.current
    // Cell size grows with the font scale and is snapped to whole pixels.
    val cellSize = with(density) {
        (60.dp * fontScale.coerceAtLeast(1f)).roundToPx().toDp()
    }
    val hScroll = rememberScrollState()
    val vScroll = rememberScrollState()
    val reducedMotion = LocalReducedMotion.current
    // The notebook counts as done when the state says solved, or when completion has been saved
    // locally, is waiting for the server, or has been confirmed.
    val isDone = ui.solved || ui.completionState in setOf(
        LearningCompletionState.PERSISTED_LOCAL,
        LearningCompletionState.PENDING_SERVER,
        LearningCompletionState.CONFIRMED,
    )
    Surface(modifier = modifier, shape = MaterialTheme.shapes.large, color = Color.White, border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)) {
        BoxWithConstraints(Modifier.fillMaxSize().testTag("notebook-grid")) {
            // cellSize.value passes the size as a dp number: 60 at font scale 1, or 69 at scale
            // 1.15 before whole-pixel snapping adjusts it slightly. The BoxWithConstraints scope
            // is passed last as this.
            notebookPaperContent(cellSize.value, layout, density, ui, hScroll, vScroll, reducedMotion, plan, isDone, dispatch, this)
        }
    }
}

// One notebook cell: editable cells get a border coloured by error/highlight state,
// the digit is the fixed one or the value the child entered, "·" when empty.
@Composable
internal fun NotebookCellView(
    cell: NotebookCell,
    highlighted: Boolean,
    error: Boolean,
    background: State<Color>,
    mathState: MathUiState
) {
    // The error colour outranks the highlight, so a highlighted wrong cell is outlined in the
    // error colour.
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
            // A fixed digit wins over anything stored for the cell id; a cell with neither shows
            // "·".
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

/**
 * Builds a comma-separated description of a cell. Editable cells join the role name, the place
 * name and the cell's position in its group. For example, a CARRY cell in group place 1, at
 * digitIndex 0 of a two-cell group, gives "Перенос, десятки, цифра 1 из 2".
 */
internal fun notebookCellLabel(cell: NotebookCell, group: DigitGroup): String {
    if (!cell.editable) return "Цифра ${cell.fixedDigit}"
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
    // Only places 0 to 3 have names. Any other place yields an empty string, which the blank
    // filter below drops from the label.
    val place = when (group.place) {
        0 -> "единицы"
        1 -> "десятки"
        2 -> "сотни"
        3 -> "тысячи"
        else -> ""
    }
    // digitIndex is zero-based, hence the +1 before counting against the group's cell total.
    return listOf(role, place, "цифра ${cell.digitIndex + 1} из ${group.cellIds.size}")
        .filter { it.isNotBlank() }
        .joinToString(", ")
}
