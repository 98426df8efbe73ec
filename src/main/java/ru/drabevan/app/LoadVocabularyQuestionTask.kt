/*
 * Fetches either a vocabulary assessment or a training question for the token's child and stores
 * it in the vocabulary state, clearing the loading flag. getOrThrow passes any fetch failure on to
 * the caller. requireSelection runs after each fetch and before the state is written.
 */
package ru.drabevan.app

import kotlinx.coroutines.flow.update

internal class LoadVocabularyQuestionTask(
    private val viewModel: LumiViewModel,
    private val token: LearningSessionToken,
    private val requestId: String,
    private val isAssessment: Boolean
) {
    suspend fun run() {
        if (isAssessment) {
            val assessment = viewModel.family.startVocabularyAssessment(token.childId, requestId).getOrThrow()
            viewModel.requireSelection(token)
            viewModel.state.update { actual ->
                actual.copy(vocabulary = actual.vocabulary.copy(assessment = assessment, loading = false))
            }
        } else {
            val question = viewModel.family.startVocabularyTraining(token.childId, requestId).getOrThrow()
            viewModel.requireSelection(token)
            // A new training question also resets the previous answer, so no option is selected,
            // nothing is submitted and no error is shown.
            viewModel.state.update { actual ->
                actual.copy(
                    vocabulary = actual.vocabulary.copy(
                        training = question,
                        loading = false,
                        selectedOptionId = null,
                        answerSubmitted = false,
                        error = ""
                    )
                )
            }
        }
    }
}
