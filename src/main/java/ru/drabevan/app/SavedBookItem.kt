/*
 * Renders one saved-story row by casting the entry at the index to a story, so the list must hold
 * only stories. The card's open callback dispatches an action that carries that whole story.
 */
package ru.drabevan.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import ru.drabevan.model.Story

class SavedBookItem(
    private val items: List<Any?>,
    private val dispatch: (Action) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val story = items.get(index) as Story
        SavedBookCard(
          story = story,
          onOpen = remember(dispatch, story) {
            {
              dispatch(Action.OpenStory(story))
            }
          },
        )
      }
}
