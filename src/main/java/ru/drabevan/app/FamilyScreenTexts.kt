/*
 * Holds the family screen's fixed Russian labels and icons as composable lambdas, each built once
 * at file level so the same value can be passed to any matching slot. The receiver types differ:
 * plain lambdas fit label and icon slots, while the ColumnScope and RowScope ones fit only slots
 * that call their content in that scope.
 */
package ru.drabevan.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CardGiftcard
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal val childNameLabel: @Composable () -> Unit = { Text("Имя ребёнка") }
internal val childLanguageLabel: @Composable () -> Unit = { Text("Второй язык, если есть") }
/**
 * The icon passes null as its content description, so accessibility services skip it, and it is
 * tinted with pine.
 */
internal val lockIcon: @Composable () -> Unit = { Icon(Icons.Rounded.Lock, null, Modifier.padding(18.dp).size(36.dp), tint = pine) }
/**
 * ColumnScope receiver, so this text can only be called from a Column-scoped slot.
 */
internal val rewardIdeasText: @Composable ColumnScope.() -> Unit = { Text("Родитель может придумать награды: выбрать семейный фильм, прогулку или настольную игру.") }
internal val giftIcon: @Composable () -> Unit = { Icon(Icons.Rounded.CardGiftcard, null, Modifier.padding(12.dp).size(28.dp), tint = pine) }
internal val rewardTitleLabel: @Composable () -> Unit = { Text("Название награды") }
internal val editedRewardTitleLabel: @Composable () -> Unit = { Text("Название") }
internal val allowedTopicsLabel: @Composable () -> Unit = { Text("Темы через запятую") }
internal val mascotNameLabel: @Composable () -> Unit = { Text("Имя кролика") }
/**
 * RowScope receiver, like the other button captions here, so it matches a slot such as a button's
 * content.
 */
internal val restoreMascotNameLabel: @Composable RowScope.() -> Unit = { Text("Вернуть имя Луми") }
internal val newChildNameLabel: @Composable () -> Unit = { Text("Имя") }
internal val newChildLanguageLabel: @Composable () -> Unit = { Text("Второй язык") }
internal val enableBiometricTitle: @Composable () -> Unit = { Text("Включить биометрию") }
internal val confirmPinAndEnableLabel: @Composable RowScope.() -> Unit = { Text("Подтвердить PIN и включить") }
internal val cancelBiometricLabel: @Composable RowScope.() -> Unit = { Text("Отмена") }
