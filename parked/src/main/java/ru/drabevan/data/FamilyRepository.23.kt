package ru.drabevan.data

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.PreferencesKeys
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import ru.drabevan.model.BookCatalog
import kotlin.coroutines.coroutineContext

class FamilyRepository(
    private val testBookApi: BookCloudApi?,
    internal val credentials: CloudCredentialStore,
    internal val http: CloudHttp,
    internal val cloudMutex: Mutex,
    internal val json: Json,
    internal val prefs: DataStore<Preferences>,
) : AutoCloseable {

    // Fails when the family account or the active child changed while a vocabulary request was running.
    private fun requireCurrent(scope: String, localChildId: String) {
        if (getFamilyScope() != scope || credentials.record.child?.id != localChildId || !credentials.record.previouslyGoogleAuthenticated) {
            throw FamilyFailure("Семейный аккаунт изменился", "scope_changed")
        }
    }

    /**
     * Missing or undecodable cached JSON gives null, not an error.
     */
    suspend fun cachedBookCatalog(): BookCatalog? = prefs.data.first()[PreferencesKeys.stringKey("book_catalog")]
        ?.let { value -> runCatching { json.decodeFromString<BookCatalog>(value) }.getOrNull() }

    suspend fun loadBookCatalog(): Result<BookCatalog> = guarded {
        requireGenerationAccess()
        cloudMutex.withLock {
            val scope = getFamilyScope()
            api("child")
            val bookApi = (testBookApi ?: http.getBookChildApi())!!
            val catalog = bookApi.catalog()
            // Stops before validating or caching if cancelled during the fetch.
            coroutineContext.ensureActive()
            // Re-checks the family scope after the fetch, so a catalog fetched for one family is
            // never cached after the account changed or Google sign-in was lost.
            require(getFamilyScope() == scope && credentials.record.previouslyGoogleAuthenticated) { "Семья изменилась" }
            // Rejects a catalog with another classification, more than 200 books or a repeated
            // storyId; the cache write below is then skipped and the old cached catalog stays.
            require(
                catalog.classification == "lumi_editorial" &&
                    catalog.books.size <= 200 &&
                    catalog.books.map { it.storyId }.distinct().size == catalog.books.size
            ) { "Сервер вернул неверный каталог книг" }
            prefs.edit { it[PreferencesKeys.stringKey("book_catalog")] = json.encodeToString(catalog) }
            catalog
        }
    }

}
