package ru.drabevan.app

import android.content.Context
import android.os.Looper
import java.time.Duration
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager
import retrofit2.HttpException
import ru.drabevan.data.AndroidKeyStoreStandIn
import ru.drabevan.data.CloudCredentialStore
import ru.drabevan.data.CloudHttp
import ru.drabevan.data.FamilyRepository
import ru.drabevan.data.PairingClaim
import ru.drabevan.stub.FamilyServer
import ru.drabevan.stub.googleIdToken

/**
 * The family-cloud jobs as the app runs them: MainActivity's LumiViewModel takes the Actions, against the
 * FamilyServer stand-in each test starts. The family's other phone is a second FamilyRepository ("other.db")
 * in this process, since one Robolectric process holds one app.
 */
@RunWith(RobolectricTestRunner::class)
class FamilyCloudJobsTest {
    // The first rule runs composition effects (the Google sign-in effect) at once; v2 queues them on a test dispatcher.
    @get:Rule val compose = createEmptyComposeRule()
    private val server = FamilyServer().apply { start() }
    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var scenario: ActivityScenario<MainActivity>
    private lateinit var app: LumiViewModel
    private var otherPhone: FamilyRepository? = null
    private val state get() = app.uiState.value

    @Before fun launch() {
        System.setProperty("lumi.cloud.url", server.url)
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
        AndroidKeyStoreStandIn.install()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        scenario.onActivity { app = ViewModelProvider(it)[LumiViewModel::class.java] }
    }

    @After fun close() {
        scenario.close()
        otherPhone?.close()
        server.close()
        System.clearProperty("lumi.cloud.url")
        System.clearProperty("lumi.google.account")
    }

    /** Idles the main looper until the app's state is [done]; repository work runs on Dispatchers.IO meanwhile. */
    private fun until(done: LumiUiState.() -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        do {
            // The main looper's clock moves with the real one, so delayed main-thread work runs too.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            check(System.currentTimeMillis() < end) { "Timed out: error=${state.error} cloud=${state.cloud}" }
            Thread.sleep(20)
        } while (!state.done())
    }

    private fun shows(text: String) = compose.waitUntil(20_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    private fun entry() = AccountEntryPolicy.entry(state.cloud, state.hasPin, state.family.children.isNotEmpty(), state.parent)

    /** The gate's Google sign-in through Credential Manager and the stand-in. */
    private fun signIn() {
        until { cloudConfiguration != null }
        app.dispatch(Action.GoogleLogin)
        // The login ends when the import question is settled: open only while local children wait.
        until { cloud.previouslyGoogleAuthenticated && cloud.importRequired == cloud.localChildrenCount > 0 }
    }

    /** First run: sign in, the parent PIN and the first child; then the parent's PIN sends the family to the server. */
    private fun firstRun() {
        signIn()
        app.dispatch(Action.Setup("Аня", PIN, PIN, ""))
        until { family.child?.name == "Аня" && settings.onboardingDone && hasPin }
        unlock()
        sync()
    }

    private fun unlock() {
        app.dispatch(Action.Unlock(PIN))
        until { parent }
    }

    /** No cloud work runs or waits: the repository's cloud lock is free (SyncCloud asks for it before dispatch returns). */
    private fun settled() = app.family.cloudMutex.let { lock -> lock.tryLock().also { if (it) lock.unlock() } }

    private fun sync() {
        app.dispatch(Action.SyncCloud)
        until { settled() && !cloud.syncing && cloud.pendingCount == 0 }
    }

    /** Runs on the other phone, signed in with Google (the account in lumi.google.account) on first use. */
    private fun <T> other(block: suspend FamilyRepository.() -> T): T = runBlocking {
        val phone = otherPhone ?: FamilyRepository(context, "other.db").also { phone ->
            otherPhone = phone
            val challenge = phone.beginGoogleLogin().getOrThrow()
            val (sub, email) = System.getProperty("lumi.google.account", "parent-1:parent@family.test").split(':')
            phone.completeGoogleLogin(challenge.id, googleIdToken(sub, email, challenge.nonce, server.googleClientId), "Other").getOrThrow()
        }
        phone.block()
    }

    @Test fun firstRunSignsInCreatesTheChildWithThePinAndOpensHome() {
        shows("Продолжить в Google")
        assertEquals(AccountEntry.GOOGLE, entry())
        signIn()
        assertEquals(AccountEntry.CREATE_CHILD, entry())
        app.dispatch(Action.Setup("Аня", PIN, PIN, ""))
        until { family.child?.name == "Аня" && settings.onboardingDone && hasPin }
        shows("Привет, Аня!")
        assertEquals(AccountEntry.APP, entry())
        assertFalse(state.parent)
        // Parent changes leave the phone under the parent PIN.
        unlock()
        sync()
        assertEquals(listOf("Аня"), other { snapshot("").children.map { it.name } })
    }

    @Test fun aLocalFamilyIsImportedIntoTheAccountWithThePin() {
        app.dispatch(Action.SetupParentPin(PIN, PIN))
        until { parent }
        app.dispatch(Action.AddChild("Маша", 7, ""))
        until { family.child?.name == "Маша" }
        app.dispatch(Action.Lock)
        signIn()
        until { cloud.importRequired }
        assertEquals(AccountEntry.IMPORT_PIN, entry())
        unlock()
        assertEquals(AccountEntry.IMPORT_FAMILY, entry())
        app.dispatch(Action.ImportFamily)
        until { !cloud.importRequired && family.child?.name == "Маша" }
        assertEquals(AccountEntry.APP, entry())
        assertEquals(listOf("Маша"), other { snapshot("").children.map { it.name } })
    }

    @Test fun theAccountsFamilyIsUsedInsteadOfALocalOne() {
        other { addChild("Аня", 7, "").getOrThrow(); sync().getOrThrow() }
        app.dispatch(Action.SetupParentPin(PIN, PIN))
        until { parent }
        app.dispatch(Action.AddChild("Маша", 7, ""))
        until { family.child?.name == "Маша" }
        signIn()
        unlock()
        app.dispatch(Action.UseCloudFamily)
        until { !cloud.importRequired && family.child?.name == "Аня" }
        assertEquals(listOf("Аня"), state.family.children.map { it.name })
        assertEquals(AccountEntry.APP, entry())
    }

    @Test fun aChangeOnOneDeviceReachesTheOtherAfterSync() {
        firstRun()
        val anya = state.childId
        app.dispatch(Action.AdjustBalance(40, "add"))
        until { family.wallet.balance == 40L }
        sync()
        assertEquals(40L, other { sync().getOrThrow(); snapshot(anya).wallet.balance })
        other { addReward(anya, "Мультик", 30).getOrThrow(); sync().getOrThrow() }
        sync()
        until { family.rewards.map { it.title } == listOf("Мультик") }
    }

    @Test fun aChildPhoneIsPairedWithAOneTimeCode() {
        // The parent's phone (other) holds the family; this phone becomes Аня's.
        val code = other { val anya = addChild("Аня", 7, "").getOrThrow(); addChild("Боря", 9, "").getOrThrow(); sync().getOrThrow(); createPairing(listOf(anya.id)).getOrThrow().code }
        signIn()
        app.dispatch(Action.ClaimPairing("00000000"))
        until { error == "Код не найден или устарел" }
        app.dispatch(Action.ClaimPairing(code))
        until { cloud.role == "child" && family.child?.name == "Аня" }
        val device = other { listDevices().getOrThrow() }.single { it.role == "child" }
        assertEquals(listOf(state.childId), device.childIds)
        // The child's phone lists only the child its code was made for.
        assertEquals(listOf("Аня"), state.family.children.map { it.name })
    }

    @Test fun aSecondParentJoinsByInvitation() {
        val code = other { addChild("Аня", 7, "").getOrThrow(); sync().getOrThrow(); createInvitation().getOrThrow().code }
        System.setProperty("lumi.google.account", "parent-2:second@family.test")
        signIn()
        assertTrue(state.cloud.familyId != otherPhone!!.cloudState.value.familyId)
        app.dispatch(Action.AcceptInvitation(code))
        until { cloud.familyId == otherPhone!!.cloudState.value.familyId && family.child?.name == "Аня" }
        app.dispatch(Action.CreateInvitation)
        until { invitationLink != null }
    }

    @Test fun devicesAreListedAndRevoked() {
        firstRun()
        app.dispatch(Action.CreatePairing(listOf(state.childId)))
        until { pairingLink != null }
        // The child's tablet: a plain CloudHttp client that claims the code.
        val tablet = CloudCredentialStore(context, "tablet.db")
        val api = CloudHttp(tablet)
        runBlocking { tablet.login(api.publicApi.claim(PairingClaim(state.pairingLink!!.code, "Планшет"))) }
        app.dispatch(Action.RefreshDevices)
        until { cloudDevices.any { it.name == "Планшет" } }
        app.dispatch(Action.RevokeDevice(state.cloudDevices.single { it.name == "Планшет" }.id))
        until { cloudDevices.isNotEmpty() && cloudDevices.none { it.name == "Планшет" } }
        assertEquals(401, (runCatching { runBlocking { api.childApi.family() } }.exceptionOrNull() as HttpException).code())
    }

    @Test fun disconnectingLeavesTheAccountAndShowsTheGate() {
        firstRun()
        app.dispatch(Action.DisconnectCloud)
        until { !cloud.enabled }
        shows("Продолжить в Google")
        assertEquals(listOf("Other"), other { listDevices().getOrThrow().map { it.name } })
    }

    @Test fun aSettingsConflictKeepsRemoteOrLocal() {
        firstRun()
        fun conflict(mine: Int, theirs: Int) {
            other { sync().getOrThrow(); saveSettings(settings.first().copy(dailyMinutes = theirs)).getOrThrow(); sync().getOrThrow() }
            // The parent's change is sent at once, against the settings version this phone last saw.
            app.dispatch(Action.Settings(state.settings.copy(dailyMinutes = mine)))
            until { settings.dailyMinutes == mine }
            app.dispatch(Action.SyncCloud)
            until { cloud.settingsConflict }
        }
        conflict(mine = 10, theirs = 15)
        app.dispatch(Action.ResolveSettingsConflict(keepLocal = false))
        until { settled() && !cloud.settingsConflict && settings.dailyMinutes == 15 }
        conflict(mine = 25, theirs = 30)
        app.dispatch(Action.ResolveSettingsConflict(keepLocal = true))
        until { !cloud.settingsConflict }
        sync()
        assertEquals(25, other { sync().getOrThrow(); settings.first().dailyMinutes })
    }

    @Test fun theNewLessonsAreActivatedForTheFamily() {
        firstRun()
        app.dispatch(Action.ActivateLearningV2)
        until { settings.learningV2?.learningV2Required == true }
        assertTrue(other { learningCapabilities().getOrThrow().learningV2Required })
    }

    @Test fun aRevokedSessionReturnsTheAppToTheGate() {
        firstRun()
        val phone = other { listDevices().getOrThrow() }.single { it.name != "Other" }
        other { revokeDevice(phone.id).getOrThrow() }
        app.dispatch(Action.SyncCloud)
        until { !cloud.previouslyGoogleAuthenticated }
        assertEquals(AccountEntry.GOOGLE, entry())
        shows("Продолжить в Google")
    }

    private companion object {
        const val PIN = "2468"
    }
}
