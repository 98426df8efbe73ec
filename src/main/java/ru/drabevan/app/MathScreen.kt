/*
 * Provides the math screen entry point, which passes its state, dispatch callback and modifier
 * straight to MathSetupScreen, along with a numeric keypad. NumberPad lays out twelve keys in
 * three rows of four and reports each tap through one of two callbacks. The enabled flag applies
 * to every key at once.
 */
package ru.drabevan.app

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun MathScreen(state: LumiUiState, dispatch: (Action) -> Unit, modifier: Modifier = Modifier) {
    MathSetupScreen(state, dispatch, modifier)
}

/**
 * Worked key height: at font scale 1 the formula gives 44, so the 52dp floor applies; at font
 * scale 2 it gives 68dp.
 */
@Composable
fun NumberPad(
    digit: (String) -> Unit,
    check: () -> Unit,
    enabled: Boolean = true,
) {
    // Key height follows the user's font scale, but never drops below 52dp.
    val keySize = with(LocalDensity.current) { (20f + fontScale * 24f).coerceAtLeast(52f).dp }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        listOf(
            listOf("1", "2", "3", "4"),
            listOf("5", "6", "7", "8"),
            listOf("⌫", "9", "0", "✓"),
        ).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Each key remembers its own interaction source and hands the same one to both
                // pressFeedback and the button, so the feedback reacts only to that button's
                // presses.
                row.forEach { key ->
                    val source = remember { MutableInteractionSource() }
                    // Only the ✓ key calls check; every other label, including ⌫, goes to digit as
                    // its text, so digit must treat "⌫" as erasing a digit rather than appending
                    // it.
                    FilledTonalButton(
                        onClick = { if (key == "✓") check() else digit(key) },
                        modifier = Modifier
                            .weight(1f)
                            .heightIn(min = keySize)
                            .pressFeedback(source)
                            .testTag("key-$key")
                            .semantics {
                                // Only the two symbol keys get spoken descriptions; digit keys are
                                // announced by their visible text.
                                if (key == "⌫") contentDescription = "Стереть цифру"
                                if (key == "✓") contentDescription = "Проверить шаг"
                            },
                        enabled = enabled,
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.filledTonalButtonColors(
                            containerColor = if (key == "✓") pine else MaterialTheme.colorScheme.surface,
                            contentColor = if (key == "✓") Color.White else ink,
                        ),
                        contentPadding = PaddingValues(horizontal = 4.dp, vertical = 8.dp),
                        interactionSource = source,
                    ) { Text(key, fontSize = 23.sp, fontFamily = numberFont) }
                }
            }
        }
    }
}
