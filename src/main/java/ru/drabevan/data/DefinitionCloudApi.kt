/*
 * Declares a Retrofit suspend call that POSTs a DefinitionRequest to v1/definitions.
 */
package ru.drabevan.data

import retrofit2.http.Body
import retrofit2.http.POST

interface DefinitionCloudApi {
    @POST("v1/definitions")
    suspend fun define(@Body request: DefinitionRequest): DefinitionResponse
}
