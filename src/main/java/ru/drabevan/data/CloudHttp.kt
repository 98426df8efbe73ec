package ru.drabevan.data

import android.content.pm.PackageManager
import java.io.IOException
import kotlinx.serialization.json.Json
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Response
import ru.drabevan.model.learningJson
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

/**
 * The Retrofit services of the family cloud. The base URL is a setting: the system property
 * lumi.cloud.url, else the application's manifest meta-data of that name. Without either, every
 * request fails with an IOException (no connection).
 */
class CloudHttp(private val authStore: CloudCredentialStore) {
    private val json = Json(learningJson) { ignoreUnknownKeys = true }
    private val baseUrl: String? by lazy {
        System.getProperty(URL_KEY) ?: runCatching {
            val context = authStore.context
            context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
                .metaData?.getString(URL_KEY)
        }.getOrNull()
    }

    val publicApi: CloudApi by lazy { create(null) }
    val parentApi: CloudApi by lazy { create("parent") }
    val childApi: CloudApi by lazy { create("child") }
    val learningParentApi: LearningCloudApi by lazy { create("parent") }
    val learningChildApi: LearningCloudApi by lazy { create("child") }
    val bookChildApi: BookCloudApi by lazy { create("child") }
    val definitionChildApi: DefinitionCloudApi by lazy { create("child") }
    val vocabularyChildApi: VocabularyCloudApi by lazy { create("child") }

    private inline fun <reified T> create(role: String?): T {
        val url = baseUrl
        val client = cloudHttpClient { role?.let { authStore.session(it)?.accessToken } }.let { client ->
            if (url != null) client
            else client.newBuilder().addInterceptor { throw IOException("$URL_KEY is not set") }.build()
        }
        return Retrofit.Builder()
            .baseUrl(url ?: "http://localhost/")
            .client(client)
            .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
            .build()
            .create(T::class.java)
    }

    private companion object {
        const val URL_KEY = "lumi.cloud.url"
    }
}

/** Added to every cloud request by cloudHttpClient; nothing in the app gives it more to do than pass the request on. */
object BookCapabilitiesInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response = chain.proceed(chain.request())
}
