/*
 * Base class for the Robolectric UI tests. Before each test it gives a fresh journal, resets the
 * ViewModel factory, grants the Bluetooth permission and bonds an Elm327StandIn. Everything passed
 * to up is closed after the test, in reverse order. The helpers find and drive the app by the
 * texts on screen. Each wait can advance Robolectric's paused main looper by a step on every
 * check, so timed polls run without real delay. connect counts poll lines in the journal to know
 * when the first poll has run.
 */
package uk.cysanix.rangewatch

import android.Manifest
import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import uk.cysanix.rangewatch.log.Journal
import uk.cysanix.rangewatch.stubs.Elm327StandIn

/** Starts the app as Android does, with the stand-ins as the car and the servers. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    /**
     * The rule is empty because each test launches MainActivity itself through start, and some
     * launch it twice to check what survives a restart.
     */
    @get:Rule val compose = createEmptyComposeRule()
    val app: Application get() = ApplicationProvider.getApplicationContext()
    lateinit var car: Elm327StandIn
    private val closing = mutableListOf<AutoCloseable>()

    @Before fun setUp() {
        freshJournal()
        // androidx keeps the factory of the first Application it saw; each test has its own, as each process does.
        ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory::class.java, "_instance", null)
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        car = up(Elm327StandIn())
    }

    /**
     * Reverse order closes what started last first, so the activity closes before the car it talks
     * to.
     */
    @After fun tearDown() = closing.reversed().forEach { it.close() }

    fun <T : AutoCloseable> up(c: T): T = c.also { closing += it }

    fun start(): ActivityScenario<MainActivity> = up(ActivityScenario.launch(MainActivity::class.java))

    fun ActivityScenario<MainActivity>.vm(): MainViewModel {
        lateinit var vm: MainViewModel
        // ViewModelProvider on the same activity returns the instance the screen already uses, so
        // tests can read its ui state directly.
        onActivity { vm = ViewModelProvider(it)[MainViewModel::class.java] }
        return vm
    }

    /** Waits for [text] on the screen, letting [step] of the app's time pass on each look. */
    fun waitFor(text: String, step: Duration = Duration.ZERO) =
        waitUntil(step) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * compose.waitUntil gives up after 10 000 ms of real time. A zero step only runs work already
     * due on the main looper. A longer step moves the looper's clock on, which fires delayed work
     * such as polls.
     */
    fun waitUntil(step: Duration = Duration.ZERO, condition: () -> Boolean) = compose.waitUntil(10_000) {
        shadowOf(Looper.getMainLooper()).idleFor(step)
        condition()
    }

    /** Waits for [text] while the app's polls go on. */
    fun waitForPoll(text: String) = waitFor(text, Duration.ofSeconds(1))

    /**
     * Matches whole texts only and takes the first match when a text appears more than once.
     */
    fun shows(vararg texts: String) = texts.forEach { compose.onAllNodesWithText(it).onFirst().assertExists() }

    /**
     * onNodeWithText fails unless exactly one node matches. The scroll brings cards lower on the
     * screen into view before the click.
     */
    fun tap(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    /** Connects and waits for the first poll, which sets the baseline. */
    fun connect() {
        // The count is taken before the tap, so poll lines already in the journal cannot end the
        // wait.
        val polls = polls()
        tap("Connect")
        waitUntil { polls() > polls }
    }

    private fun polls() = Journal.snapshot().count { it.second.startsWith("[INFO] poll ") }
}

/** The journal lives as long as the process: a test starts it afresh, as a new process would. */
fun freshJournal() {
    // Nulls Journal's private file field through reflection. Tests then rely on size() counting
    // only the entries they add themselves.
    Journal::class.java.getDeclaredField("file").apply { isAccessible = true }.set(Journal, null)
    Journal.drop(Long.MAX_VALUE)
}
