/*
 * Encodes a BookCatalog to JSON with the repository's json instance and stores it under the
 * book_catalog string key of the given preferences.
 */
package ru.drabevan.data

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.stringPreferencesKey
import ru.drabevan.model.BookCatalog

private suspend fun FamilyRepository.storeBookCatalog(preferences: MutablePreferences, catalog: BookCatalog) {
    preferences[stringPreferencesKey("book_catalog")] = json.encodeToString(
        BookCatalog.serializer(),
        catalog,
    )
}
