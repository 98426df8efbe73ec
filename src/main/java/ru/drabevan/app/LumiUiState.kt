/*
 * Holds one immutable snapshot of everything the app's screens show: the family and settings, the
 * parent-mode and PIN flags, on-device model readiness, nested states for stories, books, math,
 * reading and games, and cloud account, pairing and device data. Three computed properties derive
 * the onboarding flag, the selected child's id and story availability from the stored fields.
 */
package ru.drabevan.app

import ru.drabevan.ai.SpeechModelStoreState
import ru.drabevan.ai.TextModelStoreState
import ru.drabevan.data.FamilySnapshot
import ru.drabevan.model.AccountAccessPolicy
import ru.drabevan.model.AppSettings
import ru.drabevan.model.CatalogItemArt
import ru.drabevan.model.CloudConfiguration
import ru.drabevan.model.CloudDevice
import ru.drabevan.model.CloudState
import ru.drabevan.model.FamilyLink
import ru.drabevan.model.LearningPeriods
import ru.drabevan.model.StoryGenerationProgress

/**
 * The defaults describe startup, with loading and preparingModels both true until newer state
 * replaces them. The world filter starts at "all" and a story defaults to 2 pages.
 */
data class LumiUiState(
    val loading: Boolean = true,
    val family: FamilySnapshot = FamilySnapshot(),
    val settings: AppSettings = AppSettings(),
    val hasPin: Boolean = false,
    val parent: Boolean = false,
    val parentBiometric: ParentBiometricUiState = ParentBiometricUiState(),
    val preparingModels: Boolean = true,
    val speechModelsReady: Boolean = false,
    val modelAvailable: Boolean = false,
    val textModels: TextModelStoreState = TextModelStoreState(),
    val speechModels: SpeechModelStoreState = SpeechModelStoreState(),
    val busy: String = "",
    val error: String = "",
    val topic: String = "",
    val desiredStoryPages: Int = 2,
    val deletingStoryIds: Set<String> = emptySet(),
    val vocabulary: VocabularyUiState = VocabularyUiState(),
    val storyGenerationProgress: StoryGenerationProgress? = null,
    val books: BookLibraryUiState = BookLibraryUiState(),
    val worldId: String = "all",
    val shopThemeId: String = "shop-groceries",
    val availableGameWorlds: Map<Screen, Set<String>> = emptyMap(),
    val itemArt: Map<String, CatalogItemArt> = emptyMap(),
    val learningPeriods: LearningPeriods? = null,
    val mathSetup: MathSetupUiState = MathSetupUiState(),
    val math: MathUiState = MathUiState(),
    val reading: ReadingUiState = ReadingUiState(),
    val game: GameUiState = GameUiState(),
    val celebration: Int = 0,
    val breakSuggested: Boolean = false,
    val cloud: CloudState = CloudState(),
    val cloudConfiguration: CloudConfiguration? = null,
    val cloudLoading: Boolean = false,
    val cloudBusy: Boolean = false,
    val pairingLink: FamilyLink? = null,
    val invitationLink: FamilyLink? = null,
    val cloudDevices: List<CloudDevice> = emptyList()
) {
    // These getters are declared in the body, not the constructor, so they are recomputed on each
    // read and take no part in equals, hashCode or copy.
    val onboarding: Boolean get() = family.children.isEmpty()
    // When family.child is null, orEmpty turns the missing id into an empty string rather than
    // null.
    val childId: String get() = family.child?.id.orEmpty()

    // Server stories count only when the account allows them and the cloud model is enabled.
    val canGenerate: Boolean
        get() = TextGenerationPolicy.storyRoutes(
            AccountAccessPolicy.capabilities(cloud).canRequestServerStories &&
                cloudConfiguration?.modelEnabled == true
        ).available
}
