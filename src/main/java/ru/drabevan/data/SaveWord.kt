/*
 * Saves a word for a child, then rewrites that child's profile so its skill lists agree with the
 * word's learned flag.
 */
package ru.drabevan.data

import java.util.Locale
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import ru.drabevan.model.ChildProfile
import ru.drabevan.model.SavedWord

internal class SaveWord(
    private val repository: FamilyRepository,
    private val childId: String,
    private val word: SavedWord,
) : suspend () -> Unit {
    override suspend operator fun invoke() {
        // Lowercasing with Locale.ROOT makes "Cat" and "cat" from child c1 share the row
        // word:c1:cat.
        val key = "$childId:${word.word.lowercase(Locale.ROOT)}"
        repository.dao.save(
            DocumentEntity(
                id = "word:$key",
                kind = "word",
                childId = childId,
                payload = repository.json.encodeToString(word),
                familyId = repository.familyScope
            )
        )
        // The profile is read after the word row is saved, so a missing profile throws with the
        // word already stored.
        val child = repository.dao.document("child:$childId", repository.familyScope)
            ?.let { repository.json.decodeFromString<ChildProfile>(it.payload) }
            ?: throw FamilyFailure("Профиль не найден")
        val skills = child.skills
        // Learned words join knownWords and leave practiceWords, and unlearned ones go the other
        // way. takeLast(30) keeps the newest 30 practice words, so adding a 31st drops the oldest.
        repository.dao.save(
            DocumentEntity(
                id = "child:$childId",
                kind = "child",
                childId = childId,
                payload = repository.json.encodeToString(
                    child.copy(
                        skills = skills.copy(
                            knownWords = if (word.learned) (skills.knownWords + word.word).distinct() else skills.knownWords - word.word,
                            practiceWords = if (word.learned) skills.practiceWords - word.word else (skills.practiceWords + word.word).distinct().takeLast(30),
                        ),
                    ),
                ),
                familyId = repository.familyScope
            )
        )
    }

}
