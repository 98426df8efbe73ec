/*
 * Lays out the reading shelf and the book library, turning each control into an Action for the
 * caller's dispatch. The shelf chips pick between this library and MyStoriesScreen. The library
 * derives its lists from state.books and the family's stories, recomputing each only when its
 * inputs change: catalog books run through the current filters, and saved stories that no catalog
 * book claims form a second list below them. BookCard and SavedBookCard draw single entries,
 * FilterMenu backs the filter chips, and BookRightsDialog shows a book's source and license. No
 * state is kept here beyond menu and dialog visibility.
 */
package ru.drabevan.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import ru.drabevan.app.BookLibraryTexts as T
import ru.drabevan.model.BookProvenance
import ru.drabevan.model.BookSummary
import ru.drabevan.model.Story

/** The MY_STORIES page: the shelf switch, then the book library or the child's own stories. */
@Composable
fun ReadingShelfScreen(state: LumiUiState, dispatch: (Action) -> Unit) {
    Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally) {
        Row(Modifier.widthIn(max = 720.dp).fillMaxWidth().padding(horizontal = 20.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // One chip per ReadingShelf entry; the selected chip is the one equal to
            // state.books.shelf, and choosing a shelf only dispatches, so the switch shows once
            // the new state comes back.
            ReadingShelf.entries.forEach { shelf ->
                FilterChip(state.books.shelf == shelf, { dispatch(Action.SetReadingShelf(shelf)) }, { Text(if (shelf == ReadingShelf.BOOKS) "Книги" else "Истории") })
            }
        }
        // Both branches take weight(1f) so the chosen list fills the height under the chip row.
        if (state.books.shelf == ReadingShelf.BOOKS) BookLibraryScreen(state, dispatch, Modifier.weight(1f))
        else MyStoriesScreen(state, dispatch, { dispatch(Action.DeleteStories(it)) }, state.deletingStoryIds, Modifier.weight(1f))
    }
}

/** Public-domain books from the family's catalog: search, filters, sort, download and reading. */
@Composable
fun BookLibraryScreen(state: LumiUiState, dispatch: (Action) -> Unit, modifier: Modifier = Modifier) {
    // Everything below is read from this one state snapshot, so a recomposition after any dispatch
    // rebuilds the lists from the new values.
    val library = state.books
    val filters = library.filters
    val catalog = library.catalog?.books.orEmpty()
    val stories = state.family.stories
    // Falls back to level 1 when there is no current child or the child has no skills.
    val readingLevel = state.family.child?.skills?.readingLevel ?: 1
    val books = remember(catalog, filters, stories, readingLevel) { libraryBooks(catalog, filters, stories, readingLevel) }
    // Saved editions that no book of the catalog stands for (an older edition, or a book gone from it).
    val others = remember(catalog, stories) { stories.filter { story -> catalog.none { savedBook(it, listOf(story)) != null } } }
    // Saved stories get the same filters and reading level as the catalog books, so an active
    // filter can empty this list as well.
    val shownOthers = remember(others, filters, readingLevel) { librarySavedBooks(others, filters, readingLevel) }
    // Maps story id to story; if two stories share an id, associateBy keeps the last one.
    val savedById = remember(stories) { stories.associateBy<Story, Any?> { it.id } }
    // Applies a BookFilters transform to the filters read in this composition and dispatches the
    // result, so each control changes one field and keeps the others.
    val filter = { change: BookFilters.() -> BookFilters -> dispatch(Action.SetBookFilters(filters.change())) }
    LazyColumn(
        modifier.widthIn(max = 720.dp).fillMaxSize(),
        contentPadding = PaddingValues(horizontal = 20.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        item(key = "book-library-header") {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                OutlinedTextField(
                    filters.query,
                    { filter { copy(query = it) } },
                    Modifier.fillMaxWidth(),
                    label = T.searchLabel,
                    leadingIcon = T.searchIcon,
                    trailingIcon = { if (filters.query.isNotEmpty()) IconButton({ filter { copy(query = "") } }, content = T.clearSearchIcon) },
                    singleLine = true,
                    shape = RoundedCornerShape(18.dp),
                )
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Age choices are every whole year inside any book's ageMin..ageMax,
                    // deduplicated and sorted; books of 5–7 and 6–9 give 5, 6, 7, 8, 9.
                    FilterMenu(filters.age?.let { "$it лет" }, T.anyAgeLabel, catalog.flatMap { it.ageMin..it.ageMax }.distinct().sorted(), { "$it лет" }) { filter { copy(age = it) } }
                    // Level, genre and topic menus offer only values that occur in the loaded
                    // catalog, so with no catalog they are empty.
                    FilterMenu(filters.level?.let { "Уровень $it" }, T.allLevelsLabel, catalog.map { it.level }.distinct().sorted(), { "Уровень $it" }) { filter { copy(level = it) } }
                    FilterMenu(filters.genre, T.allGenresLabel, catalog.flatMap { it.genres }.distinct().sorted(), { it }) { filter { copy(genre = it) } }
                    FilterMenu(filters.category, T.allTopicsLabel, catalog.flatMap { it.categories }.distinct().sorted(), { it }) { filter { copy(category = it) } }
                    // Flips downloadedOnly relative to the filters read in this composition.
                    FilterChip(filters.downloadedOnly, { filter { copy(downloadedOnly = !downloadedOnly) } }, T.downloadedOnlyLabel)
                    // Sort has no "any" entry, so the menu never reports null; the ?: sort
                    // fallback keeps the current sort if it did. Because anyChoice is false, this
                    // chip is never drawn as selected.
                    FilterMenu(filters.sort.label, { Text(filters.sort.label) }, BookSort.entries, BookSort::label, anyChoice = false) { filter { copy(sort = it ?: sort) } }
                }
                // The summary line shows only when bookFilterSummary returns at least one part,
                // joined with " · ".
                bookFilterSummary(filters).takeIf { it.isNotEmpty() }?.let {
                    Text(it.joinToString(" · "), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Refresh is disabled while a load is running, so a second LoadBooks cannot be
                    // started from here.
                    TextButton({ dispatch(Action.LoadBooks) }, enabled = !library.loading, content = T.refreshLabel)
                    // Reset shows only when the filters differ from defaults with the same sort,
                    // and it keeps the sort.
                    if (filters != BookFilters(sort = filters.sort)) TextButton({ dispatch(Action.SetBookFilters(BookFilters(sort = filters.sort))) }, content = T.resetFiltersLabel)
                }
                if (library.loading) LinearProgressIndicator(Modifier.fillMaxWidth())
                // Each of the two error strings shows on its own line when it is not blank.
                listOf(library.error, library.downloadError).filter { it.isNotBlank() }.forEach {
                    Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
        when {
            // The empty-catalog panel takes precedence; the no-books panel shows only when a
            // catalog exists and nothing passes the filters.
            library.catalog == null -> item(key = "no-catalog", content = T.noCatalogPanel)
            books.isEmpty() -> item(key = "no-books", content = T.noBooksPanel)
        }
        // Keys come from storyId and must be non-null, or the !! throws. They must also be unique
        // across the whole list, including the fixed header keys, because LazyColumn rejects
        // duplicate keys.
        val bookKey = BookItemKey({ (it as BookSummary).storyId }, books)
        items(books.size, { bookKey(it)!! }, BookItemContentType({ "book" }, books)) {
            BookItem(books, savedById, library, dispatch)(this, it)
        }
        // With saved editions hidden, the note appears only if one has book data and an age, genre
        // or category filter is set; query, level and downloadedOnly do not trigger it.
        if (shownOthers.isNotEmpty()) {
            item(key = "other-saved-books", content = T.otherSavedBooksHeading)
            val savedKey = SavedBookKey({ (it as Story).id }, shownOthers)
            items(shownOthers.size, { savedKey(it)!! }, SavedBookContentType({ "saved-book" }, shownOthers)) {
                SavedBookItem(shownOthers, dispatch)(this, it)
            }
        } else if (others.any { it.book != null } && (filters.age != null || filters.genre != null || filters.category != null)) {
            item(key = "hidden-saved-books", content = T.hiddenSavedBooksNote)
        }
    }
}

/** A chip that shows the chosen value (or the "any" text) and opens the list of values. */
@Composable
private fun <V> FilterMenu(chosen: String?, any: @Composable () -> Unit, values: List<V>, text: (V) -> String, anyChoice: Boolean = true, onChoose: (V?) -> Unit) {
    // Each FilterMenu keeps its own open flag, so only the tapped chip's menu opens.
    var open by remember { mutableStateOf(false) }
    Box {
        // The chip looks selected only when a value is chosen and the menu offers an "any" entry.
        FilterChip(chosen != null && anyChoice, { open = true }, { if (chosen == null) any() else Text(chosen) })
        DropdownMenu(open, { open = false }) {
            // The "any" entry reports null, which the callers store as no filter for that field.
            if (anyChoice) DropdownMenuItem(any, { open = false; onChoose(null) })
            // Each choice closes the menu before reporting the value.
            values.forEach { value -> DropdownMenuItem({ Text(text(value)) }, { open = false; onChoose(value) }) }
        }
    }
}

/** One book of the catalog: what it is, and download-and-read, its download in progress or reading it again. */
@Composable
fun BookCard(book: BookSummary, savedStory: Story?, downloadingId: String, onOpen: () -> Unit, onCancel: () -> Unit) {
    // The rights flag lives in plain remember, so the dialog closes if the card leaves
    // composition.
    var rights by remember { mutableStateOf(false) }
    Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(22.dp), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)) {
        Column(Modifier.padding(17.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(book.title, style = MaterialTheme.typography.titleMedium)
            Text(book.author, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Text(
                "${book.ageMin}–${book.ageMax} лет · уровень ${book.level} · ${book.pageCount} стр. · ${(book.genres + book.categories).joinToString()}",
                style = MaterialTheme.typography.bodySmall,
            )
            // A download counts as this card's only when downloadingId equals book.id. Other cards
            // keep their open button, with canOpenBook deciding whether it is enabled.
            if (downloadingId == book.id) Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                CircularProgressIndicator(Modifier.size(24.dp), strokeWidth = 2.dp)
                Text("Скачиваем книгу…", Modifier.weight(1f))
                TextButton(onCancel) { Text("Отмена") }
            } else {
                // The label is Читать when a saved story exists and Скачать и читать otherwise;
                // enabling is left to canOpenBook.
                PrimaryButton(if (savedStory != null) "Читать" else "Скачать и читать", onOpen, enabled = canOpenBook(savedStory, downloadingId))
            }
            TextButton({ rights = true }, content = aboutAuthorAndRightsText)
        }
    }
    // The dialog sits outside the Card, and dismissing it clears the flag.
    if (rights) BookRightsDialog(book.provenance()) { rights = false }
}

/** A downloaded edition the catalog does not list. */
@Composable
fun SavedBookCard(story: Story, onOpen: () -> Unit) {
    // The whole card is the click target for opening the saved edition.
    Card(onOpen, Modifier.fillMaxWidth(), shape = RoundedCornerShape(22.dp), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)) {
        Column(Modifier.padding(17.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
            Text(story.topic, style = MaterialTheme.typography.titleMedium)
            // A story without book data shows an empty author before the level.
            Text("${story.book?.author.orEmpty()} · уровень ${story.level}", style = MaterialTheme.typography.bodySmall)
        }
    }
}

/** Author, edition, source and license of a book's text. */
@Composable
fun BookRightsDialog(book: BookProvenance, onDismiss: () -> Unit) {
    // Read during composition so the buttons below can open links through the platform's URI
    // handler.
    val uri = LocalUriHandler.current
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onDismiss, content = T.understoodLabel) },
        icon = T.infoIcon,
        title = T.aboutAuthorAndRightsTitle,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("${book.title} — ${book.author}")
                Text(book.attribution)
                Text("Лицензия: ${book.license}")
                // Both buttons hand the stored URLs to the URI handler unchanged.
                TextButton({ uri.openUri(book.sourceUrl) }, content = T.openTextSourceLabel)
                TextButton({ uri.openUri(book.licenseUrl) }, content = T.licenseTermsLabel)
            }
        },
    )
}
