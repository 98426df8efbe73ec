/*
 * Top-level composable lambdas holding the screen's icons and Russian texts, created once so
 * callers pass the same instances into slot parameters on every recomposition.
 */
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
val backIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "Назад")
}
/**
 * Screen readers announce these contentDescription strings, since the icons show no text of their
 * own.
 */
val childSelectIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Rounded.Face, contentDescription = "Выбрать ребёнка")
}
val parentSectionIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Rounded.Settings, contentDescription = "Родительский раздел")
}
/**
 * The RowScope receiver fits RowScope content slots such as a Material 3 button's content; the
 * title and message lambdas have no receiver.
 */
val cancelButtonLabel: @Composable RowScope.() -> Unit = { Text("Отменить") }
val letsFigureOutTitle: @Composable () -> Unit = { Text("Давай разберёмся") }
val understoodButtonLabel: @Composable RowScope.() -> Unit = { Text("Понятно") }
val takeBreakTitle: @Composable () -> Unit = { Text("Время немного отдохнуть") }
/**
 * How this long message wraps depends on the width its slot gives it.
 */
val trainedWellText: @Composable () -> Unit = { Text("Ты хорошо позанимался. Можно размяться и посмотреть вдаль. Твой прогресс сохранён.") }
val toMainButtonLabel: @Composable RowScope.() -> Unit = { Text("На главную") }
val finishTaskButtonLabel: @Composable RowScope.() -> Unit = { Text("Закончить задание") }
