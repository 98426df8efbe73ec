/*
 * Shows the shelf of generated stories that have no book, with text search, a progress filter,
 * multi-select and a confirmation dialog before deletion. MyStoriesScreen holds all screen state
 * (query, filter, selection mode, selected ids, pending deletion), builds the visible list from
 * state.family.stories and passes per-card flags and callbacks down to SavedStoryCard. A card tap
 * either toggles selection or dispatches OpenStory, depending on selection mode. Deletion takes
 * two steps: the card menu or the bar's Delete button fills pendingDelete, which opens the dialog,
 * and only the dialog's confirm button calls onDeleteStories. storyCountWord supplies the plural
 * word used in the dialog title.
 */
package ru.drabevan.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.AutoStories
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ru.drabevan.model.ReadingAligner
import ru.drabevan.model.Story
import java.util.Locale

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun MyStoriesScreen(
    state: LumiUiState,
    dispatch: (Action) -> Unit,
    onDeleteStories: (Set<String>) -> Unit = {},
    deletingStoryIds: Set<String> = emptySet(),
    modifier: Modifier = Modifier,
) {
    // All five saveable states are keyed on state.childId, so switching to another child resets
    // search, filter, selection and any pending deletion rather than carrying ids across children.
    var query by rememberSaveable(state.childId) { mutableStateOf("") }
    var filter by rememberSaveable(state.childId) { mutableStateOf(StoryShelfFilter.ALL) }
    var selectionMode by rememberSaveable(state.childId) { mutableStateOf(false) }
    var selectedIds by rememberSaveable(state.childId) { mutableStateOf(emptyList<String>()) }
    var pendingDelete by rememberSaveable(state.childId) { mutableStateOf(emptyList<String>()) }
    // Only stories that are generated and have no book are listed; the filter reruns only when the
    // family's stories value changes.
    val stories = remember(state.family.stories) {
        state.family.stories.filter { it.generated && it.book == null }
    }
    val availableIds = remember(stories) { stories.map { it.id }.toSet() }
    // Runs whenever the set of existing ids changes, for example after a deletion completes. It
    // drops selected and pending ids that no longer exist, so the counter and the dialog never
    // refer to vanished stories. When no stories remain it also leaves selection mode, whose
    // controls are hidden in that case.
    LaunchedEffect(availableIds) {
        selectedIds = selectedIds.filter(availableIds::contains)
        pendingDelete = pendingDelete.filter(availableIds::contains)
        if (stories.isEmpty()) selectionMode = false
    }
    // Recomputed only when stories, query or filter change; the result is sorted newest first by
    // created. Example: the query " Ёжик " becomes "ежик" and matches the topic "Ежик в тумане".
    val filtered = remember(stories, query, filter) {
        // Search ignores case and treats "ё" as "е".
        val clean = query.trim().lowercase(Locale.ROOT).replace('ё', 'е')
        stories
            .filter { story ->
                val matchesQuery = clean.isEmpty() ||
                    story.topic.lowercase(Locale.ROOT).replace('ё', 'е').contains(clean)
                val matchesFilter = when (filter) {
                    StoryShelfFilter.ALL -> true
                    // STARTED means not completed and with a reading position above zero, so an
                    // untouched story with position 0 shows only under ALL.
                    StoryShelfFilter.STARTED -> !story.completed && story.position > 0
                    StoryShelfFilter.COMPLETED -> story.completed
                }
                matchesQuery && matchesFilter
            }
            .sortedByDescending { it.created }
    }
    // The list is centred and capped at 720dp wide, so it does not stretch across large screens.
    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        LazyColumn(
            modifier = Modifier
                .widthIn(max = 720.dp)
                .fillMaxSize()
                .semantics { contentDescription = "Мои истории" },
            contentPadding = PaddingValues(horizontal = 20.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            item(key = "story-shelf-header") {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Heading("Мои истории", "Сохранённые истории можно читать без интернета")
                    PrimaryButton(
                        "Создать историю",
                        { dispatch(Action.Go(Screen.TOPIC)) },
                        icon = Icons.Outlined.Add,
                    )
                    // Selection, search, filter and counter controls appear only when at least one
                    // story exists; otherwise the header holds just the heading and the create
                    // button.
                    if (stories.isNotEmpty()) {
                        if (selectionMode) {
                            Text(
                                "Выбрано: ${selectedIds.size}",
                                style = MaterialTheme.typography.titleMedium,
                            )
                            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                // Queues only selected ids that are not already being deleted. The
                                // button is disabled when nothing is selected or every selected
                                // story is already being deleted, because any on an empty list is
                                // false.
                                TextButton(
                                    onClick = { pendingDelete = selectedIds.filterNot { it in deletingStoryIds } },
                                    enabled = selectedIds.any { it !in deletingStoryIds },
                                ) { Text("Удалить") }
                                // Cancel both leaves selection mode and clears the ids, so
                                // entering selection mode again starts with nothing selected.
                                TextButton(
                                    onClick = {
                                        selectionMode = false
                                        selectedIds = emptyList()
                                    },
                                ) { Text("Отмена") }
                            }
                        } else {
                            TextButton(onClick = { selectionMode = true }) { Text("Выбрать") }
                        }
                        OutlinedTextField(
                            value = query,
                            onValueChange = { query = it },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("Найти историю") },
                            leadingIcon = { Icon(Icons.Outlined.Search, contentDescription = null) },
                            trailingIcon = {
                                if (query.isNotEmpty()) {
                                    // The clear button appears only while the query is non-empty,
                                    // and resets it to "".
                                    IconButton(onClick = { query = "" }) {
                                        Icon(Icons.Outlined.Close, contentDescription = "Очистить поиск")
                                    }
                                }
                            },
                            singleLine = true,
                            shape = RoundedCornerShape(18.dp),
                        )
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            StoryShelfFilter.entries.forEach { item ->
                                FilterChip(
                                    selected = filter == item,
                                    onClick = { filter = item },
                                    label = { Text(item.title) },
                                )
                            }
                        }
                        // Counts the stories left after search and filter against all shelf
                        // stories, for example "Показано 2 из 5".
                        Text(
                            "Показано ${filtered.size} из ${stories.size}",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
            // One panel covers two cases: an empty shelf invites creating a story, while an empty
            // search or filter result suggests changing the query or choosing «Все».
            if (filtered.isEmpty()) {
                item(key = "empty-stories") {
                    Panel(color = sky) {
                        Text(
                            if (stories.isEmpty()) "Здесь появятся твои истории" else "Истории не найдены",
                            style = MaterialTheme.typography.titleMedium,
                        )
                        Text(
                            if (stories.isEmpty()) "Придумай тему — и начнём новое приключение."
                            else "Попробуй другое название или выбери «Все».",
                        )
                    }
                }
            }
            // Items are keyed by story id, so each card's remembered state stays with its story
            // when filtering or sorting reorders the list.
            items(filtered, key = { it.id }, contentType = { "generated-story" }) { story ->
                SavedStoryCard(
                    story = story,
                    selecting = selectionMode,
                    selected = story.id in selectedIds,
                    deleting = story.id in deletingStoryIds,
                    onClick = {
                        if (selectionMode) {
                            // In selection mode a tap toggles membership of the id; outside it the
                            // same tap opens the story.
                            selectedIds = if (story.id in selectedIds) {
                                selectedIds - story.id
                            } else {
                                selectedIds + story.id
                            }
                        } else {
                            dispatch(Action.OpenStory(story))
                        }
                    },
                    onDelete = { pendingDelete = listOf(story.id) },
                    onSelect = {
                        selectionMode = true
                        selectedIds = selectedIds + story.id
                    },
                )
            }
        }
    }
    // The dialog list comes from stories, not straight from pendingDelete, so ids of stories that
    // have disappeared are ignored and the dialog closes itself once none of the pending stories
    // remain. Its order follows the shelf list, not the order of selection.
    val deleteStories = remember(stories, pendingDelete) { stories.filter { it.id in pendingDelete } }
    if (deleteStories.isNotEmpty()) {
        // Confirm drops ids that are already being deleted, clears the pending list and removes
        // the confirmed ids from the selection before calling onDeleteStories. It skips the call
        // when no ids are left. The button is disabled if any listed story is already being
        // deleted. Dismissing or pressing «Оставить» only clears the pending list.
        AlertDialog(
            onDismissRequest = { pendingDelete = emptyList() },
            confirmButton = {
                TextButton(
                    onClick = {
                        val ids = deleteStories.map { it.id }.filterNot { it in deletingStoryIds }.toSet()
                        pendingDelete = emptyList()
                        selectedIds = selectedIds.filterNot { it in ids }
                        if (ids.isNotEmpty()) onDeleteStories(ids)
                    },
                    enabled = deleteStories.none { it.id in deletingStoryIds },
                ) { Text("Удалить") }
            },
            dismissButton = {
                TextButton(onClick = { pendingDelete = emptyList() }) { Text("Оставить") }
            },
            title = {
                Text(
                    if (deleteStories.size == 1) "Удалить историю везде?"
                    else "Удалить ${deleteStories.size} ${storyCountWord(deleteStories.size)} везде?",
                )
            },
            text = {
                Column(
                    modifier = Modifier.verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // The warning text switches between singular and plural Russian forms for one
                    // story versus several.
                    Text(
                        if (deleteStories.size == 1) "История исчезнет с устройств семьи. Восстановить её не получится."
                        else "Истории исчезнут с устройств семьи. Восстановить их не получится.",
                    )
                    // At most three topics are listed, each cut to two lines. With five stories
                    // the dialog shows three bullets and then "И ещё 2".
                    deleteStories.take(3).forEach { story ->
                        Text("• ${story.topic}", maxLines = 2, overflow = TextOverflow.Ellipsis)
                    }
                    if (deleteStories.size > 3) Text("И ещё ${deleteStories.size - 3}")
                }
            },
        )
    }
}

/**
 * Draws one shelf row: a checkbox in selection mode or a book icon otherwise, then topic, level,
 * page count and reading status, then an actions menu outside selection mode.
 */
@Composable
private fun SavedStoryCard(
    story: Story,
    selecting: Boolean,
    selected: Boolean,
    deleting: Boolean,
    onClick: () -> Unit,
    onDelete: () -> Unit,
    onSelect: () -> Unit,
) {
    // The menu flag is keyed on story.id, so it resets to closed if this card is reused for a
    // different story.
    var menu by remember(story.id) { mutableStateOf(false) }
    // The word count is recomputed only when the text changes. The saved position is clamped to
    // 0..words, so the progress text never shows a negative value or one above the total.
    val words = remember(story.text) { ReadingAligner.words(story.text).size }
    val position = story.position.coerceIn(0, words)
    // The card is disabled while its story is being deleted, so taps on it do nothing until the
    // deletion finishes.
    Card(
        onClick = onClick,
        enabled = !deleting,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(22.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
    ) {
        Row(
            modifier = Modifier.padding(17.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (selecting) {
                Checkbox(
                    checked = selected,
                    onCheckedChange = { onClick() },
                    enabled = !deleting,
                    modifier = Modifier.semantics {
                        contentDescription = "Выбрать историю: ${story.topic}"
                    },
                )
            } else {
                Surface(
                    shape = RoundedCornerShape(16.dp),
                    color = lavender,
                ) {
                    Icon(
                        imageVector = Icons.Outlined.AutoStories,
                        contentDescription = null,
                        modifier = Modifier.padding(10.dp),
                        tint = pine,
                    )
                }
            }
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                Text(
                    story.topic,
                    style = MaterialTheme.typography.titleMedium,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                // Uses requestedPages when it is set; otherwise words divided by 90, rounded up,
                // with a minimum of 1. For example, 0 or 90 words give 1 page, 91 give 2 and 200
                // give 3.
                Text(
                    "Уровень ${story.level} · ${story.requestedPages ?: ((words + 89) / 90).coerceAtLeast(1)} стр.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // The first matching case wins: deleting, then completed, then started, else not
                // begun. Position 40 in a 300-word text shows "Продолжить · 40 из 300 слов".
                Text(
                    when {
                        deleting -> "Удаляем…"
                        story.completed -> "Прочитана · можно перечитать"
                        position > 0 -> "Продолжить · $position из $words слов"
                        else -> "Начать чтение"
                    },
                    style = MaterialTheme.typography.labelMedium,
                    color = if (story.completed) mintInk else pine,
                )
            }
            // The menu is hidden in selection mode. Each item closes the menu before calling its
            // callback, so the menu is not left open when the card is redrawn.
            if (!selecting) {
                Box {
                    IconButton(onClick = { menu = true }, enabled = !deleting) {
                        Icon(
                            imageVector = Icons.Outlined.MoreVert,
                            contentDescription = "Действия с историей: ${story.topic}",
                            tint = pine,
                        )
                    }
                    DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                        DropdownMenuItem(
                            text = { Text("Выбрать") },
                            onClick = {
                                menu = false
                                onSelect()
                            },
                            leadingIcon = { Icon(Icons.Outlined.CheckCircle, contentDescription = null) },
                        )
                        DropdownMenuItem(
                            text = { Text("Удалить") },
                            onClick = {
                                menu = false
                                onDelete()
                            },
                            leadingIcon = { Icon(Icons.Outlined.Delete, contentDescription = null) },
                        )
                    }
                }
            }
        }
    }
}

/**
 * Picks the Russian plural form for the dialog title, which calls it only for counts above one.
 * The 11–14 endings are checked first, so 11 and 112 give "историй", 21 gives "историю", 22 gives
 * "истории" and 25 gives "историй".
 */
private fun storyCountWord(count: Int): String {
    return when {
        count % 100 in 11..14 -> "историй"
        count % 10 == 1 -> "историю"
        count % 10 in 2..4 -> "истории"
        else -> "историй"
    }
}
