package ru.drabevan.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Face
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Composable singletons for MainActivity strings.
 */
val backIconLambda: @Composable () -> Unit = {
    Icon(imageVector = Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "Назад")
}
/**
 * contentDescription is the text accessibility services such as screen readers announce for this
 * icon.
 */
val childSelectIconLambda: @Composable () -> Unit = {
    Icon(imageVector = Icons.Rounded.Face, contentDescription = "Выбрать ребёнка")
}
val parentSectionIconLambda: @Composable () -> Unit = {
    Icon(imageVector = Icons.Rounded.Settings, contentDescription = "Родительский раздел")
}
/**
 * The RowScope receiver matches the content slot of Material3 buttons, so these lambdas can be
 * passed straight in as button content; the plain () -> Unit ones fit slots like a dialog's title
 * or text.
 */
val cancelButtonLambda: @Composable RowScope.() -> Unit = { Text("Отменить") }
val letsFigureOutLambda: @Composable () -> Unit = { Text("Давай разберёмся") }
val understoodButtonLambda: @Composable RowScope.() -> Unit = { Text("Понятно") }
val takeBreakTextLambda: @Composable () -> Unit = { Text("Время немного отдохнуть") }
val trainedWellTextLambda: @Composable () -> Unit = { Text("Ты хорошо позанимался. Можно размяться и посмотреть вдаль. Твой прогресс сохранён.") }
val toMainButtonLambda: @Composable RowScope.() -> Unit = { Text("На главную") }
val finishTaskButtonLambda: @Composable RowScope.() -> Unit = { Text("Закончить задание") }
