package ru.drabevan.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Stateless content kept as shared values, so every recomposition reuses one lambda instance.
 */
internal object ComposableSingletonsGameScreensKt {
  internal val `lambda$1766433369`: @Composable () -> Unit = {
      Text(text = "Выбери мир для памяти")
  }

  /**
   * Tells the player that game coins are only for practice and that saved wallet coins stay
   * untouched.
   */
  internal val `lambda$-732347909`: @Composable ColumnScope.() -> Unit = {
      Text(
          text = "Учебные монеты",
          style = MaterialTheme.typography.titleMedium
      )
      Text(
          text = "В игре мы считаем покупки и сдачу. Твои накопленные монеты остаются в кошельке.",
          style = MaterialTheme.typography.bodyMedium
      )
  }

  internal val `lambda$-1598454126`: @Composable RowScope.() -> Unit = {
      Text(text = "Вернуться к играм")
  }
}
