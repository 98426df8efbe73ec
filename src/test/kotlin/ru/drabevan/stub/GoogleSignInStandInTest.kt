/*
 * Checks that the app's googleCredential path, driven through CredentialManager, yields tokens
 * that FamilyServer accepts. The same account signs in to the same family twice, and switching the
 * account in the system property lumi.google.account gives a different family. The server URL and
 * the account both travel by system property, and forget clears them after the test.
 */
package ru.drabevan.stub

import android.app.Application
import android.content.Context
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CredentialManager
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowServiceManager
import ru.drabevan.app.Effect
import ru.drabevan.app.googleCredential
import ru.drabevan.data.CloudCredentialStore
import ru.drabevan.data.CloudHttp
import ru.drabevan.data.LoginRequest

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class GoogleSignInStandInTest {
    @After fun forget() { System.clearProperty("lumi.cloud.url"); System.clearProperty("lumi.google.account") }

    @Test fun credentialManagerSignsInParentsTheServerAccepts() = runBlocking {
        FamilyServer().use { server ->
            server.start()
            ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false) // Robolectric's never answers
            System.setProperty("lumi.cloud.url", server.url)
            val context = RuntimeEnvironment.getApplication()
            val api = CloudHttp(CloudCredentialStore(context)).publicApi
            val clientId = api.configuration().googleClientId
            // Each sign-in takes a fresh challenge and hands its id, its nonce and the server's
            // client id to googleCredential, then logs in with the resulting token.
            suspend fun signIn(): String {
                val challenge = api.challenge(JsonObject(emptyMap()))
                val token = googleCredential(context, Effect.GoogleCredential(challenge.id, challenge.nonce, clientId))
                return api.login(LoginRequest(challenge.id, token, "Pixel")).familyId
            }
            val first = signIn()
            assertEquals(first, signIn())
            // Switches to another account, given as "<id>:<email>". A different account id leads
            // to a different familyId.
            System.setProperty("lumi.google.account", "parent-2:second@family.test")
            assertNotEquals(first, signIn())
            CredentialManager.create(context).clearCredentialState(ClearCredentialStateRequest())
        }
    }
}
