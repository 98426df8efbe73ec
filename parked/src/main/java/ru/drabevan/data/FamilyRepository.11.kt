package ru.drabevan.data

import kotlin.Result
import ru.drabevan.model.ChildProfile
import ru.drabevan.model.CloudConfiguration
import ru.drabevan.model.GoogleLoginChallenge
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

// Suspending operations of FamilyRepository that reset a child's skills, read the cloud configuration and
// begin Google login, each run through a guarded wrapper.
// Members used here but declared elsewhere in the class:
//   val familyScope: String
//   fun requireParent()
//   suspend fun change(action: String, childId: String?, body: JsonObject, a: String? = ..., b: String? = ..., c: Int? = ..., block: suspend () -> Any?)
//   private suspend fun <T> guarded(block: suspend () -> T): Result<T>
class FamilyRepository internal constructor(
    private val dao: LumiDao,
    private val http: CloudHttp,
    private val json: Json,
    private val testApi: CloudApi? = null
) : AutoCloseable {

    suspend fun resetSkills(childId: String): Result<Unit> = guarded {
        // Checked before any read, so a non-parent caller never loads the profile.
        requireParent()
        // A missing profile throws FamilyFailure before change is called, so nothing is recorded.
        val child = dao.document("child:$childId", familyScope)
            ?.let { json.decodeFromString(ChildProfile.serializer(), it.payload) }
            ?: throw FamilyFailure("Профиль не найден")
        change("skills.reset", childId = childId, body = JsonObject(emptyMap())) {
            // The profile is written back exactly as it was read, under the same key and keeping
            // child.version, inside the block passed to change.
            dao.upsert(LocalDocument("child:${child.id}", "child", childId, familyScope, json.encodeToString(ChildProfile.serializer(), child), 0, child.version, "conflict"))
        }
    }

    /**
     * When testApi is given, it replaces the public API.
     */
    suspend fun cloudConfiguration(): Result<CloudConfiguration> = guarded {
        (testApi ?: http.publicApi).configuration()
    }

    /**
     * The challenge request carries an empty JSON object.
     */
    suspend fun beginGoogleLogin(): Result<GoogleLoginChallenge> = guarded {
        (testApi ?: http.publicApi).challenge(JsonObject(emptyMap()))
    }
}
