package ru.drabevan.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import java.io.File
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowServiceManager
import ru.drabevan.data.AndroidKeyStoreStandIn
import ru.drabevan.stub.FamilyServer

/**
 * The README's start command, not a test (the test run takes classes named *Test): Robolectric
 * starts the app as Android does, from the manifest's LumiApplication and MainActivity, with the
 * family server stand-in on 127.0.0.1 (lumi.cloud.url), Google sign-in by GoogleSignInStandIn and
 * the keystore stand-in. With -Dlumi.start=home it walks the first run: the gate's Google button,
 * then the parent PIN 2468 and the child Аня. It prints the texts of the screen it shows and saves
 * the screen as target/lumi-start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h820dp-xhdpi")
class StartApp {
    @get:Rule val app = createEmptyComposeRule() // runs composition effects (the Google sign-in effect) at once

    @Test fun start() = FamilyServer().use { server ->
        server.start()
        System.setProperty("lumi.cloud.url", server.url)
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
        AndroidKeyStoreStandIn.install()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            lateinit var model: LumiViewModel
            scenario.onActivity { model = ViewModelProvider(it)[LumiViewModel::class.java] }
            fun until(done: LumiUiState.() -> Boolean) {
                while (!model.uiState.value.done()) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); Thread.sleep(20) }
            }
            until { cloudConfiguration != null }
            if (System.getProperty("lumi.start") == "home") {
                app.onNodeWithText("Продолжить в Google").performClick()
                until { cloud.previouslyGoogleAuthenticated && !cloud.importRequired }
                model.dispatch(Action.Setup("Аня", "2468", "2468", ""))
                until { family.child != null && hasPin && settings.onboardingDone }
            }
            app.waitForIdle()
            fun texts(node: SemanticsNode): List<String> =
                listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text) +
                    node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                    node.children.flatMap(::texts)
            println(texts(app.onRoot(useUnmergedTree = true).fetchSemanticsNode()).joinToString("\n"))
            val png = File("target/lumi-start.png")
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            println("Screen saved as ${png.path}")
        }
    }
}
