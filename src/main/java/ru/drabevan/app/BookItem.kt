/*
 * Renders one catalog row by casting the entry at the index to a book summary and looking up any
 * saved story under its story id. It then shows a card whose callbacks dispatch open and cancel
 * actions.
 */
package ru.drabevan.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import ru.drabevan.model.BookSummary
import ru.drabevan.model.Story

class BookItem(
    private val items: List<Any?>,
    private val savedById: Map<Any?, Any?>,
    private val library: BookLibraryUiState,
    private val dispatch: (Action) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val book = items.get(index) as BookSummary
        val saved = savedById.get(book.storyId) as Story?
        // A saved story only counts if it was made from this very book.
        val matchingSaved = saved?.takeIf { story -> story.book == book.provenance() }
        BookCard(
          book = book,
          savedStory = matchingSaved,
          downloadingId = library.downloadingId,
          onOpen = remember(dispatch, book) {
            {
              dispatch(Action.OpenBook(book.id))
            }
          },
          onCancel = remember(dispatch) {
            {
              dispatch(Action.CancelBookDownload)
            }
          },
        )
      }
}
