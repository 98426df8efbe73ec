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

/**
 * Each value captures nothing, so one instance is built when this object initializes and is shared
 * by every composition that uses it.
 */
object BookLibraryTexts {

    internal val `lambda$228115602`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Close,
            contentDescription = "Очистить поиск",
        )
    }
    internal val `lambda$_1738871950`: @Composable () -> Unit = {
        Text("Название, автор или тема")
    }
    /**
     * A null contentDescription keeps this icon out of accessibility output, unlike the Close icon
     * above, which is announced.
     */
    internal val `lambda$_274521040`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Search,
            contentDescription = null,
        )
    }
    internal val `lambda$1505489456`: @Composable () -> Unit =
    { Text("Только скачанные") }
    /**
     * The RowScope receiver matches content slots such as Material3 Button's; the LazyItemScope
     * values are meant for lazy list item blocks.
     */
    internal val `lambda$1537406641`: @Composable RowScope.() -> Unit = {
        Text("Обновить")
    }
    internal val `lambda$_674388441`: @Composable RowScope.() -> Unit = {
        Text("Сбросить фильтры")
    }
    internal val `lambda$476484797`: @Composable LazyItemScope.() -> Unit = {
        Heading(
            "Другие скачанные издания",
            "Сохранены на телефоне. Данных о возрасте и темах для этих изданий в каталоге нет.",
        )
    }
    internal val `lambda$313012027`: @Composable ColumnScope.() -> Unit = {
        Text("По этим фильтрам книг пока нет. Попробуй изменить поиск или фильтры.")
    }
    /**
     * Reads lambda$313012027 while this object initializes, so that value must stay declared above
     * this one; placed below, it would still be null here.
     */
    internal val `lambda$_1707701836`: @Composable LazyItemScope.() -> Unit = {
        Panel(content = `lambda$313012027`)
    }
    internal val `lambda$_422639307`: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "Есть ещё скачанные издания без данных о возрасте и темах. Чтобы увидеть их, сбрось эти фильтры.",
            style = MaterialTheme.typography.bodySmall,
        )
    }
    internal val `lambda$_1411830211`: @Composable ColumnScope.() -> Unit = {
        Text("Здесь появятся книги из каталога. Нажми «Обновить».")
    }
    /**
     * Same declaration-order rule: lambda$_1411830211 must stay above this line.
     */
    internal val `lambda$862423222`: @Composable LazyItemScope.() -> Unit = {
        Panel(content = `lambda$_1411830211`)
    }
    internal val `lambda$1136048326`: @Composable () -> Unit = {
        Text("Любой возраст")
    }
    internal val `lambda$918674479`: @Composable () -> Unit = {
        Text("Все уровни")
    }
    internal val `lambda$257085006`: @Composable () -> Unit =
    { Text("Все жанры") }
    internal val `lambda$_404504467`: @Composable () -> Unit = {
        Text("Все темы")
    }
    internal val `lambda$_1058314874`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Info,
            contentDescription = null,
        )
    }
    internal val `lambda$_780756703`: @Composable () -> Unit = {
        Text("Об авторе и правах")
    }
    internal val `lambda$1941202453`: @Composable RowScope.() -> Unit = {
        Text("Открыть источник текста")
    }
    internal val `lambda$475830220`: @Composable RowScope.() -> Unit = {
        Text("Условия лицензии")
    }
    internal val `lambda$891633946`: @Composable RowScope.() -> Unit = {
        Text("Понятно")
    }
}
