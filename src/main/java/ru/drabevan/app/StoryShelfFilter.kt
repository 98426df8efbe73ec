/*
 * Defines the three shelf filters, each with its display title.
 */
package ru.drabevan.app

enum class StoryShelfFilter(val title: String) {
    ALL("Все"),
    STARTED("Читаю"),
    COMPLETED("Прочитаны"),
}
