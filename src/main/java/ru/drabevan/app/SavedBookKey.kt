package ru.drabevan.app

// Maps a lazy list index to the key of the saved story at that position.
class SavedBookKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    /**
     * Throws IndexOutOfBoundsException unless index is within items, so items must match the list
     * size.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
