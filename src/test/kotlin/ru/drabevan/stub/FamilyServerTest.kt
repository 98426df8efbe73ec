/*
 * Runs the app's cloud client under Robolectric against an in-process FamilyServer, end to end. A
 * parent signs in with a Google ID token after a challenge, then parent and child sync events that
 * change a wallet. The session is refreshed, and a tablet is paired and then revoked. The server
 * URL reaches every CloudHttp through the system property lumi.cloud.url, which is set after
 * start() and before any client is built. forgetServer clears the property after each test.
 */
package ru.drabevan.stub

import android.app.Application
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import retrofit2.HttpException
import ru.drabevan.data.CloudCredentialStore
import ru.drabevan.data.CloudHttp
import ru.drabevan.data.LoginRequest
import ru.drabevan.data.PairingClaim
import ru.drabevan.data.PairingRequest
import ru.drabevan.data.RefreshRequest
import ru.drabevan.data.SyncRequest
import ru.drabevan.model.ChildProfile
import ru.drabevan.model.Reward

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FamilyServerTest {
    @After fun forgetServer() { System.clearProperty("lumi.cloud.url") }

    /**
     * Builds a v1 sync event {id, childId, type, data}; every event in this test targets child c1.
     */
    private fun event(id: String, type: String, data: JsonObject) =
        buildJsonObject { put("id", id); put("childId", "c1"); put("type", type); put("data", data) }

    /**
     * Returns the HttpException that the block throws. If the block succeeds, exceptionOrNull() is
     * null and the cast itself throws, so the test fails.
     */
    private fun refusal(block: suspend () -> Unit) = runBlocking { runCatching { block() }.exceptionOrNull() as HttpException }

    @Test fun appClientLogsInSyncsRefreshesAndLosesARevokedDevice() = runBlocking {
        FamilyServer().use { server ->
            server.start()
            System.setProperty("lumi.cloud.url", server.url)
            val context = RuntimeEnvironment.getApplication()
            val store = CloudCredentialStore(context)
            val http = CloudHttp(store)
            val config = http.publicApi.configuration()
            assertTrue(config.googleEnabled)
            val stale = http.publicApi.challenge(JsonObject(emptyMap()))
            // The nonce matches, but "other-app" stands where the configured client id goes, so
            // the login is refused with 401.
            assertEquals(401, refusal { http.publicApi.login(LoginRequest(stale.id, googleIdToken("g1", "p@x.ru", stale.nonce, "other-app"), "Pixel")) }.code())
            val challenge = http.publicApi.challenge(JsonObject(emptyMap()))
            val login = http.publicApi.login(LoginRequest(challenge.id, googleIdToken("g1", "p@x.ru", challenge.nonce, config.googleClientId), "Pixel"))
            store.login(login, googleAuthenticated = true)
            assertEquals(login.familyId, http.childApi.family().familyId)

            // The parent creates child c1, adds 500 to the wallet and offers reward r1 priced at
            // 200.
            http.parentApi.sync(SyncRequest(listOf(
                event("e1", "child.upsert", Json.encodeToJsonElement(ChildProfile("c1", "Аня")).jsonObject),
                event("e2", "wallet.adjust", buildJsonObject { put("amount", 500); put("mode", "add") }),
                event("e3", "reward.upsert", Json.encodeToJsonElement(Reward("r1", "c1", "Мультик", 200)).jsonObject),
            )))
            // The child requests r1; only this event, e4, is reported as accepted in the reply.
            val synced = http.childApi.sync(SyncRequest(listOf(event("e4", "reward.request", buildJsonObject { put("rewardId", "r1"); put("requestId", "q1") }))))
            assertEquals(listOf("e4"), synced.accepted)
            val child = synced.family.children.single()
            assertEquals("pending", child.requests.single().status)
            // 500 added, minus the 200 reserved for the pending request, leaves 300.
            assertEquals(300L, child.wallet.balance)
            // Ledger ids are "<childId>:<key>", newest first: the reserve named by request q1,
            // then the parent adjustment named by event e2.
            assertEquals(listOf("c1:reserve:q1", "c1:parent:e2"), child.wallet.entries.map { it.id })

            val refreshed = http.publicApi.refresh(RefreshRequest(login.session.refreshToken))
            // A refresh keeps the session id and the parent role but issues a different access
            // token.
            assertEquals(login.session.id to "parent", refreshed.id to refreshed.role)
            assertNotEquals(login.session.accessToken, refreshed.accessToken)
            store.update(refreshed)

            // A second store in its own file, "tablet.db", so the tablet's child session lives
            // apart from the parent's.
            val tablet = CloudCredentialStore(context, "tablet.db")
            val code = http.parentApi.pairing(PairingRequest(listOf("c1"))).code
            tablet.login(CloudHttp(tablet).publicApi.claim(PairingClaim(code, "Tablet")))
            val tabletApi = CloudHttp(tablet).childApi
            assertEquals("c1", tabletApi.family().children.single().profile.id)
            // Revokes the tablet by its child session id. Its next call is refused with 401, and
            // the error body carries "session_revoked".
            http.parentApi.revokeDevice(tablet.session("child")!!.id)
            val revoked = refusal { tabletApi.family() }
            assertEquals(401, revoked.code())
            assertTrue("\"session_revoked\"" in revoked.response()!!.errorBody()!!.string())
        }
    }
}
