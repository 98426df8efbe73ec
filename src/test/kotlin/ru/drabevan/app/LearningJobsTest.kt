/*
 * Plays the learning features end to end under Robolectric and checks what they pay into the
 * child's wallet. Most tests go through `family`. It starts a FamilyServer, points the app at it,
 * signs in and sets up the child Аня with PIN 2580 by dispatching actions, and can also turn on a
 * game reward and sync it. Play mixes clicks on visible text with direct Action dispatches, and
 * checks poll the view model's state with waitForIdle for up to 30 seconds. `game` runs one script
 * for every game: a wrong proof is refused and pays nothing, a right one pays the 300 reward, and
 * the stored result must hold one hint and one error. The last test skips sign-in by saving a
 * credential record and merging a remote family directly.
 */
package ru.drabevan.app

import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowServiceManager
import ru.drabevan.data.AndroidKeyStoreStandIn
import ru.drabevan.data.CloudCredentialStore
import ru.drabevan.data.CredentialRecord
import ru.drabevan.data.RemoteChild
import ru.drabevan.data.RemoteFamily
import ru.drabevan.model.*
import ru.drabevan.stub.FamilyServer
import ru.drabevan.stub.Library

/** The learning jobs as the app joins them: signed in through the gate, played on MainActivity's screens. */
@RunWith(RobolectricTestRunner::class)
class LearningJobsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var model: LumiViewModel
    /**
     * Getters, so every read inside a polled condition sees the latest state.
     */
    private val state get() = model.uiState.value
    private val balance get() = state.family.wallet.balance

    /**
     * Only the property is cleared here; `family` closes its own server through `use`.
     */
    @After fun forget() { System.clearProperty("lumi.cloud.url") }

    private fun until(condition: () -> Boolean) = compose.waitUntil(30_000) { compose.waitForIdle(); condition() }
    private fun shows(text: String) = until { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    /**
     * performScrollTo is tried and its failure ignored, so text outside a scrollable container is
     * still clicked. onNodeWithText still needs exactly one match.
     */
    private fun click(text: String) { shows(text); compose.onNodeWithText(text).run { runCatching { performScrollTo() }; performClick() } }
    /**
     * `use` closes the scenario once `block` returns or throws.
     */
    private fun launch(block: () -> Unit) = ActivityScenario.launch(MainActivity::class.java).use { scenario ->
        scenario.onActivity { model = ViewModelProvider(it)[LumiViewModel::class.java] }
        block()
    }

    /** A parent signs in with Google, sets up the child Аня and lets games pay [gameReward]; then [block] plays. */
    private fun family(gameReward: Long = 0, block: () -> Unit) = FamilyServer().use { server ->
        server.start()
        System.setProperty("lumi.cloud.url", server.url)
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
        AndroidKeyStoreStandIn.install()
        launch {
            // GoogleLogin is dispatched only after the cloud configuration has loaded.
            until { state.cloudConfiguration != null }
            model.dispatch(Action.GoogleLogin)
            until { state.cloud.previouslyGoogleAuthenticated }
            model.dispatch(Action.Setup("Аня", "2580", "2580", ""))
            until { state.hasPin } // set after Setup has sent its navigation home
            shows("Привет, Аня!")
            // With a reward, the parent unlocks with the PIN, turns on learning settings that pay
            // `gameReward` per game, and syncs until nothing is pending and no sync is running.
            // Only then does play begin.
            if (gameReward > 0) {
                model.dispatch(Action.Unlock("2580"))
                until { state.parent }
                model.dispatch(Action.Settings(state.settings.copy(learningV2 = LearningSettingsV2(gameRewardCents = gameReward))))
                until { state.settings.learningV2 != null }
                model.dispatch(Action.SyncCloud)
                until { state.cloud.pendingCount == 0 && !state.cloud.syncing }
            }
            block()
        }
    }

    /** Opens [card] from GAMES, sends a wrong answer (refused, nothing paid), then a right one (completed, paid). */
    private fun <T : TaskPayload> game(card: String, kind: Class<T>, wrong: (TaskDefinition, T) -> List<Action>, right: (TaskDefinition, T) -> List<Action>) =
        family(gameReward = 300) {
            model.dispatch(Action.Go(Screen.GAMES))
            click(card)
            // The shop needs a place chosen and opened before any task appears.
            if (card == "Лавка") { click("Пекарня"); click("Открыть лавку") }
            // Waits until the loaded task is of the kind this test expects, so the cast below
            // succeeds.
            until { kind.isInstance(state.game.definition?.payload) }
            shows("Проверить")
            val task = state.game.definition!!
            val payload = kind.cast(task.payload)!!
            // This request for an explanation is the one hint the final check expects.
            click("Объясни задание")
            wrong(task, payload).forEach(model::dispatch)
            // The wrong answer is checked by a dispatched action; the right one below is checked
            // by a click on the button.
            model.dispatch(Action.CheckLearningGame)
            shows("Пока не получилось. Проверь ещё раз.")
            assertEquals(0L, balance)
            right(task, payload).forEach(model::dispatch)
            click("Проверить")
            shows("Получилось!")
            // 300 is the `gameReward` passed to `family` above.
            until { balance == 300L }
            // The completed task's result holds the help and the refused check.
            val game = runBlocking { model.family.loadLearningTask(state.childId, task.id).getOrThrow()!!.game!! }
            assertEquals(1 to 1, game.hints.size to game.errors)
        }

    private fun proof(proof: LearningCompletionProof) = listOf(Action.UpdateGameProof(proof))

    /**
     * Wrong: ten minutes past the asked time; right: exactly the asked time.
     */
    @Test fun clockIsSetToTheAskedTime() = game("Комната с часами", ClockDefinition::class.java,
        { _, clock -> listOf(Action.SetClockTime(clock.minutesOfDay + 10)) }, { _, clock -> listOf(Action.SetClockTime(clock.minutesOfDay)) })

    /**
     * Both proofs take the required basket and pay with one 1000. The wrong one takes back a
     * single 100 as change.
     */
    @Test fun shopPurchaseIsPaidWithTheRightChange() = game("Лавка", ShopDefinition::class.java,
        { task, shop -> proof(ShopCompletionProof(task.id, basket = shop.requiredBasket, payment = mapOf(1000L to 1), change = mapOf(100L to 1))) },
        { task, shop ->
            val total = shop.requiredBasket.entries.sumOf { (id, count) -> shop.items.first { it.id == id }.priceCents * count }
            // Change is (1000 − total) / 100 coins of 100, with integer division. For example, a
            // total of 700 gives 3 coins.
            proof(ShopCompletionProof(task.id, basket = shop.requiredBasket, payment = mapOf(1000L to 1), change = mapOf(100L to ((1000 - total) / 100).toInt())))
        })

    /**
     * Wrong: flip the first two cards of different pairs, which do not match, continue, then flip
     * both cards of the first pair, which do.
     */
    @Test fun memoryPairsAreAllFound() = game("Найди пары", MemoryDefinition::class.java,
        { _, memory ->
            val (a, b) = memory.cards.distinctBy { it.pairId }
            val pair = memory.cards.filter { it.pairId == a.pairId }
            listOf(Action.MemoryFlip(a.id), Action.MemoryFlip(b.id), Action.MemoryContinue) + pair.map { Action.MemoryFlip(it.id) }
        },
        { _, memory -> memory.cards.groupBy { it.pairId }.values.drop(1).flatten().map { Action.MemoryFlip(it.id) } })

    @Test fun patternGapsAreFilled() = game("Закономерности", PatternDefinition::class.java,
        { task, pattern -> proof(PatternCompletionProof(task.id, PatternEngine.answers(pattern).reversed())) },
        { task, pattern -> proof(PatternCompletionProof(task.id, PatternEngine.answers(pattern))) })

    @Test fun contextWordFitsTheSentence() = game("Слово в истории", WordContextDefinition::class.java,
        { task, context -> proof(WordContextCompletionProof(task.id, context.choices.first { it !in context.acceptableAnswers })) },
        { task, context -> proof(WordContextCompletionProof(task.id, context.acceptableAnswers.first())) })

    @Test fun storyEventsArePutInOrder() = game("Собери историю", StoryOrderDefinition::class.java,
        { task, story -> proof(StoryOrderCompletionProof(task.id, story.dependencies.flatMap { listOf(it.before, it.after) }.distinct().reversed())) },
        { task, story -> proof(StoryOrderCompletionProof(task.id, story.dependencies.flatMap { listOf(it.before, it.after) }.distinct())) })

    @Test fun routeReachesTheGoal() = game("Маршрут Луми", RouteDefinition::class.java,
        { task, route -> proof(RouteCompletionProof(task.id, RouteEngine.solution(route).dropLast(1))) },
        { task, route -> proof(RouteCompletionProof(task.id, RouteEngine.solution(route))) })

    /** Column addition: a free hint at no balance, a wrong notebook refused, the right one paid, then a paid hint. */
    @Test fun notebookTaskIsSolvedWithFreeAndPaidHints() = family {
        click("Счёт")
        click("Легко")
        click("Начать задание")
        shows("Проверить пример")
        click("Подсказка")
        until { state.math.hintText.isNotBlank() }
        shows(state.math.hintText)
        assertEquals(0L, balance)
        click("Вернуться к примеру")
        val task = state.math.definition!!
        val plan = state.math.plan!!
        // Each digit goes into a cell by first selecting that cell.
        fun fill(values: Map<String, Int>) = values.forEach { (cell, digit) ->
            model.dispatch(Action.SelectNotebookCell(cell)); model.dispatch(Action.NotebookDigit(digit))
        }
        // All zeros, checked through a dispatched action, must give a Wrong validation.
        fill(plan.entryOrder.associateWith { 0 })
        model.dispatch(Action.CheckNotebook)
        until { state.math.validation is StepValidation.Wrong }
        // The right digits, found as a child would: each wrong cell tries the next digit.
        val right = plan.entryOrder.associateWith { 0 }.toMutableMap()
        // Each pass raises only the cells checkAll still marks wrong, so each cell stops at its
        // first digit that checks. For example, a cell needing 7 is raised at passes 1 to 7 and
        // then left alone at passes 8 and 9.
        for (digit in 1..9) (NotebookEngine.checkAll(task, NotebookState(task.id, right)) as? StepValidation.Wrong)?.cellIds?.forEach { right[it] = digit }
        fill(right)
        click("Проверить пример")
        shows("Пример готов!")
        // Solving the task pays the math reward from the settings.
        until { balance == state.settings.mathReward }
        click("Следующий пример")
        until { state.math.definition?.id.let { it != null && it != task.id } }
        click("Подсказка")
        // Once the balance is above zero, a hint is charged at hintPrice.
        until { balance == state.settings.mathReward - state.settings.hintPrice }
    }

    /** The assessment scores the answers; practice pays only a right first answer. */
    @Test fun vocabularyAssessmentAndPractice() = family {
        model.dispatch(Action.Go(Screen.VOCABULARY))
        model.dispatch(Action.StartVocabularyAssessment)
        // Finds the right option by looking up the question's word in the library. A "meaning"
        // question expects its meaning, a "synonym" question its synonym, and any other kind the
        // word itself.
        fun rightOption(question: VocabularyQuestion): String {
            val word = Library.vocabulary.first { it.word == question.word }
            val text = when (question.kind) { "meaning" -> word.meaning; "synonym" -> word.synonym; else -> word.word }
            return question.options.first { it.text == text }.id
        }
        // Twenty questions: the first 15 answered right and the last 5 wrong, so the score must be
        // 15.
        repeat(20) { index ->
            until { state.vocabulary.currentQuestion != null && state.vocabulary.questionIndex == index && !state.vocabulary.loading }
            val question = state.vocabulary.currentQuestion!!
            shows(question.prompt)
            // A wrong answer is the first option whose id differs from the right option's id.
            model.dispatch(Action.AnswerVocabulary(if (index < 15) rightOption(question) else question.options.first { it.id != rightOption(question) }.id))
            model.dispatch(Action.NextVocabulary)
        }
        until { state.vocabulary.phase == VocabularyPhase.RESULT }
        assertEquals(15, state.vocabulary.assessmentResult!!.score)
        model.dispatch(Action.VocabularyHome)
        model.dispatch(Action.StartVocabularyPractice)
        until { state.vocabulary.currentQuestion != null && !state.vocabulary.loading }
        val wrong = state.vocabulary.currentQuestion!!
        // In practice a wrong first answer is marked incorrect and pays nothing.
        model.dispatch(Action.AnswerVocabulary(wrong.options.first { it.id != rightOption(wrong) }.id))
        until { state.vocabulary.trainingResult != null }
        assertEquals(false to 0L, state.vocabulary.trainingResult!!.let { it.correct to it.rewardCents })
        model.dispatch(Action.NextVocabulary)
        // Waits for the previous result to clear and for a different question to appear.
        until { state.vocabulary.trainingResult == null && state.vocabulary.currentQuestion.let { it != null && it.id != wrong.id } }
        model.dispatch(Action.AnswerVocabulary(rightOption(state.vocabulary.currentQuestion!!)))
        until { state.vocabulary.trainingResult?.correct == true }
        // The balance must equal the reward for this one right answer, and that reward must be
        // above zero.
        until { balance == state.vocabulary.trainingResult!!.rewardCents && balance > 0 }
    }

    /** HOME claims the earned day, an earned week pays too, and an unearned day is refused. */
    @Test fun earnedDayAndWeekAreClaimedAndAnUnearnedDayIsRefused() {
        // A saved parent credential for family-1 starts the app with that family and no sign-in
        // steps.
        CloudCredentialStore(ApplicationProvider.getApplicationContext()).save(
            CredentialRecord(familyId = "family-1", role = "parent", importResolved = true, verifiedGoogleFamilyId = "family-1"),
        )
        launch {
            val today = LocalDate.now()
            val week = MissionRules.weekId(today)
            // Today is earned with a day bonus of 10, yesterday is not earned, and this week is
            // earned with a bonus of 20.
            val child = RemoteChild(ChildProfile("a", "Аня"), days = listOf(DayProgress("$today", earned = true, bonus = 10), DayProgress("${today.minusDays(1)}")),
                weeks = listOf(WeekProgress(week, setOf("$today"), target = 1, bonus = 20, earned = true)))
            runBlocking { model.family.mergeRemote(RemoteFamily("family-1", JsonObject(emptyMap()), 1, listOf(child))) }
            model.dispatch(Action.SetupParentPin("2580", "2580"))
            shows("Привет, Аня!")
            // Claiming today's bonus pays 10. Claiming the week then brings the balance to 30.
            click("Забрать бонус дня")
            shows("Бонус получен")
            until { balance == 10L }
            model.dispatch(Action.ClaimWeek(week))
            until { balance == 30L }
            // Yesterday was not earned: the claim sets an error, and the balance stays at 30.
            model.dispatch(Action.ClaimDay("${today.minusDays(1)}"))
            until { state.error.isNotBlank() }
            assertEquals(30L, balance)
        }
    }
}
