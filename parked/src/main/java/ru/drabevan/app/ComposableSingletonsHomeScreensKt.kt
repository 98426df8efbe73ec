package ru.drabevan.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.MenuBook
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsHomeScreensKt {
  /**
   * The icon has no content description because the text beside it already names the entry for
   * screen readers, and a 6dp gap separates them.
   */
  internal val `lambda$150197504`: @Composable RowScope.() -> Unit = {
      Icon(
          imageVector = Icons.AutoMirrored.Rounded.MenuBook,
          contentDescription = null,
          modifier = Modifier.size(20.dp)
      )
      Spacer(Modifier.width(6.dp))
      Text(text = "Мои истории")
  }
}
