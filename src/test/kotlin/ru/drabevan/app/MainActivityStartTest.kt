package ru.drabevan.app

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.drabevan.data.CloudCredentialStore
import ru.drabevan.data.CredentialRecord
import ru.drabevan.data.RemoteChild
import ru.drabevan.data.RemoteFamily
import ru.drabevan.model.ChildProfile

/** The app as Android starts it: LumiApplication from the manifest, MainActivity, its Hilt LumiViewModel. */
@RunWith(RobolectricTestRunner::class)
class MainActivityStartTest {
    @get:Rule val compose = createEmptyComposeRule()

    private fun shows(text: String) =
        compose.waitUntil(20_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test fun startsAtTheGoogleSignInGateWithoutAServer() {
        ActivityScenario.launch(MainActivity::class.java).use {
            shows("Продолжить в Google")
            shows("Не удалось проверить подключение к Lumi.")
        }
    }

    @Test fun aSelectedChildGoesThroughTheRepositoryAndComesBackOnScreen() {
        // A device that signed in to its family with Google before; the family arrives as a sync merges it.
        CloudCredentialStore(ApplicationProvider.getApplicationContext()).save(
            CredentialRecord(familyId = "family-1", role = "parent", importResolved = true, verifiedGoogleFamilyId = "family-1"),
        )
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            lateinit var model: LumiViewModel
            scenario.onActivity { model = ViewModelProvider(it)[LumiViewModel::class.java] }
            val children = listOf(RemoteChild(ChildProfile("a", "Аня")), RemoteChild(ChildProfile("b", "Боря")))
            runBlocking { model.family.mergeRemote(RemoteFamily("family-1", JsonObject(emptyMap()), 1, children)) }
            // A family with children asks this phone for its parent PIN before the app opens.
            shows("Повторите PIN")
            ru.drabevan.data.AndroidKeyStoreStandIn.install()
            model.dispatch(Action.SetupParentPin("1234", "1234"))
            shows("Привет, Аня!")
            model.dispatch(Action.SelectChild("b"))
            shows("Привет, Боря!")
        }
    }
}
