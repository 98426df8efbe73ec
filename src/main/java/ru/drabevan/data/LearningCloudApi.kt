/*
 * Declares Retrofit suspend calls under v2/learning for activation, capability lookup, event sync,
 * periods, generation jobs and tasks, with kotlinx-serialization bodies and responses. Generate
 * returns a LearningGenerationJob, whose id can be passed to generation or cancelGeneration to
 * fill the {id} path segment.
 */
package ru.drabevan.data

import kotlinx.serialization.json.JsonObject
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import ru.drabevan.model.LearningCapabilities
import ru.drabevan.model.LearningGenerationRequest
import ru.drabevan.model.LearningPeriods
import ru.drabevan.model.LearningTaskRecord

interface LearningCloudApi {
    @POST("v2/learning/activate")
    suspend fun activate(@Body body: LearningActivation): LearningCapabilities

    @GET("v2/learning/capabilities")
    suspend fun capabilities(): LearningCapabilities

    @POST("v2/learning/sync")
    suspend fun sync(@Body body: LearningSyncRequest): LearningSyncResponse

    @GET("v2/learning/periods")
    suspend fun periods(@Query("childId") childId: String): LearningPeriods

    @POST("v2/learning/generations")
    suspend fun generate(@Body body: LearningGenerationRequest): LearningGenerationJob

    @GET("v2/learning/generations/{id}")
    suspend fun generation(@Path("id") id: String): LearningGenerationJob

    /**
     * The response comes back as a raw JsonObject rather than a typed model, so callers read its
     * fields themselves.
     */
    @DELETE("v2/learning/generations/{id}")
    suspend fun cancelGeneration(@Path("id") id: String): JsonObject

    /**
     * The task id goes in the path and childId in the query string; both are required.
     */
    @GET("v2/learning/tasks/{id}")
    suspend fun task(@Path("id") id: String, @Query("childId") childId: String): LearningTaskRecord
}
