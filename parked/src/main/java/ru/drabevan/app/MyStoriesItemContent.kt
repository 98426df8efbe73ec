package ru.drabevan.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ru.drabevan.model.Story

/**
 * Shows the saved story card for one list item; while selecting, a tap toggles
 * the story's selection instead of opening it.
 */
class MyStoriesItemContent(
    private val items: List<Story>,
    private val deletingStoryIds: Set<String>,
    private val selecting: MutableState<Boolean>,
    private val selectedIds: MutableState<List<String>>,
    private val dispatch: (Action) -> Unit,
    private val confirmationIds: MutableState<List<String>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val story = items[index]
        // This local copy shadows the property. The tap handlers below reread the state through
        // this@ so they see its value at tap time.
        val selecting = selecting.value
        val selected = selectedIds.value.contains(story.id)
        val deleting = deletingStoryIds.contains(story.id)
        SavedStoryCard(
            story = story,
            selecting = selecting,
            selected = selected,
            deleting = deleting,
            onOpen = {
                if (this@MyStoriesItemContent.selecting.value) {
                    // Toggles the id, so a second tap on a selected story deselects it.
                    this@MyStoriesItemContent.selectedIds.value =
                        if (selectedIds.value.contains(story.id)) {
                            selectedIds.value - story.id
                        } else {
                            selectedIds.value + story.id
                        }
                } else {
                    // A story opens only when selection mode is off.
                    this@MyStoriesItemContent.dispatch(Action.OpenStory(story))
                }
            },
            onDelete = {
                confirmationIds.value = listOf(story.id)
            },
            onSelect = {
                this@MyStoriesItemContent.selecting.value = true
                this@MyStoriesItemContent.selectedIds.value =
                    if (selectedIds.value.contains(story.id)) {
                        // Selecting an already selected story removes it, even though selection
                        // mode stays on.
                        this@MyStoriesItemContent.selectedIds.value - story.id
                    } else {
                        this@MyStoriesItemContent.selectedIds.value + story.id
                    }
            },
        )
    }
}
