/*
 * Supplies the screen's visible Russian texts and icons as ready-made composable lambdas, so
 * layout code can pass them straight into slot parameters instead of building them inline. Each
 * value is created once, when the object first initializes, and is reused on every composition.
 * The receiver type of each lambda limits where it can be invoked: plain ones fit any slot,
 * RowScope ones need a row such as a button's content, ColumnScope ones need a column, and
 * LazyItemScope ones need a lazy list item. The two empty-state panels wrap text lambdas declared
 * just above them.
 */
package ru.drabevan.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object BookLibraryTexts {

    /**
     * Gives the clear button an accessible description, since the icon alone carries the meaning.
     */
    internal val clearSearchIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Close,
            contentDescription = "Очистить поиск",
        )
    }
    internal val searchLabel: @Composable () -> Unit = {
        Text("Название, автор или тема")
    }
    /**
     * A null description marks this icon as decorative, because the search label already says what
     * the field is for.
     */
    internal val searchIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Search,
            contentDescription = null,
        )
    }
    internal val downloadedOnlyLabel: @Composable () -> Unit =
    { Text("Только скачанные") }
    internal val refreshLabel: @Composable RowScope.() -> Unit = {
        Text("Обновить")
    }
    internal val resetFiltersLabel: @Composable RowScope.() -> Unit = {
        Text("Сбросить фильтры")
    }
    /**
     * Pairs a heading with a note that these saved editions have no age or topic data in the
     * catalog.
     */
    internal val otherSavedBooksHeading: @Composable LazyItemScope.() -> Unit = {
        Heading(
            "Другие скачанные издания",
            "Сохранены на телефоне. Данных о возрасте и темах для этих изданий в каталоге нет.",
        )
    }
    internal val noBooksText: @Composable ColumnScope.() -> Unit = {
        Text("По этим фильтрам книг пока нет. Попробуй изменить поиск или фильтры.")
    }
    /**
     * Reads noBooksText while this object initializes, so that value must stay declared above
     * this one; placed below, it would still be null here.
     */
    internal val noBooksPanel: @Composable LazyItemScope.() -> Unit = {
        Panel(content = noBooksText)
    }
    /**
     * The bodySmall style sets this note in smaller type than the default text.
     */
    internal val hiddenSavedBooksNote: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "Есть ещё скачанные издания без данных о возрасте и темах. Чтобы увидеть их, сбрось эти фильтры.",
            style = MaterialTheme.typography.bodySmall,
        )
    }
    internal val noCatalogText: @Composable ColumnScope.() -> Unit = {
        Text("Здесь появятся книги из каталога. Нажми «Обновить».")
    }
    /**
     * Same declaration-order rule: noCatalogText must stay above this line.
     */
    internal val noCatalogPanel: @Composable LazyItemScope.() -> Unit = {
        Panel(content = noCatalogText)
    }
    internal val anyAgeLabel: @Composable () -> Unit = {
        Text("Любой возраст")
    }
    internal val allLevelsLabel: @Composable () -> Unit = {
        Text("Все уровни")
    }
    internal val allGenresLabel: @Composable () -> Unit =
    { Text("Все жанры") }
    internal val allTopicsLabel: @Composable () -> Unit = {
        Text("Все темы")
    }
    /**
     * A null description here too, so accessibility services skip this icon.
     */
    internal val infoIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Info,
            contentDescription = null,
        )
    }
    internal val aboutAuthorAndRightsTitle: @Composable () -> Unit = {
        Text("Об авторе и правах")
    }
    internal val openTextSourceLabel: @Composable RowScope.() -> Unit = {
        Text("Открыть источник текста")
    }
    internal val licenseTermsLabel: @Composable RowScope.() -> Unit = {
        Text("Условия лицензии")
    }
    internal val understoodLabel: @Composable RowScope.() -> Unit = {
        Text("Понятно")
    }
}
