package ru.drabevan.app

// Maps a lazy list index to the content type of the book at that position.
class BookItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    /**
     * Throws IndexOutOfBoundsException unless index is within items, so items must match the list
     * size.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
