package ru.drabevan.data

import android.os.SystemClock
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import ru.drabevan.model.ChildProfile
import ru.drabevan.model.MascotNames
import ru.drabevan.model.StoryGenerationProgress

public class FamilyRepository(
    private val dao: LumiDao,
    private val credentials: CloudCredentialStore,
    private val json: Json,
) : AutoCloseable {
    private val cloudMutex = Mutex()

    /** Ask the family backend to write a story. */
    private suspend fun generate(
        request: GenerationRequest,
        onProgress: (StoryGenerationProgress) -> Unit,
    ): String {
        requireGenerationAccess()
        // Scope and child id are captured before any suspension so each later step can tell
        // whether the family or child session changed mid-generation.
        val generationScope = familyScope
        val generationCloudId = credentials.record.child?.id
        // The request's name wins; otherwise the stored child profile supplies it, and a missing
        // profile or name fails before any cloud call.
        val expectedMascotName = request.expectedMascotName ?: dao.document(
            "child:${request.childId}",
            familyScope,
        )?.let { json.decodeFromString(ChildProfile.serializer(), it.payload) }?.mascotName
            ?: throw FamilyFailure("Профиль не найден")
        val normalizedExpectedName = MascotNames.normalize(expectedMascotName)
        // The check runs again under the lock because the profile lookup above suspends, and the
        // scope may have switched since.
        val initial = cloudMutex.withLock {
            requireCurrentRequest(generationScope, generationCloudId)
            confirmGenerationNameLocked(request.childId, normalizedExpectedName, generationScope)
            // The backend receives the normalized name, not the one passed in.
            api("child").generate(request.copy(expectedMascotName = normalizedExpectedName)).let {
                GenerationPoll(
                    id = it.id,
                    state = it.state,
                    result = it.result,
                    error = it.error,
                    progress = it.progress,
                )
            }
        }
        val result = awaitGeneration(
            initial = initial,
            poll = { id ->
                cloudMutex.withLock {
                    requireCurrentRequest(generationScope, generationCloudId)
                    api("child").generation(id).let {
                        GenerationPoll(
                            id = it.id,
                            state = it.state,
                            result = it.result,
                            error = it.error,
                            progress = it.progress,
                        )
                    }
                }
            },
            cancel = { id ->
                cloudMutex.withLock {
                    // Cancel only while the scope and child session that started the generation
                    // are still the current ones.
                    if (
                        familyScope == generationScope &&
                        credentials.record.child?.id == generationCloudId
                    ) {
                        api("child").cancelGeneration(id)
                    }
                }
            },
            now = { SystemClock.elapsedRealtime() },
            onProgress = {
                val scopeIsCurrent = familyScope == generationScope &&
                    credentials.record.child?.id == generationCloudId
                if (scopeIsCurrent) onProgress(it.toSharedStoryProgress())
            },
        )
        // Checked once more after polling ends so a result from a session that is no longer
        // current is not returned.
        requireCurrentRequest(generationScope, generationCloudId)
        return result.result?.takeIf(String::isNotBlank) ?: throw FamilyFailure("Модель вернула пустой ответ")
    }

}
