package ru.drabevan.data

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import java.time.ZoneId
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import ru.drabevan.model.AppSettings
import ru.drabevan.model.ChildProfile

// Saving the family settings, selecting a child and adding a child profile.
// Members used here but declared elsewhere in the class:
//   val familyScope: String
//   val settings: Flow<AppSettings>
//   suspend fun hasPin(): Boolean
//   fun requireParent()
//   fun wireSettings(settings: AppSettings, flag: Boolean = false): JsonObject
//   private suspend fun settingsVersion(): Int
//   suspend fun change(type: String, id: String, payload: JsonObject, first: String? = null, second: String? = null, version: Int? = null, block: suspend () -> Unit)
//   private suspend fun <T> guarded(block: suspend () -> T): Result<T>
class FamilyRepository(private val dao: LumiDao, private val json: Json, private val prefs: DataStore<Preferences>) : AutoCloseable {

    suspend fun saveSettings(value: AppSettings): Result<Unit> = guarded {
        requireParent()
        val learningV2 = value.learningV2
        if (learningV2 != null) {
            require(learningV2.allowedOperations.isNotEmpty() && learningV2.gameRewardCents in 0L until 100_000_000L)
            // Rejects an unknown time zone id
            ZoneId.of(learningV2.familyTimeZone)
        }
        val current = settings.first().learningV2
        // Once the stored settings require learning v2, a save whose learningV2 is null or has the
        // flag off fails with "v2_required".
        if (current != null && current.learningV2Required && value.learningV2?.learningV2Required != true) {
            throw FamilyFailure(
                "\u0423\u0447\u0435\u0431\u043d\u044b\u0439 \u0440\u0435\u0436\u0438\u043c \u0441\u0435\u043c\u044c\u0438 \u043d\u0435\u043b\u044c\u0437\u044f \u043e\u0442\u043a\u043b\u044e\u0447\u0438\u0442\u044c \u043e\u0431\u044b\u0447\u043d\u043e\u0439 \u043d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u043e\u0439",
                "v2_required"
            )
        }
        // Turning learningV2Required on is always rejected here, so together with the check above
        // this method never changes that flag in either direction.
        if ((current == null || !current.learningV2Required) && value.learningV2?.learningV2Required == true) {
            throw FamilyFailure(
                "\u0421\u043d\u0430\u0447\u0430\u043b\u0430 \u0441\u0438\u043d\u0445\u0440\u043e\u043d\u0438\u0437\u0438\u0440\u0443\u0439\u0442\u0435 \u0432\u0441\u0435 \u0443\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432\u0430 \u0438 \u0432\u043a\u043b\u044e\u0447\u0438\u0442\u0435 \u043d\u043e\u0432\u044b\u0439 \u0443\u0447\u0435\u0431\u043d\u044b\u0439 \u0440\u0435\u0436\u0438\u043c",
                "activation_required"
            )
        }
        // `until` excludes its end, so 99_999_999 is the largest accepted amount and 100_000_000
        // fails.
        require(
            value.mathReward in 0L until 100_000_000L &&
                value.readingReward in 0L until 100_000_000L &&
                value.hintPrice in 0L until 100_000_000L &&
                value.missions.pages in 1..10 &&
                value.missions.math in 1..30 &&
                value.missions.games in 1..10 &&
                value.missions.weekDays in 1..7 &&
                value.missions.dayBonus in 0L until 100_000_000L &&
                value.missions.weekBonus in 0L until 100_000_000L &&
                value.fontSize in 20..36 &&
                value.readingLevel in 1..5 &&
                value.mathLevel in 1..5 &&
                value.dailyMinutes in 5..40 &&
                value.allowedTopics.length <= 250
        )
        change("settings.update", "", wireSettings(value), version = settingsVersion()) {
            storeSettings(value)
        }
    }

    suspend fun selectChild(id: String): Result<Unit> = guarded {
        // The id must match a stored "child:<id>" document in this family's scope.
        require(dao.document("child:$id", familyScope) != null)
        prefs.edit { it[FamilyPrefs.selectedChild] = id }
    }

    suspend fun addChild(name: String, age: Int, secondLanguage: String): Result<ChildProfile> = guarded {
        // The parent check applies only once a PIN exists, so children can be added before any PIN
        // is set.
        if (hasPin()) requireParent()
        // Length is measured after trimming, so a whitespace-only name is rejected, while
        // secondLanguage is cut to 40 characters instead of rejected.
        require(name.trim().length in 1..40 && age in 4..16)
        val profile = ChildProfile(UUID.randomUUID().toString(), name.trim(), age, secondLanguage.take(40))
        change(
            "child.upsert",
            profile.id,
            json.encodeToJsonElement(ChildProfile.serializer(), profile).jsonObject
        ) {
            storeChild(profile)
        }
        // Runs only after change completes, so a failed write leaves the previous selection
        // untouched and a new child becomes the selected one.
        prefs.edit { it[FamilyPrefs.selectedChild] = profile.id }
        profile
    }
}
