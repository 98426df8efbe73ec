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

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NotebookScreen(state: LumiUiState, dispatch: (Action) -> Unit, modifier: Modifier = Modifier) {
  val definition = state.math.definition
  val plan = state.math.plan
  val definitionAsMath = definition?.payload as? MathDefinition
  // A definition whose payload is not a MathDefinition also falls back to the picker prompt.
  if (definition == null || plan == null || definitionAsMath == null) {
    ScreenColumn(modifier) { Heading("Тетрадь", "Сначала выбери задание"); PrimaryButton("Выбрать пример", { dispatch(Action.Go(Screen.MATH)) }) }
    return
  }
  // Current step, else the step of the selected cell's group, else the first step.
  val step = plan.steps.firstOrNull { it.id == state.math.notebook.currentStepId } ?: plan.steps.firstOrNull { it.id == plan.groups.firstOrNull { group -> group.id == plan.cells.firstOrNull { cell -> cell.id == state.math.notebook.selectedCellId }?.groupId }?.stepId } ?: plan.steps.firstOrNull()
  // Any persisted, pending or confirmed completion also counts as solved, so the solved view holds
  // even while state.math.solved is false.
  val solved = state.math.solved || state.math.completionState in setOf(LearningCompletionState.PERSISTED_LOCAL, LearningCompletionState.PENDING_SERVER, LearningCompletionState.CONFIRMED)
  val wrongCellIds = (state.math.validation as? StepValidation.Wrong)?.cellIds.orEmpty()
  // Only editable cells get highlighted; wrong ids pointing at fixed cells are dropped.
  val highlightedEditableCells = wrongCellIds.filter { cellId -> plan.cells.any { it.id == cellId && it.editable } }.toSet()
  // Large-text layout starts strictly above 1.35; a scale of exactly 1.35 keeps the normal layout.
  val largeTextMode = LocalDensity.current.fontScale > 1.35f
  // Keyed on definition.id, so the sheet's visibility and text reset when another definition
  // opens, yet survive recreation for the same one.
  val sheetVisible = rememberSaveable(definition.id) { mutableStateOf(false) }
  val sheetText = rememberSaveable(definition.id) { mutableStateOf("") }
  val definitionContent = @Composable { boxModifier: Modifier -> notebookDefinitionContent(definitionAsMath, largeTextMode, highlightedEditableCells, plan, state, dispatch, solved, step, boxModifier) }
  val stepContent = @Composable { boxModifier: Modifier -> notebookStepContent(solved, state, dispatch, step, largeTextMode, sheetText, sheetVisible, highlightedEditableCells, boxModifier) }
  BoxWithConstraints(modifier.fillMaxSize()) { notebookBoxContent(definitionContent, stepContent, this@BoxWithConstraints) }
  if (sheetVisible.value) ModalBottomSheet(onDismissRequest = { sheetVisible.value = false }) { notebookSheetContent(state, sheetVisible, sheetText, this@ModalBottomSheet) }
}

private val MaterialThemeColorForStrike = Color(0xFF647086)
