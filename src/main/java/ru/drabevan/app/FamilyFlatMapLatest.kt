package ru.drabevan.app

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.map
import ru.drabevan.data.FamilySnapshot

class FamilyFlatMapLatest(private val viewModel: LumiViewModel) {
    suspend fun invoke(collector: FlowCollector<Pair<String, FamilySnapshot?>>, pair: Pair<String, String>) {
        val (familyId, scope) = pair
        // Tags every snapshot, including null, with familyId. This suspends for as long as the
        // observe flow keeps emitting.
        collector.emitAll(viewModel.family.observe(scope).map { snapshot ->
            familyId to snapshot
        })
    }
}
