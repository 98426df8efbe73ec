/*
 * Exercises FamilyRepository built from only a Context, with AndroidKeyStoreStandIn installed, one
 * scenario per test: PIN lockout, children and settings, rewards, missions, math tasks, and
 * stories with words. Parent-only writes fail after lock(), so most tests set a PIN first, which
 * leaves parent mode unlocked. Calls return Result values read with getOrThrow or isFailure, and
 * state is checked through snapshot(id). answer() solves a generated math task by probing
 * NotebookEngine cell by cell.
 */
package ru.drabevan.data

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import java.time.LocalDate
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.drabevan.model.AppSettings
import ru.drabevan.model.CellValue
import ru.drabevan.model.CompletionResult
import ru.drabevan.model.MathCompletionProof
import ru.drabevan.model.MathTaskRequest
import ru.drabevan.model.MissionRules
import ru.drabevan.model.MissionSettings
import ru.drabevan.model.NotebookEngine
import ru.drabevan.model.NotebookState
import ru.drabevan.model.Operation
import ru.drabevan.model.SavedWord
import ru.drabevan.model.SkillProfile
import ru.drabevan.model.StepValidation
import ru.drabevan.model.Story
import ru.drabevan.model.TaskDefinition

/** The family's jobs on one phone, through the repository as AppModule creates it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FamilyRepositoryTest {
    private val family = FamilyRepository(ApplicationProvider.getApplicationContext())
        .also { AndroidKeyStoreStandIn.install() }

    @After
    fun close() = family.close()

    /**
     * Adds a 7-year-old child and returns the new id.
     */
    private suspend fun child(name: String = "Маша") = family.addChild(name, 7, "").getOrThrow().id

    private suspend fun balance(id: String) = family.snapshot(id).wallet.balance

    @Test
    fun parentPinUnlocksLocksAndLocksOutAfterFiveWrongTries() = runBlocking {
        // A new repository has no PIN; "12" is refused, and setting "2468" also unlocks parent
        // mode.
        assertFalse(family.hasPin())
        assertTrue(family.setPin("12").isFailure)
        family.setPin("2468").getOrThrow()
        assertTrue(family.parentUnlocked())
        family.lock()
        assertFalse(family.parentUnlocked())
        // Replacing a PIN needs parent mode.
        assertTrue(family.setPin("1357").isFailure)
        // Four misses stay under the limit, so the right PIN still unlocks.
        repeat(4) { assertFalse(family.unlock("0000")) }
        assertTrue(family.unlock("2468"))
        family.lock()
        // The right PIN cleared the count; five new misses lock even the right PIN out.
        repeat(5) { assertFalse(family.unlock("0000")) }
        // After the fifth miss, the right PIN is refused as well.
        assertFalse(family.unlock("2468"))
        assertFalse(family.parentUnlocked())
    }

    @Test
    fun childrenAreAddedSelectedAndNamedWithFamilySettings() = runBlocking {
        // Before any PIN the first child needs no parent mode.
        val masha = child()
        family.setPin("2468").getOrThrow()
        // The padded name is stored trimmed, as the sorted names below show, and the newly added
        // child becomes the active one.
        val petya = child("  Петя ")
        assertEquals(petya, family.activeChild.first())
        family.selectChild(masha).getOrThrow()
        assertEquals(masha, family.activeChild.first())
        // Selecting an unknown id fails.
        assertTrue(family.selectChild("missing").isFailure)
        family.saveSettings(AppSettings(mathReward = 7, fontSize = 30)).getOrThrow()
        assertEquals(7L, family.settings.first().mathReward)
        // A font size of 99 is refused where 30 was accepted.
        assertTrue(family.saveSettings(AppSettings(fontSize = 99)).isFailure)
        // The mascot name is stored trimmed as "Пушок".
        family.setMascotName(masha, " Пушок ").getOrThrow()
        val snapshot = family.snapshot(masha)
        assertEquals(listOf("Маша", "Петя"), snapshot.children.map { it.name }.sorted())
        assertEquals("Пушок", snapshot.child?.mascotName)
        family.lock()
        // After lock, both settings and mascot changes fail.
        assertTrue(family.saveSettings(AppSettings()).isFailure)
        assertTrue(family.setMascotName(masha, "Луми").isFailure)
    }

    @Test
    fun rewardsAreReservedThenRefundedOrFulfilled() = runBlocking {
        family.setPin("2468").getOrThrow()
        val id = child()
        // Set to 100, minus 30 leaves 70; subtracting 500 from 70 fails.
        family.adjustBalance(id, 100, "set").getOrThrow()
        family.adjustBalance(id, 30, "subtract").getOrThrow()
        assertTrue(family.adjustBalance(id, 500, "subtract").isFailure)
        val toy = family.addReward(id, " Игрушка ", 50).getOrThrow()
        // The request is made at the edited price of 60 and reserved at once: 70 - 60 = 10.
        family.editReward(toy.copy(price = 60)).getOrThrow()
        val first = family.requestReward(toy.id).getOrThrow()
        assertEquals(60L, first.price)
        assertEquals(10L, balance(id))
        // A reward the balance cannot pay is refused.
        val bike = family.addReward(id, "Велосипед", 500).getOrThrow()
        assertTrue(family.requestReward(bike.id).isFailure)
        // Refusing the request refunds 60, back to 70; fulfilling the second request keeps its 60,
        // leaving 10.
        family.resolveReward(first.id, false).getOrThrow()
        assertEquals(70L, balance(id))
        val second = family.requestReward(toy.id).getOrThrow()
        family.resolveReward(second.id, true).getOrThrow()
        assertEquals(10L, balance(id))
        // The two requests end as one cancelled and one fulfilled.
        assertEquals(setOf("cancelled", "fulfilled"), family.snapshot(id).requests.map { it.status }.toSet())
    }

    @Test
    fun earnedDayAndWeekPayTheirBonusOnce() = runBlocking {
        family.setPin("2468").getOrThrow()
        val id = child()
        family.saveSettings(AppSettings(missions = MissionSettings(true, 1, 1, 1, 10, 20, 1))).getOrThrow()
        val today = LocalDate.now()
        // Claiming the day before anything has been earned fails.
        assertTrue(family.claimDay(id, today.toString()).isFailure)
        assertTrue(family.award(id, "math:1", 2, "math", 0, 0, 0, 1f, null, true, null).getOrThrow())
        // A generated five-page story read to its end meets the day's reading objective.
        family.saveStory(id, Story("s1", "Космос", "Ракета летит к Луне.", 1, 1L, position = 4, requestedPages = 5)).getOrThrow()
        assertTrue(family.award(id, "reading:s1", 0, "reading", 0, 0, 20, 0.9f, null, true, 5).getOrThrow())
        assertTrue(family.award(id, "game:1", 0, "game", 0, 0, 0, 1f, null, true, null).getOrThrow())
        // Both claims run twice; the balance below holds only one set of payments, so the repeats
        // add nothing.
        repeat(2) {
            family.claimDay(id, today.toString()).getOrThrow()
            family.claimWeek(id, MissionRules.weekId(today)).getOrThrow()
        }
        val snapshot = family.snapshot(id)
        // 2 + 5 * 5 + 10 + 20 = 57, and the day and the week are each stored once, marked claimed.
        assertEquals(2L + 5 * 5 + 10 + 20, snapshot.wallet.balance)
        assertTrue(snapshot.days.single().claimed && snapshot.weeks.single().claimed)
    }

    @Test
    fun mathTaskWithHintPaysOnceCountsProgressAndSkillsReset() = runBlocking {
        family.setPin("2468").getOrThrow()
        val id = child()
        // Starting balance 5; the first step's hint then costs 1.
        family.adjustBalance(id, 5, "add").getOrThrow()
        val definition = family.createMathTask(id, MathTaskRequest(Operation.ADD, level = 2, seed = 7)).getOrThrow().definition
        val hint = family.openMathHint(id, definition.id, NotebookEngine.plan(definition).steps.first().hintId).getOrThrow()
        assertEquals(1L, hint.chargeCents)
        val answer = answer(definition)
        // Shifting every digit by one, with 9 becoming 0, makes each cell wrong, so the proof is
        // rejected as "wrong_step".
        val wrong = MathCompletionProof(definition.id, values = answer.map { it.copy(digit = (it.digit + 1) % 10) })
        assertEquals(CompletionResult.Rejected("wrong_step"), family.completeLearningTask(id, wrong).getOrThrow())
        val proof = MathCompletionProof(definition.id, values = answer)
        // The right proof is saved locally once; a repeat is reported as already completed.
        assertEquals(CompletionResult.SavedLocal, family.completeLearningTask(id, proof).getOrThrow())
        assertEquals(CompletionResult.AlreadyCompleted, family.completeLearningTask(id, proof).getOrThrow())
        val snapshot = family.snapshot(id)
        // 5 - 1 for the hint + 2 for the task = 6, so the repeat paid nothing.
        assertEquals(5L - 1 + 2, snapshot.wallet.balance)
        assertEquals(1, snapshot.days.single().math)
        assertEquals(1, snapshot.child!!.skills.completedMath)
        family.resetSkills(id).getOrThrow()
        // resetSkills returns the profile to SkillProfile's defaults.
        assertEquals(SkillProfile(), family.snapshot(id).child!!.skills)
    }

    @Test
    fun storiesAndWordsAreSavedOpenedAndDeleted() = runBlocking {
        val id = child()
        val story = Story("s1", "Космос", "Ракета летит.", 1, 1L)
        family.saveStory(id, story).getOrThrow()
        family.saveStory(id, story.copy(id = "s2", created = 2L)).getOrThrow()
        // Stories are listed newest first: s2 (created 2) before s1 (created 1).
        assertEquals(listOf("s2", "s1"), family.snapshot(id).stories.map { it.id })
        family.saveDraft(id, "reading", "s1").getOrThrow()
        assertEquals("s1", family.draft(id, "reading"))
        // Deleting a story also drops the reading draft that pointed at it.
        family.deleteStories(id, setOf("s1")).getOrThrow()
        assertEquals(listOf("s2"), family.snapshot(id).stories.map { it.id })
        assertNull(family.draft(id, "reading"))
        // Saving s1 again after its deletion fails, as does deleting the unknown s3.
        assertTrue(family.saveStory(id, story).isFailure)
        assertTrue(family.deleteStories(id, setOf("s3")).isFailure)
        family.saveWord(id, SavedWord("Кот", "животное", "Кот спит")).getOrThrow()
        // An unlearned word goes to practiceWords; saving it again as learned replaces the entry
        // and moves it to knownWords.
        assertEquals(listOf("Кот"), family.snapshot(id).child!!.skills.practiceWords)
        family.saveWord(id, SavedWord("Кот", "животное", "Кот спит", learned = true)).getOrThrow()
        val snapshot = family.snapshot(id)
        assertEquals(listOf(true), snapshot.words.map { it.learned })
        assertEquals(listOf("Кот"), snapshot.child!!.skills.knownWords)
        assertEquals(emptyList<String>(), snapshot.child!!.skills.practiceWords)
    }

    /** Finds each cell's digit by trying 0..9 until the notebook stops calling that cell wrong. */
    private fun answer(definition: TaskDefinition): List<CellValue> {
        // On an empty notebook the check is cast to Incomplete, whose missingIds are the cells to
        // fill.
        val cells = (NotebookEngine.checkAll(definition, NotebookState(definition.id)) as StepValidation.Incomplete).missingIds
        // Every cell starts at 0 so each probe checks a fully filled notebook.
        val values = cells.associateWith<String, Int?> { 0 }.toMutableMap()
        // Cells are solved in order: each tries 0..9 and keeps the first digit that the Wrong
        // result does not list for that cell, while later cells still hold 0; if no digit passes,
        // first() throws NoSuchElementException.
        for (cell in cells) values[cell] = (0..9).first { digit ->
            values[cell] = digit
            (NotebookEngine.checkAll(definition, NotebookState(definition.id, values)) as? StepValidation.Wrong)?.cellIds?.contains(cell) != true
        }
        // Every cell holds a digit by now, so the non-null assertion holds.
        return values.map { (cell, digit) -> CellValue(cell, digit!!) }
    }
}
