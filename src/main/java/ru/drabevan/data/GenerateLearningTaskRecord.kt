/*
 * Extends FamilyRepository with a suspend function that turns a child's learning generation
 * request into a stored learning task record. It validates the request and the child profile, then
 * asks the cloud API to generate under cloudMutex. It polls through awaitGeneration until a result
 * arrives, then fetches the stored task and compares it with the generated definition. The direct
 * follow-up calls inside cloudMutex throw scope_changed if familyScope no longer equals the scope
 * captured at the start. The task is saved in learningTransaction.
 */
package ru.drabevan.data

import android.os.SystemClock
import kotlinx.coroutines.sync.withLock
import ru.drabevan.model.ChildProfile
import ru.drabevan.model.LearningGenerationRequest
import ru.drabevan.model.LearningTaskRecord
import ru.drabevan.model.MascotNames
import ru.drabevan.model.MathTaskEligibility

/** Validates the request, generates a task in the cloud, verifies it and stores it for the child. */
internal suspend fun FamilyRepository.generateLearningTaskRecord(
    request: LearningGenerationRequest
): LearningTaskRecord {
    // Level must lie in 1..5 and topic be at most 200 characters; a level of 0 or a 201-character
    // topic fails with IllegalArgumentException before any lookup.
    require(request.level in 1..5 && request.topic.length <= 200)
    require(
        request.kind in setOf(
            "math", "clock", "shop", "pattern", "memory", "word_context", "story_order", "route"
        )
    )
    // This profile read only resolves the expected mascot name; the profile is read again inside
    // the transaction.
    val profileEntity = dao.document("child:${request.childId}", familyScope)
    val profile = profileEntity?.let {
        json.decodeFromString(ChildProfile.serializer(), it.payload)
    } ?: throw FamilyFailure("Профиль не найден")
    val expectedName = MascotNames.normalize(request.expectedMascotName ?: profile.mascotName)
    // A "local" scope means no family account, so generation is refused before any network call.
    val scope = familyScope.takeIf { it != "local" } ?: throw IllegalArgumentException(
        "Для модели нужен семейный аккаунт"
    )
    // Name confirmation and the generate call share one lock hold, so no other cloud operation
    // under cloudMutex runs between them.
    val requestedGeneration = cloudMutex.withLock {
        confirmGenerationNameLocked(request.childId, expectedName, scope)
        learningApi().generate(request.copy(expectedMascotName = expectedName))
    }
    // A job reported as done without a result is fetched again before polling.
    val startedJob = if (requestedGeneration.state == "done" && requestedGeneration.result == null) {
        val verified = cloudMutex.withLock {
            if (familyScope != scope) {
                throw FamilyFailure("Семья изменилась", "scope_changed")
            }
            learningApi().generation(requestedGeneration.id)
        }
        // A different id, a state other than done or a still-missing result counts as a protocol
        // failure and is not retried.
        if (verified.id != requestedGeneration.id || verified.state != "done" || verified.result == null) {
            throw FamilyFailure("Не удалось загрузить задание. Попробуйте ещё раз.", "generation_protocol")
        }
        verified
    } else {
        requestedGeneration
    }
    // Polling and cancellation both use the captured scope, and elapsedRealtime serves as the
    // clock.
    val completed = awaitGeneration(
        GenerationPoll(startedJob.id, startedJob.state, startedJob.result, startedJob.error),
        { pollLearningGeneration(it, scope) },
        { cancelLearningGeneration(it, scope) },
        SystemClock::elapsedRealtime
    )
    val definition = completed.result
        ?: throw FamilyFailure("Не удалось загрузить задание. Попробуйте ещё раз.", "generation_protocol")
    require(definition.childId == request.childId)
    val record = cloudMutex.withLock {
        if (familyScope != scope) {
            throw FamilyFailure("Семья изменилась", "scope_changed")
        }
        learningApi().task(definition.id, request.childId)
    }
    // The stored record must carry exactly the generated definition and a non-null authority.
    require(record.definition == definition && record.authority != null)
    MathTaskEligibility.requireNewDefinition(definition)
    // The verified task is re-checked and saved inside a single learning transaction.
    return learningTransaction {
        val profileEntity = dao.document("child:${request.childId}", scope)
        val profile = profileEntity?.let {
            json.decodeFromString(ChildProfile.serializer(), it.payload)
        } ?: throw FamilyFailure("Профиль не найден")
        // If the mascot name changed while generation ran, nothing is saved.
        require(profile.mascotName == expectedName) { "Кличка ребёнка изменилась" }
        buildLearningTask(scope, request, definition, record)
    }
}
