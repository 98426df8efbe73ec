package ru.drabevan.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * RowScope content lambdas, each kept as one shared instance because they capture nothing.
 */
internal object ComposableSingletonsGoogleOnlyLoginScreenKt {
  internal val `lambda$1387445462`: @Composable RowScope.() -> Unit = {
      Text(text = "Как Lumi хранит данные")
  }

  internal val `lambda$-503805186`: @Composable RowScope.() -> Unit = {
      Text(text = "Продолжить с Google")
  }
}
