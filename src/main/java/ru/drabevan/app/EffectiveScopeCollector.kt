/*
 * Turns each CloudState into the view model's effective scope string and forwards it downstream,
 * one emission per input.
 */
package ru.drabevan.app

import kotlinx.coroutines.flow.FlowCollector
import ru.drabevan.model.CloudState

class EffectiveScopeCollector(
    private val collector: FlowCollector<String>,
    private val viewModel: LumiViewModel
) : FlowCollector<CloudState> {
    override suspend fun emit(state: CloudState) {
        collector.emit(viewModel.effectiveScope(state))
    }
}
