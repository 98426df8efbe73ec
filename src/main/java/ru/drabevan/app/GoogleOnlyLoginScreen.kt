/*
 * Shows the parent's Google sign-in screen, working out the button, status line and retry button
 * on each recomposition from the cloudConfiguration, cloudLoading and cloudBusy fields of
 * LumiUiState. User taps only go out through the three callbacks, and the screen keeps no state of
 * its own.
 */
package ru.drabevan.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

@Composable
fun GoogleOnlyLoginScreen(
    state: LumiUiState,
    onGoogleLogin: () -> Unit,
    onRetry: () -> Unit,
    onPrivacy: () -> Unit
) {
    val capabilities = state.cloudConfiguration
    // A null configuration disables the button because null == true is false, so sign-in can start
    // only once the configuration is loaded, Google is enabled and no load or busy step is
    // running.
    val canStartGoogle = capabilities?.googleEnabled == true && !state.cloudLoading && !state.cloudBusy

    ScreenColumn {
        Heading(
            "Добро пожаловать в Lumi",
            "Занятия, маленькие открытия и общий прогресс семьи"
        )
        LumiScene(R.drawable.lumi_hero_library)

        Panel {
            Text("Родитель входит через Google", style = MaterialTheme.typography.titleLarge)
            Text("После входа добавьте ребёнка или откройте профили своей семьи. Ребёнку отдельный Google-аккаунт не нужен.")

            OutlinedButton(
                onClick = onGoogleLogin,
                enabled = canStartGoogle,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 54.dp),
                content = { Text("Продолжить в Google") }
            )

            // Branches are checked in order, so busy beats loading: with both true, only the
            // progress bar shows. With the configuration loaded, Google enabled and neither flag
            // set, no branch matches and no status text appears.
            when {
                state.cloudBusy -> {
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                    Text(
                        "Подготавливаем вход через Google…",
                        modifier = Modifier.semantics {
                            // A polite live region lets screen readers announce this text when it
                            // appears without interrupting current speech.
                            liveRegion = LiveRegionMode.Polite
                        },
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                state.cloudLoading -> {
                    Text(
                        "Проверяем подключение к Lumi…",
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                capabilities == null -> {
                    Text(
                        "Не удалось проверить подключение к Lumi.",
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                // The compiler treats capabilities as non-null here because the previous branch
                // already handled null.
                !capabilities.googleEnabled -> {
                    Text(
                        "Вход Google сейчас недоступен. Проверьте подключение позже.",
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }

            // Retry appears whenever Google can't be used and nothing is busy. For example, if
            // loading is true and the configuration is null, the button shows but is disabled
            // until loading ends.
            if (!state.cloudBusy && (capabilities == null || !capabilities.googleEnabled)) {
                SecondaryButton(
                    "Проверить подключение",
                    onRetry,
                    enabled = !state.cloudLoading
                )
            }

            // A blank or whitespace-only error hides this line, so clearing the error to blank
            // removes it.
            if (state.error.isNotBlank()) {
                Text(
                    state.error,
                    modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }

        Text(
            "Профили и результаты занятий синхронизируются с семьёй. Голос обрабатывается на телефоне и не отправляется на сервер.",
            style = MaterialTheme.typography.bodySmall
        )

        TextButton(onClick = onPrivacy, content = { Text("Приватность и помощь") })
    }
}
