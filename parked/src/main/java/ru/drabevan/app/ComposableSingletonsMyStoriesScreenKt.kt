package ru.drabevan.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.MenuBook
import androidx.compose.material.icons.outlined.Checklist
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Each content lambda is built once, when this object is first used, and the same instance is then
 * reused everywhere it is passed.
 */
@Suppress("ktlint:standard:function-naming")
object `ComposableSingletons$MyStoriesScreenKt` {
    // Button content for deleting the selected stories
    internal val `lambda$2087747889`: @Composable RowScope.() -> Unit = {
        Icon(Icons.Outlined.DeleteOutline, null, Modifier.size(20.dp))
        Spacer(Modifier.width(6.dp))
        Text("Удалить выбранные")
    }

    internal val `lambda$555515496`: @Composable RowScope.() -> Unit = {
        Text("Отменить выбор")
    }

    // Button content for entering selection mode
    internal val `lambda$_652205739`: @Composable RowScope.() -> Unit = {
        Icon(Icons.Outlined.Checklist, null, Modifier.size(20.dp))
        Spacer(Modifier.width(6.dp))
        Text("Выбрать истории")
    }

    internal val `lambda$379910990`: @Composable () -> Unit = {
        Text("Найти историю")
    }

    internal val `lambda$1429523212`: @Composable () -> Unit = {
        Icon(Icons.Outlined.Search, null)
    }

    /**
     * This is the only icon here with a content description. The others pass null, which marks
     * them as decorative to accessibility services.
     */
    internal val `lambda$76536978`: @Composable () -> Unit = {
        Icon(Icons.Outlined.Close, "Очистить поиск")
    }

    internal val `lambda$_2078671106`: @Composable RowScope.() -> Unit = {
        Text("Удалить везде")
    }

    internal val `lambda$80412988`: @Composable RowScope.() -> Unit = {
        Text("Отмена")
    }

    /**
     * Padding comes before size, so the icon is drawn at 26dp inside a 50dp box (26 + 2 × 12).
     * Swapping the two calls would shrink the whole box to 26dp and leave a 2dp icon.
     */
    internal val `lambda$1614027661`: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Outlined.MenuBook,
            null,
            Modifier.padding(12.dp).size(26.dp),
            tint = Pine,
        )
    }

    internal val `lambda$376852795`: @Composable () -> Unit = {
        Text("Выбрать несколько")
    }

    internal val `lambda$_2036393000`: @Composable () -> Unit = {
        Icon(Icons.Outlined.Checklist, null)
    }

    internal val `lambda$_2144281948`: @Composable () -> Unit = {
        Text("Удалить историю")
    }

    internal val `lambda$_1991151103`: @Composable () -> Unit = {
        Icon(Icons.Outlined.DeleteOutline, null)
    }
}
