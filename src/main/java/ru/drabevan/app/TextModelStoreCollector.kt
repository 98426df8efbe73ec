/*
 * Stores each text model store state and recomputes modelAvailable, which is true only when the
 * text model path is not blank.
 */
package ru.drabevan.app

import kotlinx.coroutines.flow.update

class TextModelStoreCollector(private val viewModel: LumiViewModel) : kotlinx.coroutines.flow.FlowCollector<ru.drabevan.ai.TextModelStoreState> {
    override suspend fun emit(textState: ru.drabevan.ai.TextModelStoreState) {
        viewModel.state.update {
            it.copy(
                textModels = textState,
                modelAvailable = viewModel.models.textPath().isNotBlank()
            )
        }
    }
}
