/*
 * Tags every emitted snapshot with a fixed scope string and forwards the pair to the downstream
 * collector.
 */
package ru.drabevan.app

import kotlinx.coroutines.flow.FlowCollector
import ru.drabevan.data.FamilySnapshot

internal class ScopedSnapshotCollector(
    private val downstream: FlowCollector<Pair<String, FamilySnapshot>>,
    private val scope: String,
) : FlowCollector<FamilySnapshot> {
    override suspend fun emit(value: FamilySnapshot) {
        downstream.emit(scope to value)
    }
}
