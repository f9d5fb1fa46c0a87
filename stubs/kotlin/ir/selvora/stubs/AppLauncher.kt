// The start command's launcher (stands in for the device that would run the app): does the host's
// part and no more. It starts the backend and DNS stand-ins, launches MainActivity under Robolectric
// as Android launches it, lets it settle, prints the texts on the screen, writes a PNG screenshot
// and stops. Run only by `mvn -B test -Dtest=AppLauncher`.
package ir.selvora.stubs

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import ir.selvora.app.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppLauncher {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        BackendStandIn.ensureStarted()
        DnsStandIn.ensureStarted()
        // The launcher's intent (MAIN, LAUNCHER) as the manifest resolves it.
        val context: Context = ApplicationProvider.getApplicationContext()
        val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        ActivityScenario.launch<MainActivity>(launchIntent).use { scenario ->
            // Settled once the first screen past the loading spinner shows text and stays the same.
            var previous: List<String> = emptyList()
            compose.waitUntil(30_000) {
                Thread.sleep(250)
                val now = screenTexts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
                (now.isNotEmpty() && now == previous).also { previous = now }
            }
            println("=== SelvoRa: texts on the screen ===")
            previous.forEach(::println)

            val file = File(System.getProperty("selvora.buildDir") ?: "target", "selvora-start.png")
            scenario.onActivity { activity ->
                val view: View = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                file.parentFile?.mkdirs()
                file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            println("=== SelvoRa: screenshot written to ${file.absolutePath} ===")
        }
        DnsStandIn.stop()
    }

    private fun screenTexts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.children.flatMap(::screenTexts)
}
