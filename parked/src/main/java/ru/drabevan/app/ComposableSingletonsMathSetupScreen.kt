package ru.drabevan.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Composable singletons for MathSetupScreen strings.
 */
val startNewButtonLambda: @Composable RowScope.() -> Unit = { Text("Начать новый") }
/**
 * As top-level values, each lambda is created once, and the same instance is passed on every
 * recomposition.
 */
val continuePreviousButtonLambda: @Composable RowScope.() -> Unit = { Text("Продолжить прежний") }
val startNewQuestionTextLambda: @Composable () -> Unit = { Text("Начать новый пример?") }
val previousExampleRemainsTextLambda: @Composable () -> Unit = { Text("Прежний пример останется в истории занятий. Откроется новое задание.") }
