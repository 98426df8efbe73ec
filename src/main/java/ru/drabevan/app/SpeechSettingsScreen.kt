/*
 * Shows two settings panels about on-device Russian speech: one for the Irina synthesis voice and
 * one for built-in speech recognition. Both panels derive their status text from the same two
 * LumiUiState flags, preparingModels and speechModelsReady, so they always report the same phase.
 * Only the recognition panel reads the model catalog.
 */
package ru.drabevan.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

@Composable
fun SpeechModelSettings(state: LumiUiState, dispatch: (Action) -> Unit) {
    Panel(color = mint) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Icon(Icons.Rounded.Mic, contentDescription = null, tint = pine)
            Text("Речь на телефоне", modifier = Modifier.semantics { heading() }, style = MaterialTheme.typography.titleLarge)
        }
        Text("Голос Ирина", style = MaterialTheme.typography.titleMedium)
        Text(
            when {
                // Preparing is tested first, so if both flags were true the preparing message
                // would win over the ready one.
                state.preparingModels -> "Подготавливаем встроенное озвучивание…"
                state.speechModelsReady -> "Русское озвучивание готово."
                else -> "Голос пока не подготовлен. Перезапустите приложение, чтобы повторить подготовку."
            },
        )
    }
    Panel {
        Text(
            "Встроенное распознавание русской речи",
            style = MaterialTheme.typography.titleLarge,
            modifier = Modifier.semantics { heading() },
        )
        // singleOrNull yields null when no bundled model has this id or when more than one does,
        // so the engine label appears only for exactly one match.
        state.speechModels.catalog.models.singleOrNull {
            it.id == "giga-am-v3-ctc-int8" && it.bundled
        }?.let { model -> Text(model.engineLabel, style = MaterialTheme.typography.bodySmall) }
        Text("Встроено в приложение. Скачивать и выбирать модель не нужно.")
        val readiness = when {
            state.preparingModels -> "Подготавливаем распознавание…"
            state.speechModelsReady -> "Распознавание готово"
            else -> "Распознавание пока не готово"
        }
        Text(readiness, color = pine, style = MaterialTheme.typography.titleMedium)
        // This hint shows only in the else case of readiness above (neither preparing nor ready),
        // whereas the voice panel puts the same hint inside its status text.
        if (!state.preparingModels && !state.speechModelsReady) {
            Text("Перезапустите приложение, чтобы повторить подготовку.", style = MaterialTheme.typography.bodySmall)
        }
        Text(
            "Помогает следить за текстом по распознанным словам. " +
                "Не оценивает отдельные звуки и не ставит диагноз произношения.",
            style = MaterialTheme.typography.bodySmall,
        )
        Text("Голос обрабатывается на телефоне и не отправляется на сервер.", style = MaterialTheme.typography.bodySmall)
    }
}
