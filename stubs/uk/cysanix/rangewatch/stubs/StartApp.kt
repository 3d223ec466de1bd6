package uk.cysanix.rangewatch.stubs

import android.app.Activity
import android.content.pm.PackageManager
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
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start: Robolectric is the app's host here. Launches MainActivity as Android does, from the
 * manifest's launcher entry, with the dongle, Loki and capture receiver stand-ins up; allows the
 * Bluetooth permission as a user would, then takes the steps in -Dsteps (comma-separated: a
 * button's text to tap it, "Field label=text" to type, "drive" for the car to drive 10 mi on 3%),
 * 4 s apart. Prints the screen's texts after each step and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1100dp")
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun start() {
        Elm327StandIn().use { car -> LokiStandIn().use { loki -> CaptureReceiverStandIn().use { receiver ->
            val context = ApplicationProvider.getApplicationContext<android.app.Application>()
            val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
            lateinit var activity: Activity
            ActivityScenario.launch<Activity>(launch).onActivity { a ->
                activity = a
                // Every permission in the last request is granted with no dialog, whereas Android
                // asks the user, who may refuse.
                shadowOf(a).lastRequestedPermission?.let { r ->
                    shadowOf(context).grantPermissions(*r.requestedPermissions)
                    a.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, IntArray(r.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
                }
            }
            show("start")
            System.getProperty("steps").orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }.forEach { step ->
                when {
                    step == "drive" -> car.drive(10, 3.0)
                    '=' in step -> compose.onNodeWithText(step.substringBefore('=')).performTextInput(step.substringAfter('='))
                    else -> compose.onNodeWithText(step).performClick()
                }
                settle()
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
                settle()
                show(step)
            }
            val root = activity.window.decorView
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Loki received ${loki.lines.size} lines; captures received: ${receiver.captures.keys}")
            println("Screen written to target/screen.png")
        } } }
    }

    /** Lets the app's Bluetooth and network work, which runs on real threads, come back to the UI. */
    private fun settle() = repeat(30) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50) }

    private fun show(step: String) {
        compose.waitForIdle()
        println("── screen after: $step ──")
        fun walk(n: SemanticsNode) {
            (n.config.getOrNull(SemanticsProperties.Text).orEmpty() + listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)))
                .forEach { println("  $it") }
            n.children.forEach(::walk)
        }
        walk(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
    }
}
