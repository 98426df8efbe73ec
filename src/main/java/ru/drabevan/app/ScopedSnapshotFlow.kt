/*
 * Wraps a snapshot flow so that collecting it yields each source snapshot paired with a fixed
 * scope, by collecting the source through ScopedSnapshotCollector.
 */
package ru.drabevan.app

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import ru.drabevan.data.FamilySnapshot

internal class ScopedSnapshotFlow(private val source: Flow<FamilySnapshot>, private val scope: String) : Flow<Pair<String, FamilySnapshot>> {
    override suspend fun collect(collector: FlowCollector<Pair<String, FamilySnapshot>>) {
        source.collect(ScopedSnapshotCollector(collector, scope))
    }
}
