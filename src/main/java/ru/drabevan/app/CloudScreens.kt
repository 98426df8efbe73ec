/*
 * Builds the Compose screens for the family cloud account and for pairing a child's phone. Both
 * screens read LumiUiState and never change it directly: every button becomes an Action passed to
 * dispatch. Only the text-field drafts, the child selection and the dialog flag are held locally.
 * While an operation runs, cloudBusy disables many of the actions. A shared helper shows the code
 * of an invitation or pairing link with a button that copies it to the clipboard.
 */
package ru.drabevan.app

import android.content.ClipData

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.foundation.layout.Row
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipEntry
import androidx.compose.ui.platform.Clipboard
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.semantics.Role
import kotlinx.coroutines.launch

import ru.drabevan.model.FamilyLink

/**
 * Wraps the code in a labelled plain-text ClipData and hands it to the Compose Clipboard; it
 * suspends because setClipEntry does, so callers must run it in a coroutine.
 */
internal suspend fun copyFamilyCode(
    clipboard: Clipboard,
    link: FamilyLink,
) {
    val clipData = ClipData.newPlainText("Код Lumi", link.code)
    clipboard.setClipEntry(ClipEntry(clipData))
}

/** The code of a family link, large, with a button that copies it. */
@Composable
private fun FamilyCode(link: FamilyLink) {
    val clipboard = LocalClipboard.current
    val scope = rememberCoroutineScope()
    Text(link.code, style = MaterialTheme.typography.headlineMedium, fontFamily = numberFont)
    // The copy runs in the composition's coroutine scope, which is cancelled if FamilyCode leaves
    // the screen before the clipboard write finishes.
    TextButton({ scope.launch { copyFamilyCode(clipboard, link) } }) { Text("Скопировать код") }
}

/**
 * Its only local state is the invitation-code draft and the dialog flag, both kept by
 * rememberSaveable so they survive configuration changes such as rotation.
 */
@Composable
fun AccountScreen(state: LumiUiState, dispatch: (Action) -> Unit) {
    val cloud = state.cloud
    var code by rememberSaveable { mutableStateOf("") }
    var activating by rememberSaveable { mutableStateOf(false) }
    val texts = CloudScreenTexts
    ScreenColumn {
        Heading("Семейный аккаунт", if (cloud.enabled) "Семья подключена" else "Аккаунт не подключён")
        if (cloud.role == "child") Panel(color = lavender, content = texts.childDeviceNote)
        Panel {
            if (cloud.enabled) Text("Ждут отправки: ${cloud.pendingCount}", fontFamily = numberFont)
            if (cloud.error.isNotBlank()) Text(cloud.error, color = MaterialTheme.colorScheme.error)
            // Sign-in is offered only while the account has not been authenticated before, and it
            // is blocked while cloudBusy is set.
            if (!cloud.previouslyGoogleAuthenticated) OutlinedButton({ dispatch(Action.GoogleLogin) }, Modifier.fillMaxWidth(), enabled = !state.cloudBusy, content = texts.googleSignInLabel)
            PrimaryButton(if (cloud.syncing) "Синхронизируем…" else "Синхронизировать", { dispatch(Action.SyncCloud) }, enabled = cloud.enabled && !cloud.syncing)
            // Refresh is gated by cloudLoading rather than cloudBusy, so it stays usable while
            // other busy operations run.
            SecondaryButton("Проверить подключение", { dispatch(Action.RefreshCloud) }, enabled = !state.cloudLoading)
            if (cloud.enabled && state.parent) SecondaryButton("Отключить аккаунт на этом телефоне", { dispatch(Action.DisconnectCloud) }, enabled = !state.cloudBusy)
        }
        // The Boolean in ResolveSettingsConflict picks the winner: true keeps this phone's
        // settings, and false takes the family's.
        if (cloud.settingsConflict) Panel(color = lavender) {
            Text("Настройки изменились и здесь, и в семье", style = MaterialTheme.typography.titleMedium)
            PrimaryButton("Оставить настройки телефона", { dispatch(Action.ResolveSettingsConflict(true)) })
            SecondaryButton("Взять настройки семьи", { dispatch(Action.ResolveSettingsConflict(false)) })
        }
        if (cloud.enabled && state.parent) {
            Panel {
                Text("Устройства семьи", style = MaterialTheme.typography.titleLarge)
                state.cloudDevices.forEach { device ->
                    Text("${device.name} · ${if (device.role == "child") "ребёнок" else "родитель"}")
                    TextButton({ dispatch(Action.RevokeDevice(device.id)) }, enabled = !state.cloudBusy) { Text("Отключить ${device.name}") }
                }
                SecondaryButton("Обновить список устройств", { dispatch(Action.RefreshDevices) }, enabled = !state.cloudBusy)
            }
            Panel {
                Text("Второй родитель", style = MaterialTheme.typography.titleLarge)
                state.invitationLink?.let { FamilyCode(it) }
                PrimaryButton("Пригласить родителя", { dispatch(Action.CreateInvitation) }, enabled = !state.cloudBusy)
                OutlinedTextField(code, { code = it }, Modifier.fillMaxWidth(), label = texts.invitationCodeLabel, singleLine = true)
                // The code is trimmed before dispatch, and the field is cleared at once without
                // waiting for the outcome, so a failed attempt means typing the code again.
                SecondaryButton("Принять приглашение", { dispatch(Action.AcceptInvitation(code.trim())); code = "" }, enabled = code.isNotBlank() && !state.cloudBusy)
            }
            // The != true check also shows the button when learningV2 is null, not only when
            // learningV2Required is false.
            if (state.settings.learningV2?.learningV2Required != true) SecondaryButton("Новые занятия для семьи", { activating = true })
        }
        Panel(color = mint, content = texts.voiceStaysOnPhoneNote)
    }
    // Confirming, dismissing and the second button all clear activating; only the confirm button
    // dispatches ActivateLearningV2.
    if (activating) AlertDialog(
        onDismissRequest = { activating = false },
        confirmButton = { TextButton({ activating = false; dispatch(Action.ActivateLearningV2) }, content = texts.enableForFamilyLabel) },
        dismissButton = { TextButton({ activating = false }, content = texts.keepForNowLabel) },
        title = texts.enableNewLessonsTitle,
        text = texts.enableNewLessonsText,
    )
}

@Composable
fun PairingScreen(state: LumiUiState, dispatch: (Action) -> Unit) {
    var code by rememberSaveable { mutableStateOf("") }
    // Keyed on the children list, the selection starts with every child chosen and resets to all
    // of them whenever the list changes, which drops any earlier unticks.
    var chosen by remember(state.family.children) { mutableStateOf(state.family.children.map { it.id }) }
    ScreenColumn {
        Heading("Телефон ребёнка", "Одноразовый код подключает телефон ребёнка к семье")
        if (state.parent) Panel {
            Text("Кого можно выбрать на телефоне ребёнка", style = MaterialTheme.typography.titleMedium)
            state.family.children.forEach { child ->
                val checked = child.id in chosen
                // The whole row toggles, adding or removing the id: with chosen [a, b], unticking
                // b gives [a].
                Row(Modifier.fillMaxWidth().toggleable(checked, role = Role.Checkbox) { chosen = if (it) chosen + child.id else chosen - child.id }, verticalAlignment = Alignment.CenterVertically) {
                    // With onCheckedChange set to null, clicks and semantics come from the
                    // toggleable row rather than from the box.
                    Checkbox(checked, null)
                    Text(child.name)
                }
            }
            state.pairingLink?.let { FamilyCode(it) }
            // A code can be requested only when at least one child is chosen.
            PrimaryButton("Создать код", { dispatch(Action.CreatePairing(chosen)) }, enabled = chosen.isNotEmpty() && !state.cloudBusy)
        }
        Panel {
            Text("Это телефон ребёнка? Введите код с телефона родителя.")
            OutlinedTextField(code, { code = it }, Modifier.fillMaxWidth(), label = CloudScreenTexts.oneTimeCodeLabel, singleLine = true)
            PrimaryButton("Подключить телефон", { dispatch(Action.ClaimPairing(code.trim())); code = "" }, enabled = code.isNotBlank() && !state.cloudBusy)
        }
    }
}
