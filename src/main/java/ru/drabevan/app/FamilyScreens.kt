/*
 * Builds the parent-side and child-side family screens: onboarding forms, the PIN gate, parent
 * settings, rewards, children, prizes and saved words. Each screen holds only the text being typed
 * in Compose state and sends every change as an Action through dispatch. The state that comes back
 * from dispatch then drives the next draw. Most editors key their remembered text on the model
 * value they edit, so a new value from the model replaces unsaved typing. Buttons that parse
 * numbers are enabled only when parsing succeeds, and their handlers rely on that with !!. Buttons
 * for cloud work stay disabled while cloudBusy is set; CloudWorkTask clears it when the work ends.
 */
package ru.drabevan.app

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.toMutableStateList
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import ru.drabevan.model.AppSettings
import ru.drabevan.model.Coins
import ru.drabevan.model.Reward

/** A one-line text field; a PIN field hides its digits. */
@Composable
private fun Field(value: String, onChange: (String) -> Unit, label: @Composable () -> Unit, pin: Boolean = false) {
    // In PIN mode the text is masked and the keyboard is the numeric password type; otherwise the
    // field is plain single-line text.
    OutlinedTextField(
        value, onChange, Modifier.fillMaxWidth(), label = label, singleLine = true,
        visualTransformation = if (pin) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = if (pin) KeyboardOptions(keyboardType = KeyboardType.NumberPassword) else KeyboardOptions.Default,
    )
}

/** A row that switches as a whole, so its text is the switch's label. */
@Composable
private fun SwitchRow(text: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // The whole row is the toggle target with the Switch role. The Switch itself gets a null
    // handler, so a tap is handled once, by the row.
    Row(Modifier.fillMaxWidth().toggleable(checked, role = Role.Switch, onValueChange = onChange), verticalAlignment = Alignment.CenterVertically) {
        Text(text, Modifier.weight(1f))
        Switch(checked, null)
    }
}

/**
 * Shows the shared state.error under a form only when it is not blank.
 */
@Composable
private fun ErrorText(state: LumiUiState) {
    if (state.error.isNotBlank()) Text(state.error, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
}

/**
 * The account forms between the Google sign-in and the app: the first child with the parent PIN, a
 * PIN for a family that has children, and the PIN and the choice that bring a family kept on this
 * phone into the account.
 */
@Composable
fun OnboardingScreen(entry: AccountEntry, state: LumiUiState, dispatch: (Action) -> Unit) {
    // Name and language survive configuration changes and entry switches. PIN and repeat are keyed
    // on entry, so moving to another entry starts them empty.
    var name by rememberSaveable { mutableStateOf("") }
    var language by rememberSaveable { mutableStateOf("") }
    var pin by rememberSaveable(entry) { mutableStateOf("") }
    var repeat by rememberSaveable(entry) { mutableStateOf("") }
    // An error from an earlier try would otherwise stay on screen and follow into the app.
    val submit = { action: Action -> dispatch(Action.DismissError); dispatch(action) }
    // Exactly one form is drawn for the current entry, and every other entry value falls to the
    // transfer choice at the end.
    ScreenColumn {
        when (entry) {
            AccountEntry.CREATE_CHILD -> {
                Heading("Профиль ребёнка", "Добавьте ребёнка и придумайте родительский PIN")
                Panel {
                    Field(name, { name = it }, childNameLabel)
                    Field(language, { language = it }, childLanguageLabel)
                    Field(pin, { pin = it }, { Text("PIN родителя") }, pin = true)
                    Field(repeat, { repeat = it }, { Text("Повторите PIN") }, pin = true)
                    // Requires a name and a non-empty PIN; repeat and language are passed as
                    // typed, with no match check here.
                    PrimaryButton("Начать", { submit(Action.Setup(name, pin, repeat, language)) }, enabled = name.isNotBlank() && pin.isNotEmpty())
                    ErrorText(state)
                }
            }
            AccountEntry.CREATE_PIN -> {
                Heading("Родительский PIN", "PIN открывает настройки, награды и перенос семьи")
                Panel {
                    Field(pin, { pin = it }, { Text("PIN родителя") }, pin = true)
                    Field(repeat, { repeat = it }, { Text("Повторите PIN") }, pin = true)
                    // The button checks only that the PIN is not empty; repeat goes to
                    // SetupParentPin unchecked.
                    PrimaryButton("Сохранить PIN", { submit(Action.SetupParentPin(pin, repeat)) }, enabled = pin.isNotEmpty())
                    ErrorText(state)
                }
            }
            AccountEntry.IMPORT_PIN -> {
                Heading("Семья на этом телефоне", "Введите родительский PIN, чтобы перенести профили в семейный аккаунт")
                Panel {
                    lockIcon()
                    Field(pin, { pin = it }, { Text("PIN родителя") }, pin = true)
                    // Importing reuses the ordinary Unlock action with the typed PIN.
                    PrimaryButton("Продолжить", { submit(Action.Unlock(pin)) }, enabled = pin.isNotEmpty())
                    ErrorText(state)
                }
            }
            else -> {
                // Shows the child-profile counts on the phone and in the account so the parent can
                // choose which family to keep.
                Heading("Перенос семьи", "Профилей на телефоне: ${state.cloud.localChildrenCount} · в аккаунте: ${state.cloud.remoteChildrenCount}")
                Panel {
                    Text("Профили с телефона можно перенести в семейный аккаунт или открыть семью, которая уже есть в аккаунте.")
                    // Both choices are disabled while cloudBusy is set, which stops a second cloud
                    // request from starting before the first ends.
                    PrimaryButton("Перенести профили с телефона", { submit(Action.ImportFamily) }, enabled = !state.cloudBusy)
                    SecondaryButton("Открыть семью из аккаунта", { submit(Action.UseCloudFamily) }, enabled = !state.cloudBusy)
                    ErrorText(state)
                }
            }
        }
    }
}

/** Asks the device once per visit whether biometrics can open the parent section. */
@Composable
private fun BiometricAvailabilityCheck(dispatch: (Action) -> Unit) {
    // The context is read during composition and passed to the availability check inside the
    // effect.
    val context = LocalContext.current
    // LaunchedEffect(Unit) runs once when this check enters composition, and again only after it
    // leaves and returns.
    LaunchedEffect(Unit) { dispatch(Action.BiometricAvailability(ParentBiometricPrompt.availability(context))) }
}

@Composable
fun PinScreen(state: LumiUiState, dispatch: (Action) -> Unit) {
    BiometricAvailabilityCheck(dispatch)
    // The typed PIN is cleared right after Unlock is dispatched, whether or not it was correct.
    var pin by rememberSaveable { mutableStateOf("") }
    val biometric = state.parentBiometric
    ScreenColumn {
        Heading("Родительский раздел", "Введите PIN, чтобы открыть настройки")
        Panel {
            lockIcon()
            Field(pin, { pin = it }, { Text("PIN родителя") }, pin = true)
            PrimaryButton("Открыть", { dispatch(Action.Unlock(pin)); pin = "" }, enabled = pin.isNotEmpty())
            // The biometric button shows only when the device supports it and it is enabled, and
            // it is disabled while a request is busy. BeginParentBiometricTask clears busy on
            // failure.
            if (biometric.available && biometric.enabled) SecondaryButton("Войти по биометрии", { dispatch(Action.UnlockParentBiometric) }, enabled = !biometric.busy)
            Text(biometric.reason, style = MaterialTheme.typography.bodySmall)
            // The lockout after five wrong tries is enforced outside this screen; this line only
            // tells the parent about it.
            Text("После пяти неверных попыток вход ненадолго блокируется, и для биометрии тоже.", style = MaterialTheme.typography.bodySmall)
        }
    }
}

@Composable
fun ParentScreen(state: LumiUiState, dispatch: (Action) -> Unit) {
    BiometricAvailabilityCheck(dispatch)
    // The picker accepts any MIME type, and a null Uri from a cancelled pick dispatches nothing.
    val importModel = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri -> uri?.let { dispatch(Action.ImportModel(it)) } }
    ScreenColumn {
        Heading("Для родителей", state.family.child?.let { "Профиль: ${it.name}" }.orEmpty())
        ParentSettings(state.settings, dispatch)
        ParentRewards(state, dispatch)
        ParentChild(state, dispatch)
        ParentAccess(state, dispatch)
        ModelSettings(state, dispatch) { importModel.launch(arrayOf("*/*")) }
        PrimaryButton("Закрыть родительский раздел", { dispatch(Action.Lock) })
    }
}

@Composable
private fun ParentSettings(settings: AppSettings, dispatch: (Action) -> Unit) {
    val missions = settings.missions
    // Order matters: indices 0–4 are mathReward, readingReward, hintPrice, dayBonus and weekBonus,
    // and the save at 753 reads them back by index. The list is rebuilt whenever settings changes.
    val coins = remember(settings) {
        listOf(settings.mathReward, settings.readingReward, settings.hintPrice, missions.dayBonus, missions.weekBonus).map(Coins::format).toMutableStateList()
    }
    // Indices 0–3 are pages, math, games and weekDays, matching n[0]..n[3] on save.
    val counts = remember(settings) { mutableStateListOf("${missions.pages}", "${missions.math}", "${missions.games}", "${missions.weekDays}") }
    var topics by remember(settings) { mutableStateOf(settings.allowedTopics) }
    val save = { value: AppSettings -> dispatch(Action.Settings(value)) }
    Panel {
        Text("Занятия и монеты", style = MaterialTheme.typography.titleLarge)
        // Switches save at once from the current settings. If settings comes back changed, the
        // remembered text fields are rebuilt and unsaved typing in them is lost.
        SwitchRow("Задания дня", missions.enabled) { save(settings.copy(missions = missions.copy(enabled = it))) }
        listOf("Страниц в день", "Примеров в день", "Игр в день", "Дней для недельного бонуса").forEachIndexed { i, label ->
            Field(counts[i], { counts[i] = it }, { Text(label) })
        }
        listOf("Монеты за пример", "Монеты за историю", "Цена подсказки", "Бонус за день", "Бонус за неделю").forEachIndexed { i, label ->
            Field(coins[i], { coins[i] = it }, { Text(label) })
        }
        Field(topics, { topics = it }, allowedTopicsLabel)
        // Parsed on every draw; a null entry marks a field that Coins.parse cannot read.
        val amounts = coins.map(Coins::parse)
        // Counts are trimmed and parsed as Int, so " 5 " gives 5 and "5a" gives null.
        val numbers = counts.map { it.trim().toIntOrNull() }
        // The !! on the next line rely on the button being enabled only when no parsed value is
        // null.
        PrimaryButton("Сохранить настройки", {
            val (n, c) = numbers.map { it!! } to amounts.map { it!! }
            // Topics are saved trimmed; the numbers replace the mission and reward fields in one
            // settings copy.
            save(settings.copy(mathReward = c[0], readingReward = c[1], hintPrice = c[2], allowedTopics = topics.trim(),
                missions = missions.copy(pages = n[0], math = n[1], games = n[2], weekDays = n[3], dayBonus = c[3], weekBonus = c[4])))
        }, enabled = null !in amounts && null !in numbers)
    }
    Panel {
        // These switches write one field each straight into settings, with no save step.
        Text("Чтение и экран", style = MaterialTheme.typography.titleLarge)
        SwitchRow("По слогам", settings.syllables) { save(settings.copy(syllables = it)) }
        SwitchRow("Ударения", settings.stress) { save(settings.copy(stress = it)) }
        SwitchRow("Звуки", settings.sound) { save(settings.copy(sound = it)) }
        SwitchRow("Меньше движения", settings.reducedMotion) { save(settings.copy(reducedMotion = it)) }
    }
}

@Composable
private fun ParentRewards(state: LumiUiState, dispatch: (Action) -> Unit) {
    // Text for a new reward survives configuration changes until it is added.
    var title by rememberSaveable { mutableStateOf("") }
    var price by rememberSaveable { mutableStateOf("") }
    Panel {
        Text("Награды", style = MaterialTheme.typography.titleLarge)
        // Only requests whose status is exactly "pending" get issue and decline buttons.
        state.family.requests.filter { it.status == "pending" }.forEach { request ->
            Text("Просьба: ${request.title} · ${Coins.format(request.price)}", style = MaterialTheme.typography.titleMedium)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TonalButton("Выдать", { dispatch(Action.ResolveReward(request.id, true)) }, Modifier.weight(1f))
                SecondaryButton("Отклонить", { dispatch(Action.ResolveReward(request.id, false)) }, Modifier.weight(1f))
            }
        }
        // key(reward.id) keeps each editor's remembered text with its reward when the list changes
        // order or length.
        state.family.rewards.forEach { reward -> key(reward.id) { RewardEditor(reward, dispatch) } }
        Field(title, { title = it }, rewardTitleLabel)
        Field(price, { price = it }, { Text("Цена в монетах") })
        val amount = Coins.parse(price)
        // The title is trimmed, and both fields clear after dispatch; the !! relies on the enabled
        // check.
        PrimaryButton("Добавить награду", { dispatch(Action.AddReward(title.trim(), amount!!)); title = ""; price = "" }, enabled = title.isNotBlank() && amount != null)
    }
}

@Composable
private fun RewardEditor(reward: Reward, dispatch: (Action) -> Unit) {
    // Title and price text reset whenever the reward value changes, dropping unsaved edits.
    var title by remember(reward) { mutableStateOf(reward.title) }
    var price by remember(reward) { mutableStateOf(Coins.format(reward.price)) }
    val amount = Coins.parse(price)
    Field(title, { title = it }, editedRewardTitleLabel)
    Field(price, { price = it }, { Text("Цена в монетах") })
    // Visibility is sent at once from the stored reward, so unsaved title or price edits are not
    // included.
    SwitchRow("«${reward.title}» видна ребёнку", reward.active) { dispatch(Action.EditReward(reward.copy(active = it))) }
    // The save button appears only while the untrimmed title or parsed price differs from the
    // stored reward. Typing the original values back hides it.
    if (title != reward.title || amount != reward.price) {
        SecondaryButton("Сохранить награду", { dispatch(Action.EditReward(reward.copy(title = title.trim(), price = amount!!))) }, enabled = title.isNotBlank() && amount != null)
    }
}

/** The current child's coins and mascot, and the reset of the child's skills. */
@Composable
private fun ParentChild(state: LumiUiState, dispatch: (Action) -> Unit) {
    // With no current child, none of this child section is drawn.
    val child = state.family.child ?: return
    var amount by rememberSaveable { mutableStateOf("") }
    // Keyed on the stored name, so a saved or restored name replaces what was being typed.
    var mascot by remember(child.mascotName) { mutableStateOf(child.mascotName) }
    Panel {
        Text("Монеты: ${Coins.format(state.family.wallet.balance)}", style = MaterialTheme.typography.titleLarge)
        Field(amount, { amount = it }, { Text("Сколько монет") })
        val coins = Coins.parse(amount)
        // Each button sends the same amount with its mode string, add, subtract or set, and clears
        // the field after dispatch.
        listOf("add" to "Добавить", "subtract" to "Списать", "set" to "Сделать баланс таким").forEach { (mode, label) ->
            SecondaryButton(label, { dispatch(Action.AdjustBalance(coins!!, mode)); amount = "" }, enabled = coins != null)
        }
    }
    Panel {
        Field(mascot, { mascot = it }, mascotNameLabel)
        // The untrimmed text is compared, so a name differing only by spaces enables save, and it
        // is saved trimmed.
        PrimaryButton("Сохранить имя", { dispatch(Action.SetMascotName(mascot.trim())) }, enabled = mascot.isNotBlank() && mascot != child.mascotName)
        // Restoring sends the name Луми directly.
        TextButton({ dispatch(Action.SetMascotName("Луми")) }, content = restoreMascotNameLabel)
    }
    // Resets the current child's skills at once, with no confirmation step here.
    SecondaryButton("Сбросить навыки: ${child.name}", { dispatch(Action.ResetSkills) })
}

/** Biometrics, the PIN, the family copy and the other parent pages. */
@Composable
private fun ParentAccess(state: LumiUiState, dispatch: (Action) -> Unit) {
    // The enrollment dialog and its PIN survive configuration changes through rememberSaveable.
    var enrolling by rememberSaveable { mutableStateOf(false) }
    var pin by rememberSaveable { mutableStateOf("") }
    var newPin by rememberSaveable { mutableStateOf("") }
    val biometric = state.parentBiometric
    Panel {
        Text("Вход для родителя", style = MaterialTheme.typography.titleLarge)
        Text(biometric.reason, style = MaterialTheme.typography.bodySmall)
        // An enabled biometric offers turning it off; otherwise, if the device supports it, the
        // button opens the enrollment dialog; with neither, no button shows.
        if (biometric.enabled) SecondaryButton("Выключить биометрию", { dispatch(Action.DisableParentBiometric) }, enabled = !biometric.busy)
        else if (biometric.available) SecondaryButton("Включить биометрию", { enrolling = true }, enabled = !biometric.busy)
        Field(newPin, { newPin = it }, { Text("Новый PIN") }, pin = true)
        // The new PIN is cleared after dispatch.
        SecondaryButton("Сменить PIN", { dispatch(Action.ChangePin(newPin)); newPin = "" }, enabled = newPin.isNotEmpty())
    }
    // Confirming sends the PIN to EnableParentBiometric, then clears it and closes the dialog.
    if (enrolling) AlertDialog(
        onDismissRequest = { enrolling = false },
        confirmButton = { TextButton({ dispatch(Action.EnableParentBiometric(pin)); pin = ""; enrolling = false }, enabled = pin.isNotEmpty(), content = confirmPinAndEnableLabel) },
        dismissButton = { TextButton({ enrolling = false }, content = cancelBiometricLabel) },
        title = enableBiometricTitle,
        text = { Field(pin, { pin = it }, { Text("PIN родителя") }, pin = true) },
    )
    // These buttons only change the screen; the pages they lead to handle their own work.
    SecondaryButton("Дети", { dispatch(Action.Go(Screen.CHILDREN)) })
    SecondaryButton("Семейный аккаунт", { dispatch(Action.Go(Screen.ACCOUNT)) })
    SecondaryButton("Телефон ребёнка", { dispatch(Action.Go(Screen.PAIRING)) })
    // Export is disabled while cloudBusy is set.
    SecondaryButton("Сохранить копию семьи", { dispatch(Action.ExportFamily) }, enabled = !state.cloudBusy)
}

@Composable
fun ChildrenScreen(state: LumiUiState, dispatch: (Action) -> Unit) {
    var name by rememberSaveable { mutableStateOf("") }
    // Age starts at "8" and is kept as text until the add button parses it.
    var age by rememberSaveable { mutableStateOf("8") }
    var language by rememberSaveable { mutableStateOf("") }
    ScreenColumn {
        Heading("Дети", "Кто сейчас занимается?")
        state.family.children.forEach { child ->
            Panel(color = if (child.id == state.childId) mint else MaterialTheme.colorScheme.surface) {
                Text(child.name, style = MaterialTheme.typography.titleLarge)
                // The current child gets a label instead of a select button.
                if (child.id == state.childId) Text("Занимается сейчас") else PrimaryButton("Выбрать ${child.name}", { dispatch(Action.SelectChild(child.id)) })
                // Deleting a profile is offered only in parent mode.
                if (state.parent) TextButton({ dispatch(Action.DeleteChild(child.id)) }) { Text("Удалить профиль ${child.name}") }
            }
        }
        // Only a parent sees the new-profile form; a child sees the note at the end instead.
        if (state.parent) Panel {
            Text("Новый профиль", style = MaterialTheme.typography.titleLarge)
            Field(name, { name = it }, newChildNameLabel)
            Field(age, { age = it }, { Text("Возраст") })
            Field(language, { language = it }, newChildLanguageLabel)
            val years = age.trim().toIntOrNull()
            // Age must parse as Int for the button to be enabled. Name and language clear after
            // adding, while age keeps its value.
            PrimaryButton("Добавить ребёнка", { dispatch(Action.AddChild(name.trim(), years!!, language.trim())); name = ""; language = "" }, enabled = name.isNotBlank() && years != null)
        } else Text("Добавить или удалить профиль может родитель.", style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
fun RewardsScreen(state: LumiUiState, dispatch: (Action) -> Unit) {
    // Only active rewards are shown to the child.
    val rewards = state.family.rewards.filter { it.active }
    ScreenColumn {
        Heading("Призы", "Монеты: ${Coins.format(state.family.wallet.balance)}")
        // With no active rewards, the ideas panel replaces the list.
        if (rewards.isEmpty()) Panel(color = mint) { giftIcon(); rewardIdeasText() }
        // A reward counts as asked when any pending request refers to its id. It then shows Ждёт
        // родителя instead of the ask button, which is enabled only when the balance covers the
        // price.
        rewards.forEach { reward ->
            val asked = state.family.requests.any { it.rewardId == reward.id && it.status == "pending" }
            Panel {
                Text(reward.title, style = MaterialTheme.typography.titleLarge)
                Text("${Coins.format(reward.price)} монет", fontFamily = numberFont)
                if (asked) Text("Ждёт родителя", color = pine)
                else PrimaryButton("Попросить", { dispatch(Action.RequestReward(reward.id)) }, enabled = state.family.wallet.balance >= reward.price)
            }
        }
    }
}

@Composable
fun WordsScreen(state: LumiUiState, dispatch: (Action) -> Unit) {
    ScreenColumn {
        Heading("Мои слова", "Слова, которые ты сохранил в историях")
        // The hint shows only when no words are saved.
        if (state.family.words.isEmpty()) Panel(color = mint) { Text("Нажми на незнакомое слово в истории и сохрани его сюда.") }
        state.family.words.forEach { word ->
            Panel(color = if (word.learned) mint else MaterialTheme.colorScheme.surface) {
                Text(word.word, style = MaterialTheme.typography.titleLarge)
                Text(word.definition)
                // The quoted context line shows only when context is not blank.
                if (word.context.isNotBlank()) Text("«${word.context}»", style = MaterialTheme.typography.bodySmall)
                // Speaks the word and its definition as one text, for example "кот. домашнее
                // животное".
                TonalButton("Послушать «${word.word}»", { dispatch(Action.Speak("${word.word}. ${word.definition}")) })
                // The label depends on learned, and the same MarkWord action is sent in both
                // cases.
                SecondaryButton(if (word.learned) "Повторить «${word.word}» ещё" else "Я запомнил «${word.word}»", { dispatch(Action.MarkWord(word)) })
            }
        }
    }
}
