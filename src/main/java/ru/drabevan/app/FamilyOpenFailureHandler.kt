/*
 * When opening family data fails, this reports a fixed message through fail and emits nothing
 * downstream.
 */
package ru.drabevan.app

class FamilyOpenFailureHandler(private val viewModel: LumiViewModel) {
    suspend fun handle(
        collector: kotlinx.coroutines.flow.FlowCollector<Pair<String, ru.drabevan.data.FamilySnapshot?>>,
        error: Throwable
    ) {
        viewModel.fail("Не удалось открыть семейные данные")
    }
}
