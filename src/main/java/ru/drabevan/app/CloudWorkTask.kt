package ru.drabevan.app

import kotlinx.coroutines.flow.update

internal class CloudWorkTask(
    private val block: suspend () -> Unit,
    private val model: LumiViewModel,
) : suspend () -> Unit {
    /**
     * Exceptions from block still propagate after the flag is cleared.
     */
    override suspend fun invoke() = try {
        block()
    } finally {
        // The cloud progress flag is cleared whether or not the work succeeded.
        model.state.update { it.copy(cloudBusy = false) }
    }
}
