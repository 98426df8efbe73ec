/*
 * Defines the closed set of user and system events that the app layer passes around as `Action`
 * values, each either a payload-free `data object` or a `data class` carrying exactly the inputs
 * that event needs. Because `Action` is sealed, a Kotlin `when` over it can be exhaustive without
 * an `else` branch, so adding a variant forces every such `when` to be updated. Payloads are plain
 * values plus a few platform types (`Uri`, `Cipher`), and no variant validates its fields.
 */
package ru.drabevan.app

import android.net.Uri
import javax.crypto.Cipher
import ru.drabevan.ai.TextGenerationMode
import ru.drabevan.data.ParentBiometricOperation
import ru.drabevan.model.AppSettings
import ru.drabevan.model.LearningCompletionProof
import ru.drabevan.model.MathMode
import ru.drabevan.model.Operation
import ru.drabevan.model.Reward
import ru.drabevan.model.SavedWord
import ru.drabevan.model.Story

/**
 * Sealed, so every direct implementation must live in this module and package; the compiler relies
 * on that to check `when` exhaustiveness.
 */
sealed interface Action {
    data class Go(val screen: Screen) : Action
    /**
     * A `data object` is a single shared instance with a generated `toString` and type-based
     * equality, which suits events with no inputs.
     */
    data object Back : Action
    /**
     * The PIN and its repetition travel as separate raw strings; nothing here checks that they
     * match, are numeric, or have any length.
     */
    data class Setup(val name: String, val pin: String, val repeat: String, val language: String) : Action
    data class Unlock(val pin: String) : Action
    data class AddChild(val name: String, val age: Int, val language: String) : Action
    data class DeleteChild(val id: String) : Action
    data class SelectChild(val id: String) : Action
    data class NewGame(val screen: Screen) : Action
    data object GameHelp : Action
    /**
     * `wordIndex` defaults to null so callers may omit it; data-class equality then treats
     * `Word("cat")` and `Word("cat", 0)` as different actions.
     */
    data class Word(val word: String, val wordIndex: Int? = null) : Action
    data class GameDigit(val value: String) : Action
    data object CheckGame : Action
    data object StartVocabularyPractice : Action
    data object VocabularyHome : Action
    data object NextVocabulary : Action
    /**
     * `optionId` is nullable, so an answer can be sent with no option chosen.
     */
    data class AnswerVocabulary(val optionId: String?) : Action
    data object DismissError : Action
    data object RetryVocabulary : Action
    data object ActivateLearningV2 : Action
    data object StartVocabularyAssessment : Action
    data class UpdateGameProof(val proof: LearningCompletionProof) : Action
    data object CheckLearningGame : Action
    data object LoadBooks : Action
    data class SetBookFilters(val filters: BookFilters) : Action
    data class OpenBook(val id: String) : Action
    data object CancelBookDownload : Action
    data object StartMathTask : Action
    data object CheckMath : Action
    /**
     * `simple` defaults to false, so `NewMath(op)` is equal to `NewMath(op, false)`.
     */
    data class NewMath(val operation: Operation, val simple: Boolean = false) : Action
    data class SetReadingShelf(val shelf: ReadingShelf) : Action
    data class OpenStory(val story: Story) : Action
    data object CompleteReading : Action
    data class SetWorld(val id: String) : Action
    data class SelectNotebookCell(val id: String) : Action
    data class NotebookDigit(val digit: Int) : Action
    data object CheckNotebook : Action
    data object EraseNotebookDigit : Action
    data class SelectSpeechModel(val id: String) : Action
    data object LoadSpeechModelCatalog : Action
    data class DownloadSpeechModel(val id: String) : Action
    data class CancelSpeechModelDownload(val id: String) : Action
    data object Lock : Action
    data class SetShopTheme(val id: String) : Action
    data object RefreshDevices : Action
    data class RevokeDevice(val id: String) : Action
    data object CreateInvitation : Action
    data class AcceptInvitation(val code: String) : Action
    data object GoogleLogin : Action
    data class GoogleResult(val challengeId: String, val idToken: String) : Action
    data class GoogleFailure(val message: String) : Action
    data class SetupParentPin(val pin: String, val repeat: String) : Action
    data object UseCloudFamily : Action
    data object DisconnectCloud : Action
    data object SyncCloud : Action
    data object RefreshCloud : Action
    data object ExportFamily : Action
    data object ImportFamily : Action
    data class ResolveSettingsConflict(val keepLocal: Boolean) : Action
    data class CreatePairing(val childIds: List<String>) : Action
    data class ClaimPairing(val code: String) : Action
    data class MarkWord(val word: SavedWord) : Action
    data object CloseDefinition : Action
    data object SimplerDefinition : Action
    data object StartTopicVoice : Action
    data class Topic(val value: String) : Action
    data object GenerateStory : Action
    /**
     * Taking a `Set` means duplicate ids collapse before the action is built, so passing the same
     * id twice yields one entry.
     */
    data class DeleteStories(val ids: Set<String>) : Action
    data object StartListening : Action
    data object StopListening : Action
    data object StopSpeaking : Action
    data class Speak(val text: String) : Action
    data class DownloadTextModel(val id: String) : Action
    data object LoadTextModelCatalog : Action
    data class CancelTextModelDownload(val id: String) : Action
    data class SelectTextModel(val id: String) : Action
    data object CancelGeneration : Action
    data class RequestReward(val id: String) : Action
    data class ResolveReward(val id: String, val approve: Boolean) : Action
    /**
     * The price is a `Long` with no sign or range restriction at this level.
     */
    data class AddReward(val title: String, val price: Long) : Action
    data class EditReward(val reward: Reward) : Action
    /**
     * `mode` is a free-form `String` rather than an enum, so any value compiles and its meaning is
     * decided wherever the action is consumed.
     */
    data class AdjustBalance(val amount: Long, val mode: String) : Action
    data class Settings(val value: AppSettings) : Action
    data object ResetSkills : Action
    data class ChangePin(val value: String) : Action
    data class ImportModel(val uri: Uri) : Action
    data class SetMathMode(val mode: MathMode) : Action
    data class SetMathOperation(val operation: Operation) : Action
    /**
     * A null `level` is a distinct, allowed value alongside any integer.
     */
    data class SetMathLevel(val level: Int?) : Action
    data object UndoArrow : Action
    data object ClearSequence : Action
    data class Digit(val digit: String) : Action
    data class Arrow(val value: String) : Action
    data class SequenceChoice(val index: Int) : Action
    data object CheckRoute : Action
    data class SelectCell(val id: String) : Action
    data class CheckNotebookStep(val stepId: String) : Action
    data class NotebookHint(val stepId: String) : Action
    /**
     * `minutesOfDay` is a bare `Int`; the type does not confine it to a single day's range.
     */
    data class SetClockTime(val minutesOfDay: Int) : Action
    data object Hint : Action
    data class ClaimDay(val date: String) : Action
    data class ClaimWeek(val id: String) : Action
    data class BreakDismiss(val goHome: Boolean) : Action
    data object ToggleStress : Action
    data object ToggleSyllables : Action
    data class SoundChoice(val value: String) : Action
    data class MemoryFlip(val id: String) : Action
    data object MemoryContinue : Action
    data class StoryPages(val value: Int) : Action
    data class SetGenerationMode(val mode: TextGenerationMode) : Action
    data class BiometricAvailability(val value: ParentBiometricUiState) : Action
    data class EnableParentBiometric(val pin: String) : Action
    data object DisableParentBiometric : Action
    data object UnlockParentBiometric : Action
    /**
     * Carries the `javax.crypto.Cipher` object itself together with the operation it was obtained
     * for. The generated `equals`, `hashCode` and `toString` therefore include that cipher.
     */
    data class ParentBiometricAuthenticated(
        val operation: ParentBiometricOperation,
        val cipher: Cipher
    ) : Action
    data class ParentBiometricCancelled(val operation: ParentBiometricOperation) : Action
    data class AutomaticReadingStart(val childId: String, val storyId: String) : Action
    /**
     * Carries both ids plus a flag, so the same child and story pair can report the route becoming
     * active or inactive.
     */
    data class ReadingRouteActive(
        val childId: String,
        val storyId: String,
        val active: Boolean
    ) : Action
    /**
     * The `Uri` is nullable, so this action can be sent without a destination.
     */
    data class WriteExport(val uri: Uri?) : Action
    data class SetMascotName(val name: String) : Action
    data class GoReadingPage(val index: Int) : Action

    /**
     * Has no payload; only the fact that microphone permission was denied is conveyed.
     */
    data object MicrophonePermissionDenied : Action
}
