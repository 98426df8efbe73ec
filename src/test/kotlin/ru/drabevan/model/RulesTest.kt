/*
 * Checks the rule objects for wallets, daily missions, the learning calendar and book integrity,
 * each a plain function on immutable values. Refused wallet changes and unchanged books return the
 * very same instance, which the tests check with assertSame.
 */
package ru.drabevan.model

import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class RulesTest {
    @Test
    fun walletAppliesEachEntryOnceWithoutOverdraftOrOverflow() {
        // The same event id is applied only once. An overdraft (500 − 600) and a total reaching
        // 100,000,000 are both refused, while spending down to exactly 0 is allowed.
        val wallet = WalletRules.apply(Wallet(), "e1", 500, "Награда")
        assertEquals(Wallet(500, listOf(LedgerEntry("e1", 500, "Награда"))), wallet)
        assertSame(wallet, WalletRules.apply(wallet, "e1", 500, "Награда"))
        assertSame(wallet, WalletRules.apply(wallet, "e2", -600, "Покупка"))
        assertSame(wallet, WalletRules.apply(wallet, "e3", 99_999_500, "Много"))
        assertEquals(0L, WalletRules.apply(wallet, "e4", -500, "Покупка").balance)
    }

    @Test
    fun missionNeedsEveryTargetAndTheReadingObjective() {
        // Completion needs every count met, the reading objective, and enabled settings.
        val settings = MissionSettings(pages = 1, math = 3, games = 1)
        val day = DayProgress(pages = 1, math = 3, games = 1, readingObjectiveMet = true)
        assertTrue(MissionRules.complete(day, settings))
        assertFalse(MissionRules.complete(day.copy(readingObjectiveMet = false), settings))
        assertFalse(MissionRules.complete(day.copy(math = 2), settings))
        assertFalse(MissionRules.complete(day, settings.copy(enabled = false)))
        // Weeks start on Monday: a Sunday and the Monday before it share the Monday's id.
        assertEquals("2024-03-25", MissionRules.weekId(LocalDate.of(2024, 3, 31)))
        assertEquals("2024-03-25", MissionRules.weekId(LocalDate.of(2024, 3, 25)))
    }

    @Test
    fun calendarUsesLocalMidnightsAndMondayWeeks() {
        val date = LocalDate.of(2024, 3, 31)
        // Clocks in this zone move forward on this Sunday, so the local day lasts 23 hours. The
        // week runs from Monday to this Sunday and ends at the same instant as the day. Default
        // MissionSettings ask for 5 days with a 20-cent bonus.
        val day = LearningCalendar.day(date, MissionSettings(), "Europe/Helsinki")
        assertEquals("2024-03-31", day.periodId)
        assertEquals(23 * 3_600_000L, day.endsAtMs - day.startsAtMs)
        val week = LearningCalendar.week(date, MissionSettings(), "Europe/Helsinki")
        assertEquals(listOf("2024-03-25", "2024-03-25", "2024-03-31"), listOf(week.periodId, week.startDate, week.endDate))
        assertEquals(5 to 20L, week.requiredDays to week.bonusCents)
        assertEquals(day.endsAtMs, week.endsAtMs)
    }

    private val text = "Жил-был кот."
    private val summary = BookSummary(
        "b1", "1", "Кот", "Автор", "ru", 5, 7, 1, emptyList(), emptyList(), 2, 1,
        "661481281f8aae816eff97d22d9febde19f4f6fdd90878bbf28779ae47f64789",
        BookSource("Источник", "https://s", "https://s/r", "2024-01-01"),
        BookRights("public", "CC0", "https://l", ""), "Автор", "",
    )
    private val story = Story(
        "book:b1:1", "Кот", text, 1, created = 1, generated = false, requestedPages = 1, book = summary.provenance(),
    )

    @Test
    fun bookIntegrityChecksTextHashAndSummary() {
        // Changing one letter of the text, marking the story generated, or altering the summary's
        // word count is each enough to refuse it.
        assertTrue(BookIntegrity.accepts(summary, story))
        assertFalse(BookIntegrity.accepts(summary, story.copy(text = "Жил-был кит.")))
        assertFalse(BookIntegrity.accepts(summary, story.copy(generated = true)))
        assertFalse(BookIntegrity.accepts(summary.copy(wordCount = 3), story))
    }

    @Test
    fun preserveReadingKeepsProgressOnlyForTheSameText() {
        // For the same text, the older created time and completion flag are kept, and position 9
        // is clamped to 2, the text's word count. A different text returns the new story
        // untouched.
        val old = story.copy(created = 0, position = 9, completed = true)
        assertEquals(story.copy(created = 0, position = 2, completed = true), BookIntegrity.preserveReading(old, story))
        val changed = story.copy(text = "Жил-был кит.")
        assertSame(changed, BookIntegrity.preserveReading(old, changed))
    }
}
