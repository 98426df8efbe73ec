/*
 * When reading settings fails, this reports a fixed message through fail and emits no fallback
 * settings.
 */
package ru.drabevan.app

import kotlinx.coroutines.flow.FlowCollector
import ru.drabevan.model.AppSettings

class SettingsReadFailureHandler(private val viewModel: LumiViewModel) {
    suspend fun handle(collector: FlowCollector<AppSettings>, error: Throwable) {
        viewModel.fail("Не удалось прочитать настройки")
    }
}
