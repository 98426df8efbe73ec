/*
 * Holds fixed Russian-language UI text as composable lambdas in one object, so screens can pass
 * them straight into content slots instead of writing inline lambdas. Each value is built once
 * when the object initialises, so every caller gets the same lambda instance on every
 * recomposition. The receiver type decides where a lambda fits: RowScope ones suit row-shaped
 * slots such as button content, ColumnScope ones need a column to be invoked from, and plain ones
 * fit any slot.
 */
package ru.drabevan.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.MicOff
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared, capture-free composable lambdas used by the cloud screens.
internal object CloudScreenTexts {

    /**
     * Only the heading sets a style; the second line has none, so it takes whatever ambient text
     * style the calling slot provides.
     */
    internal val childDeviceNote: @Composable ColumnScope.() -> Unit = {
        Text(text = "Детское устройство", style = MaterialTheme.typography.titleLarge)
        Text(text = "Родитель управляет семьёй и наградами со своего устройства.")
    }

    internal val googleSignInLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Войти через Google")
    }

    internal val invitationCodeLabel: @Composable () -> Unit = {
        Text(text = "Полученный код приглашения")
    }

    /**
     * The content description is null, so screen readers skip the icon and rely on the heading and
     * body text below it.
     */
    internal val voiceStaysOnPhoneNote: @Composable ColumnScope.() -> Unit = {
        Icon(imageVector = Icons.Rounded.MicOff, contentDescription = null, tint = Pine)
        Text(text = "Голос остаётся на телефоне", style = MaterialTheme.typography.titleMedium)
        Text(
            text = "Чтение и озвучивание обрабатываются на устройстве. Сервер получает учебные результаты и запросы на тексты и объяснения.",
            style = MaterialTheme.typography.bodySmall,
        )
    }

    internal val enableForFamilyLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Включить для семьи")
    }

    internal val keepForNowLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Пока оставить")
    }

    internal val enableNewLessonsTitle: @Composable () -> Unit = {
        Text(text = "Включить новые занятия?")
    }

    internal val enableNewLessonsText: @Composable () -> Unit = {
        Text(text = "Для занятий на всех телефонах семьи потребуется Lumi 0.3. Сохранённый прогресс, начатые задания и начисленные монеты останутся в семье.")
    }

    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Отмена")
    }

    internal val oneTimeCodeLabel: @Composable () -> Unit = {
        Text(text = "Одноразовый код")
    }
}
