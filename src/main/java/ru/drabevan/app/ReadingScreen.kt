package ru.drabevan.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowForward
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Being RowScope receivers, these lambdas fit only Row-scoped slots such as button content.
 */
internal val aboutAuthorAndRightsText: @Composable RowScope.() -> Unit = { Text("Об авторе и правах") }

internal val emptyHistoryText: @Composable ColumnScope.() -> Unit = {
    Text("В этой истории пока нет текста.")
}

internal val explainSimplerText: @Composable RowScope.() -> Unit = { Text("Объясни ещё проще") }

/**
 * With a null contentDescription, accessibility services skip this icon, so the control it sits in
 * needs its label from elsewhere.
 */
internal val tuneIcon: @Composable () -> Unit = { Icon(Icons.Outlined.Tune, contentDescription = null) }

internal val bySyllablesText: @Composable () -> Unit = { Text("По слогам") }

internal val deletionsText: @Composable () -> Unit = { Text("Ударения") }

/**
 * The swatch Surface must be given content, so this lambda draws nothing and only the fill and
 * border show.
 */
internal val emptySurfaceContent: @Composable () -> Unit = {}

/**
 * The entries appear in list order.
 */
internal val flowRowTags: @Composable FlowRowScope.() -> Unit = {
    listOf("Подтверждено" to mint, "Читаем сейчас" to sky).forEach { (label, color) ->
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            // Each legend entry's 12 dp swatch takes its border from the fill: mintInk for the
            // mint swatch, pine for any other color. A new color added to the list gets the pine
            // border.
            Surface(
                modifier = Modifier.size(12.dp),
                shape = MaterialTheme.shapes.small,
                color = color,
                border = BorderStroke(1.dp, if (color == mint) mintInk else pine),
                content = emptySurfaceContent,
            )
            Text(label, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

internal val goToReadingPlaceContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.AutoMirrored.Outlined.ArrowForward, contentDescription = null, modifier = Modifier.size(18.dp))
    Spacer(Modifier.width(6.dp))
    Text("К месту чтения")
}

internal val tapUnknownWordHint: @Composable ColumnScope.() -> Unit = {
    Text("Нажми на незнакомое слово во время чтения. Его объяснение появится здесь.")
}

internal val listenButtonText: @Composable RowScope.() -> Unit = { Text("Послушать") }
