package ru.drabevan.app

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.map
import ru.drabevan.data.FamilySnapshot

class FamilyFlatMapLatest(private val viewModel: LumiViewModel) {
    suspend fun invoke(collector: FlowCollector<Pair<String, FamilySnapshot?>>, pair: Pair<String, String>) {
        val (scope, childId) = pair
        // Tags every snapshot, including null, with scope. This suspends for as long as the
        // observe flow keeps emitting.
        collector.emitAll(viewModel.family.observe(childId).map { snapshot ->
            scope to snapshot
        })
    }
}
