/*
 * A cold flow: each collect call subscribes to the source flow anew and emits the effective scope
 * of every CloudState.
 */
package ru.drabevan.app

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import ru.drabevan.model.CloudState

class EffectiveScopeFlow(
    private val sourceFlow: Flow<CloudState>,
    private val viewModel: LumiViewModel
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        sourceFlow.collect(EffectiveScopeCollector(collector, viewModel))
    }
}
