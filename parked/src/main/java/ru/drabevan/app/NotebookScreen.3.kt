package ru.drabevan.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import ru.drabevan.model.NotebookStep

/** Отмечает конкретный шаг, а если шаг не выбран — весь активный конспект. */
private fun onCheckNotebookStep(
    onAction: (Action) -> Unit,
    step: NotebookStep?,
) {
    // A null step means checking the whole active notebook, not one step.
    onAction(step?.let { selected -> Action.CheckNotebookStep(selected.id) } ?: Action.CheckNotebook)
}

/**
 * Размещает камеру и панель действий по реальному доступному пространству, а не по ширине
 * телефона: широкая и невысокая область получает две колонки, остальные — одну.
 */
@Composable
private fun BoxWithConstraintsScope.NotebookControlsLayout(
    camera: @Composable (Modifier) -> Unit,
    controls: @Composable (Modifier) -> Unit,
) {
    // Both conditions must hold: 800×500 dp gets two columns, while 800×700 dp or 600×500 dp gets
    // one.
    val twoColumns = maxWidth >= 650.dp && maxHeight < 600.dp
    if (twoColumns) {
        Row(
            modifier = Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            camera(Modifier.weight(1f).fillMaxHeight())
            // The panel keeps a fixed 320 dp and scrolls, because the short height may not fit all
            // actions.
            controls(Modifier.width(320.dp).fillMaxHeight().verticalScroll(rememberScrollState()))
        }
    } else {
        // Controls get at most 44% of the height, for example 352 dp of 800 dp. The camera's
        // weight takes what remains, and the controls scroll past the cap.
        val controlsMaxHeight = maxHeight * 0.44f
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            camera(Modifier.weight(1f))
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
private fun ColumnScope.NotebookSheetContent(
    state: LumiUiState,
    showHintSheet: MutableState<Boolean>,
    helpStepId: MutableState<String?>,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Heading("Разберём шаг")
        // Show the hint only if it belongs to the step whose help was requested and isn't blank.
        // Otherwise the text for a different step could appear, so a waiting state is shown until
        // it matches.
        if (state.math.hintId == helpStepId.value && state.math.hintText.isNotBlank()) {
            Text(state.math.hintText, style = MaterialTheme.typography.bodyLarge)
        } else {
            // With reduced motion the animated bar is skipped, but the waiting text still shows.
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
