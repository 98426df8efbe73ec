package ru.drabevan.data

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import ru.drabevan.model.CatalogReadingBrief
import ru.drabevan.model.LearningCapabilities
import ru.drabevan.model.LearningSettingsV2

// This file shows part of the class FamilyRepository: the suspending reading-brief and
// learning-capabilities calls, which run their work through the guarded and transaction helpers.
// Members used here, declared in other parts:
//   val familyScope: String
//   fun getSettings(): Flow<AppSettings>
//   suspend fun learningApi(s: String? = null): LearningCloudApi
//   suspend fun learningCatalog(): Result<LearningCatalog>
//   suspend fun learningPeriods(childId: String, refresh: Boolean = true): Result<LearningPeriods>
//   suspend fun <T> learningTransaction(block: suspend () -> T): T
//   private suspend fun <T> guarded(block: suspend () -> T): Result<T>
class FamilyRepository : AutoCloseable {
    private val cloudMutex = Mutex()

    suspend fun nextReadingBrief(childId: String, themeId: String?): Result<CatalogReadingBrief> = guarded {
        // The catalog is loaded before the transaction starts; a catalog failure throws here and
        // never enters it.
        val catalog = learningCatalog().getOrThrow()
        learningTransaction {
            val current = state.first()
            // Both checks read the same snapshot, so the !! on childProgress below cannot fail
            // once this require passes.
            require(current.members.any { member -> familyMemberId(member) == childId } && current.childProgress(childId) != null) {
                "Child $childId is not in the current family"
            }
            // Age is clamped to 3..14 before selection, so an age of 2 becomes 3 and 16 becomes
            // 14; a child with no age falls back to 6.
            CatalogReadingBrief(
                childId = childId,
                item = LearningSelector(catalog, AgeYears = (current.members.firstNotNullOfOrNull { member ->
                    if (familyMemberId(member) == childId) member.ageYears else null
                }?.coerceIn(3, 14) ?: 6), PreferredThemeId = themeId).selectCatalogReading(
                    current.childProgress(childId)!!.completedItemIds,
                ),
            )
        }
    }

    suspend fun learningCapabilities(): Result<LearningCapabilities> = guarded {
        // Local scope never calls learningApi; missing learningV2 settings become defaults.
        if (familyScope == "local") {
            val catalog = learningCatalog().getOrThrow()
            LearningCapabilities(
                safeCatalogVersion = catalog.version,
                learningV2 = getSettings().first().learningV2 ?: LearningSettingsV2(),
            )
        } else {
            // cloudMutex lets only one remote capabilities call from this repository run at a
            // time.
            cloudMutex.withLock { learningApi().capabilities() }
        }
    }
}
