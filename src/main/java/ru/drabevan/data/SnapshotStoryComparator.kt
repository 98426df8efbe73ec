/*
 * Compares b's created against a's, so larger created values sort first.
 */
package ru.drabevan.data

import ru.drabevan.model.Story

// Orders stories newest first.
class SnapshotStoryComparator : Comparator<Story> {
    override fun compare(a: Story, b: Story): Int = b.created.compareTo(a.created)
}
