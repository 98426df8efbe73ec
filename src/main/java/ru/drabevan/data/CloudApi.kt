/*
 * Retrofit interface declaring the app's cloud HTTP calls, all under versioned v1 paths and all
 * suspending until the response body is decoded into the declared type. It covers configuration,
 * sign-in and session refresh, pairing and invitation codes, device listing and revocation, family
 * reads, export and import, sync, child deletion, and generation jobs. Four endpoints return a
 * CloudLogin, while refresh returns only a CloudSession.
 */
package ru.drabevan.data

import kotlinx.serialization.json.JsonObject
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import ru.drabevan.model.CloudConfiguration
import ru.drabevan.model.FamilyLink
import ru.drabevan.model.GoogleLoginChallenge

interface CloudApi {
    @GET("v1/config") suspend fun configuration(): CloudConfiguration
    /**
     * Takes a raw JsonObject, so no typed class checks the body's shape.
     */
    @POST("v1/auth/challenge") suspend fun challenge(@Body body: JsonObject): GoogleLoginChallenge
    @POST("v1/auth/google") suspend fun login(@Body body: LoginRequest): CloudLogin
    @POST("v1/pairings") suspend fun pairing(@Body body: PairingRequest): FamilyLink
    @POST("v1/pairings/claim") suspend fun claim(@Body body: PairingClaim): CloudLogin
    @POST("v1/auth/refresh") suspend fun refresh(@Body body: RefreshRequest): CloudSession
    @POST("v1/auth/logout") suspend fun logout(@Body body: JsonObject): JsonObject
    @GET("v1/devices") suspend fun devices(): DeviceList
    /**
     * The id argument fills the path segment, which Retrofit URL-encodes by default.
     */
    @DELETE("v1/devices/{id}") suspend fun revokeDevice(@Path("id") id: String): JsonObject
    @POST("v1/invitations") suspend fun invitation(@Body body: JsonObject): FamilyLink
    @POST("v1/invitations/accept") suspend fun accept(@Body body: CodeRequest): CloudLogin
    @GET("v1/family") suspend fun family(): RemoteFamily
    @GET("v1/family/export") suspend fun exportFamily(): RemoteFamily
    @POST("v1/family/import") suspend fun importFamily(@Body body: ImportRequest): RemoteFamily
    @POST("v1/sync") suspend fun sync(@Body body: SyncRequest): SyncResponse
    @DELETE("v1/children/{id}") suspend fun deleteChild(@Path("id") id: String): JsonObject
    /**
     * Starts a job whose id can then be passed to generation to poll it or to cancelGeneration.
     */
    @POST("v1/generations") suspend fun generate(@Body body: GenerationRequest): GenerationJob
    @GET("v1/generations/{id}") suspend fun generation(@Path("id") id: String): GenerationJob
    @DELETE("v1/generations/{id}") suspend fun cancelGeneration(@Path("id") id: String): JsonObject

}
