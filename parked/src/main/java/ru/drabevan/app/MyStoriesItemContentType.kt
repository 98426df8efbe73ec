package ru.drabevan.app

import ru.drabevan.model.Story

class MyStoriesItemContentType(
    private val contentType: (Story) -> Any?,
    private val items: List<Story>,
) : (Int) -> Any? {
    /**
     * The index must fall within items, or List access throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
