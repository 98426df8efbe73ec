/*
 * Runs first-run setup: PIN check, first child, onboarding flag, then locks and goes home.
 */
package ru.drabevan.app

import kotlinx.coroutines.flow.update

internal suspend fun LumiViewModel.dispatchSetup(action: Action.Setup) {
    if (action.pin != action.repeat) return fail("PIN не совпадает")
    // An existing PIN means setup was interrupted, so the same PIN must unlock rather than be
    // reset.
    if (!family.hasPin()) family.setPin(action.pin).getOrThrow() else require(family.unlock(action.pin)) { "Создание семьи было прервано. Введите тот же родительский PIN, чтобы продолжить." }
    family.addChild(action.name, 8, action.language).getOrThrow()
    family.saveSettings(state.value.settings.copy(onboardingDone = true)).getOrThrow()
    family.lock()
    state.update { it.copy(parent = false) }
    effectChannel.send(Effect.Navigate(Screen.HOME))
}
