/*
 * A Retrofit interface to the book service that fetches the catalogue, up to 40 pages by default,
 * and saves a book by its id.
 */
package ru.drabevan.data

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import ru.drabevan.model.BookCatalog

interface BookCloudApi {
    @GET("v1/books")
    suspend fun catalog(@Query("maxPages") maxPages: Int = 40): BookCatalog

    @POST("v1/books/{id}/save")
    suspend fun save(@Path("id") id: String, @Body body: BookSaveRequest): BookSaveResponse
}
