/*
 * Applies each CloudState to the view model. A new familyId cancels parent biometric, and leaving
 * Google authentication also tears down session work and locks family data before the new state is
 * stored.
 */
package ru.drabevan.app

import kotlinx.coroutines.flow.update

class CloudStateCollector(private val viewModel: LumiViewModel) : kotlinx.coroutines.flow.FlowCollector<ru.drabevan.model.CloudState> {
    override suspend fun emit(state: ru.drabevan.model.CloudState) {
        // This reads the previous cloud state, because the cloud field is only replaced further
        // down.
        if (viewModel.state.value.cloud.familyId != state.familyId) {
            viewModel.cancelParentBiometric()
        }
        // Google sign-out: stop all session work and lock the family data
        if (viewModel.state.value.cloud.previouslyGoogleAuthenticated && !state.previouslyGoogleAuthenticated) {
            viewModel.clearReadyTasks()
            viewModel.bookCatalogJob?.cancel()
            viewModel.cancelBookDownload()
            viewModel.stopAudio()
            viewModel.cancelGeneration()
            viewModel.cancelParentBiometric()
            viewModel.resetVocabulary()
            viewModel.family.lock()
            // Biometric is marked disabled in state so that it stays off after sign-out.
            viewModel.state.update {
                it.copy(
                    parentBiometric = it.parentBiometric.copy(enabled = false)
                )
            }
        }
        // The cloud state is stored after teardown, and followParentLock runs after this so it
        // sees the new cloud state.
        viewModel.state.update { it.copy(cloud = state) }
        viewModel.followParentLock()
    }
}
