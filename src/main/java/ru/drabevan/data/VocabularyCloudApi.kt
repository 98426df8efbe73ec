/*
 * Declares suspending Retrofit POST calls for vocabulary assessments and training, each returning
 * the deserialized model. Both flows start from a VocabularyStartRequest. complete sends all of an
 * assessment's answers in one call, while answer sends one practice choice per call, and both
 * target the session named by the path id.
 */
package ru.drabevan.data

import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Path
import ru.drabevan.model.VocabularyAssessment
import ru.drabevan.model.VocabularyAssessmentResult
import ru.drabevan.model.VocabularyTraining
import ru.drabevan.model.VocabularyTrainingResult

interface VocabularyCloudApi {
    @POST("v1/vocabulary/assessments")
    suspend fun assess(@Body body: VocabularyStartRequest): VocabularyAssessment

    @POST("v1/vocabulary/assessments/{id}/complete")
    suspend fun complete(
        @Path("id") id: String,
        @Body body: VocabularyCompleteRequest,
    ): VocabularyAssessmentResult

    @POST("v1/vocabulary/training")
    suspend fun train(@Body body: VocabularyStartRequest): VocabularyTraining

    @POST("v1/vocabulary/training/{id}/answer")
    suspend fun answer(
        @Path("id") id: String,
        @Body body: VocabularyPracticeAnswer,
    ): VocabularyTrainingResult
}
