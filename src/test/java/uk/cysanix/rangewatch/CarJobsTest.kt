/*
 * Drives the whole app against Elm327StandIn with one user story per test: permissions and the
 * device list, connecting and reconnecting, live readings and a lost link, the odometer filter,
 * remembered efficiency, trip estimates, units, and the diagnostics card. Each test sets the car's
 * fields, then waits for a text while app time advances, so the next poll picks up the change.
 * Every expected figure below follows from those fields.
 */
package uk.cysanix.rangewatch

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.pm.PackageManager
import android.view.WindowManager
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import uk.cysanix.rangewatch.log.Journal
import uk.cysanix.rangewatch.trip.Level

class CarJobsTest : AppTest() {

    /**
     * With the permission denied at launch, the activity must ask for exactly BLUETOOTH_CONNECT.
     * Granting it through the callback is enough for the paired car to be listed.
     */
    @Test fun startAsksForBluetoothThenListsThePairedDongle() {
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        start().onActivity { a ->
            val request = shadowOf(a).lastRequestedPermission
            assertEquals(listOf(Manifest.permission.BLUETOOTH_CONNECT), request.requestedPermissions.toList())
            a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        }
        listOf("RangeWatch", "v0.8", "Not connected", "mi", "km", "Connect the dongle", car.name, car.address, "Diagnostics")
            .forEach { compose.onNodeWithText(it).assertExists() }
    }

    /**
     * Three separate cases each show their own message: Bluetooth off, no bonded devices, and a
     * security exception while the permission is withdrawn. Refresh re-reads the list each time.
     */
    @Test fun pairedDevicesAndTheirMessages() {
        val adapter = shadowOf(BluetoothAdapter.getDefaultAdapter())
        adapter.setEnabled(false)
        start()
        waitFor("Turn Bluetooth on")
        adapter.setEnabled(true)
        adapter.setBondedDevices(emptySet())
        tap("Refresh")
        waitFor("No paired devices — pair the VP11")
        compose.onNodeWithText("Pair the VP11 in Android Bluetooth settings", substring = true).assertExists()
        adapter.setBondedDevices(setOf(car.device))
        shadowOf(car.device).setShouldThrowSecurityExceptions(true)
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        tap("Refresh")
        waitFor("Grant the Bluetooth permission to list devices")
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        tap("Refresh")
        waitFor(car.address)
    }

    @Test fun connectShowsTheDashboardKeepsTheScreenOnAndIsRemembered() {
        val first = start()
        connect()
        compose.onNodeWithText("Connect the dongle").assertDoesNotExist()
        shows("Battery")
        first.onActivity { assertTrue(it.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0) }
        first.close()
        // The second launch connects to the remembered dongle without a tap on Connect.
        start()
        waitFor("Connected — ELM327 v1.5")
    }

    @Test fun connectGivesUpAfterThreeAttempts() {
        car.unplugged = true
        start()
        tap("Connect")
        // Each check advances 200 ms of app time, so any delay between attempts passes.
        waitFor("Connect failed:", Duration.ofMillis(200))
        assertEquals(3, Journal.snapshot().count { "connect attempt" in it.second })
        compose.onNodeWithText("Connect the dongle").assertExists()
    }

    @Test fun liveReadingsFollowTheCarUntilTheLinkIsLost() {
        val vm = start().vm()
        connect()
        waitFor("80.0%")
        // 100 km/h is 62.1 mph. Driving 10 mi on 3% from 80% leaves 77% and rates 10/3 ≈ 3.3 mi/%.
        // That gives 3.33 × 77 ≈ 256.7, which shows as 256 mi.
        car.speedKmh = 100
        car.drive(10, 3.0)
        waitForPoll("10.0 mi")
        shows("77.0%", "256 mi", "3.3 mi/%", "live")
        assertEquals(62.1, vm.ui.speedMph)
        car.unplugged = true
        // Four-second steps give the polls time to fail. The journal then holds exactly three read
        // errors before the app shows Connect again.
        waitFor("Connection lost — reconnect", Duration.ofSeconds(4))
        assertEquals(3, Journal.snapshot().count { it.second.startsWith("[ERR] read error") })
        compose.onNodeWithText("Connect the dongle").assertExists()
    }

    @Test fun odometerFilterKeepsOnlyPlausibleSmallSteps() {
        // A first odometer reading of 900 leaves vm.ui.odometer null while SoC still shows, and
        // the trip cannot be tracked yet. The reading of 24 680 is then accepted and the baseline
        // is set.
        car.odometer = 900
        val vm = start().vm()
        connect()
        waitFor("80.0%")
        assertNull(vm.ui.odometer)
        compose.onNodeWithText("Track this trip").assertExists()
        car.odometer = 24_680
        waitForPoll("Update trip from here")
        // The SoC reading of 70% goes through, but the 500-mile jump is held back: the odometer
        // stays at 24 680 and no distance is counted.
        car.odometer += 500
        car.socPercent = 70.0
        waitForPoll("70.0%")
        assertEquals(24_680.0, vm.ui.odometer)
        compose.onNodeWithText("0.0 mi").assertExists()
        // The next reading agrees with the jump: the reference was the misread, and the baseline with it.
        car.drive(2, 1.0)
        waitForPoll("69.0%")
        // 24 680 + 500 + 2 = 25 182.
        assertEquals(25_182.0, vm.ui.odometer)
        compose.onNodeWithText("0.0 mi").assertExists()
    }

    @Test fun measuredEfficiencyIsRememberedAcrossStarts() {
        val first = start()
        connect()
        car.drive(10, 3.0)
        waitForPoll("live")
        first.close()
        start()
        // After a restart, before any new driving, the stored 3.3 mi/% shows, labelled as the last
        // drive's figure.
        waitFor("from last drive")
        compose.onNodeWithText("3.3 mi/%").assertExists()
        compose.onNodeWithText("using last drive's efficiency").assertExists()
        // The new connect sets a fresh baseline at 77% / 24 690 mi, so 20 mi on 4% rates 5.0 mi/%
        // and replaces the stored figure.
        car.drive(20, 4.0)
        waitForPoll("live")
        compose.onNodeWithText("5.0 mi/%").assertExists()
    }

    @Test fun tripShowsTheArrivalAndRebaselinesHere() {
        // With SoC null no baseline can be taken. It is taken on the first poll after SoC becomes
        // 80%, at 24 680 mi.
        car.socPercent = null
        val vm = start().vm()
        connect()
        tap("Track this trip")
        waitFor("Need a SoC reading before baseline")
        val trip = compose.onNodeWithText("Trip distance (mi)")
        trip.performTextInput("100")
        waitFor("Target 100.0 mi · tap to update")
        car.socPercent = 80.0
        waitForPoll("Update trip from here")
        // 30 mi on 10% rates 3.0 mi/% with 70% left, which is 210 mi of range. On a 100 mi trip,
        // 70 mi remain. They use 70/3 ≈ 23.33%, so the car arrives with 46.67% and 210 − 70 = 140
        // mi.
        car.drive(30, 10.0)
        waitForPoll("70.0 mi to go")
        shows("Arriving with", "140.0 mi", "≈ 46.67% in reserve")
        assertEquals(Level.GREEN, vm.ui.estimate?.level)
        trip.performTextClearance()
        // A 215 mi trip leaves 185 mi to go and arrives near 8.33%, which is AMBER.
        trip.performTextInput("215")
        waitFor("185.0 mi to go")
        assertEquals(Level.AMBER, vm.ui.estimate?.level)
        trip.performTextClearance()
        // A 250 mi trip leaves 220 mi to go against 210 mi of range, so it is short by 10 mi.
        trip.performTextInput("250")
        waitFor("Short by")
        compose.onNodeWithText("10.0 mi").assertExists()
        // Rebasing moves the baseline to 70% at 24 710 mi, so the whole 250 mi is to go again.
        tap("Update trip from here")
        waitFor("Baseline set at 70.0% / 24710.0 mi")
        compose.onNodeWithText("250.0 mi to go").assertExists()
    }

    @Test fun unitsConvertEveryDistanceAndAreKept() {
        val first = start()
        connect()
        car.drive(10, 3.0)
        waitForPoll("10.0 mi")
        compose.onNodeWithText("Trip distance (mi)").performTextInput("100")
        tap("km")
        // 10 mi shows as 16.1 km. The typed 100 mi becomes 160.9 km in the field, and its 90 mi
        // still to go becomes 144.8 km.
        waitFor("16.1 km")
        shows("Trip distance (km)", "160.9", "144.8 km to go", "412 km", "5.3 km/%")
        first.close()
        start()
        waitFor("Connected")
        compose.onNodeWithText("Trip distance (km)").assertExists()
    }

    @Test fun diagnosticsCardResetsRefreshesAndTalksToTheDongle() {
        val vm = start().vm()
        tap("Show")
        // This button only appears once the app is connected.
        compose.onNodeWithText("Refresh all data").assertDoesNotExist()
        connect()
        car.socPercent = 60.0
        tap("Refresh all data")
        // There is no poll step here because Refresh all data reads at once.
        waitFor("60.0%")
        // Sending the empty field adds nothing: afterwards the console holds only the atz
        // exchange.
        tap("Send")
        compose.onNodeWithText("ATCRA 7b9").performTextInput("atz")
        tap("Send")
        waitFor("> atz")
        assertEquals(listOf("> atz\nELM327 v1.5"), vm.ui.console)
        // Resetting clears last_device in the rangewatch preferences, disconnects, and lists the
        // paired devices again.
        tap("Reset & re-pair")
        waitFor(car.address)
        assertNull(app.getSharedPreferences("rangewatch", 0).getString("last_device", null))
        compose.onNodeWithText("Disconnected").assertExists()
    }
}
