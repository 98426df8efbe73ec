/*
 * Copies each speech model store state into the view model's state through update, leaving other
 * fields unchanged.
 */
package ru.drabevan.app

import kotlinx.coroutines.flow.update

class SpeechModelStoreCollector(private val viewModel: LumiViewModel) : kotlinx.coroutines.flow.FlowCollector<ru.drabevan.ai.SpeechModelStoreState> {
    override suspend fun emit(speech: ru.drabevan.ai.SpeechModelStoreState) {
        viewModel.state.update { it.copy(speechModels = speech) }
    }
}
