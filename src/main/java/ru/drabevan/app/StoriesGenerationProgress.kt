/*
 * Renders a story-generation status block: a full-width linear bar, then either a spinner with two
 * notes when nothing is known yet, or a four-phase checklist with the current phase highlighted.
 * The nullable progress is read once as its phase, and every branch depends on that value. DONE
 * fills the bar and adds a completion line. Texts that change are announced to accessibility
 * services through polite live regions.
 */
package ru.drabevan.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import ru.drabevan.model.StoryGenerationPhase
import ru.drabevan.model.StoryGenerationProgress

@Composable
fun StoriesGenerationProgress(
    progress: StoryGenerationProgress?,
    modifier: Modifier = Modifier,
) {
    // Null whenever progress is null, which selects the generic waiting view below.
    val phase = progress?.phase

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        if (phase == StoryGenerationPhase.DONE) {
            // Only DONE gets a determinate bar pinned at 1f; every other state, null included,
            // shows an indeterminate bar.
            LinearProgressIndicator(
                progress = { 1f },
                modifier = Modifier.fillMaxWidth(),
            )
        } else {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }

        // Before any phase is reported, a spinner and fixed texts replace the phase list.
        if (phase == null) {
            CircularProgressIndicator(modifier = Modifier.size(28.dp))
            Text(
                text = "Создаём историю…",
                modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
            )
            Text(
                text = "История появится после завершения подготовки.",
                style = MaterialTheme.typography.bodySmall,
            )
        } else {
            // DONE is not in this list, so a finished story has no matching row and no row
            // spinner; list order is display order.
            listOf(
                StoryGenerationPhase.QUEUED to "В очереди",
                StoryGenerationPhase.WRITING to "Пишем историю",
                StoryGenerationPhase.EDITING to "Редактируем историю",
                StoryGenerationPhase.CHECKING to "Проверяем историю",
            ).forEach { (itemPhase, title) ->
                val current = itemPhase == phase
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The 20 dp spacer matches the spinner's width, so titles stay aligned whether
                    // or not a row is current.
                    if (current) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(20.dp),
                            strokeWidth = 2.dp,
                        )
                    } else {
                        Spacer(modifier = Modifier.size(20.dp))
                    }
                    Text(
                        text = title,
                        style = if (current) {
                            MaterialTheme.typography.titleSmall
                        } else {
                            MaterialTheme.typography.bodyMedium
                        },
                        color = if (current) {
                            MaterialTheme.colorScheme.primary
                        } else {
                            MaterialTheme.colorScheme.onSurfaceVariant
                        },
                        modifier = Modifier.semantics {
                            // Only the current row is selected and a live region, so a phase
                            // change is announced once.
                            selected = current
                            if (current) liveRegion = LiveRegionMode.Polite
                        },
                    )
                }
            }

            // Shown below a list that has no highlighted row.
            if (phase == StoryGenerationPhase.DONE) {
                Text(
                    text = "История готова",
                    modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                )
            }
        }
    }
}
