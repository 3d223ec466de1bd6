package uk.cysanix.rangewatch

import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import uk.cysanix.rangewatch.log.Journal
import uk.cysanix.rangewatch.net.CaptureUploader
import uk.cysanix.rangewatch.net.LokiShipper
import uk.cysanix.rangewatch.obd.Diagnostics
import uk.cysanix.rangewatch.obd.KiaEv
import uk.cysanix.rangewatch.obd.ObdConnection
import uk.cysanix.rangewatch.trip.DistanceUnit
import uk.cysanix.rangewatch.trip.EvEstimator
import uk.cysanix.rangewatch.trip.Reading
import kotlin.math.abs

/**
 * Owns the Bluetooth connection and all ELM327 traffic. Every exchange goes
 * through [obdLock], so one command's reply is fully received before the next
 * command is sent.
 */
class MainViewModel(app: Application) : AndroidViewModel(app) {

    private val adapter: BluetoothAdapter? =
        app.getSystemService(BluetoothManager::class.java)?.adapter
    private val conn = ObdConnection()
    private var pollJob: Job? = null

    // Serialises every ELM327 exchange (polls, raw console, capture) so a read
    // can never interleave with the raw console.
    private val obdLock = Mutex()

    private val prefs = app.getSharedPreferences("rangewatch", Context.MODE_PRIVATE)
    private var storedMpp: Double? = null   // last measured, remembered across sessions
    private var lastGoodOdo: Double? = null // last plausible odometer reading
    private var lastRawOdo: Double? = null // last odometer reading above 1000, accepted or not
    private var autoConnectTried = false

    var ui by mutableStateOf(UiState())
        private set
    private var baseline: Reading? = null

    init {
        Journal.init(app.filesDir)
        // 0 doubles as "never measured", since only positive rates are ever stored.
        val saved = prefs.getFloat("mpp", 0f)
        storedMpp = if (saved > 0f) saved.toDouble() else null
        ui = ui.copy(unit = DistanceUnit.fromName(prefs.getString("unit", null)))
        Journal.i("app start v${BuildConfig.VERSION_NAME} (storedMpp=$storedMpp unit=${ui.unit})")

        // Background log shipper: push the Journal every 4s while it has entries.
        viewModelScope.launch {
            // Runs for the life of the ViewModel, regardless of connection state.
            while (true) {
                if (Journal.size() > 0) {
                    val r = LokiShipper.shipOnce()
                    ui = ui.copy(logCount = Journal.size(), shipStatus = r.message)
                } else {
                    ui = ui.copy(logCount = 0)
                }
                delay(4_000)
            }
        }
    }

    /** Manual "ship now". */
    fun shipLogsNow() {
        viewModelScope.launch {
            val r = LokiShipper.shipOnce()
            ui = ui.copy(logCount = Journal.size(), shipStatus = r.message)
        }
    }

    fun refreshDevices() {
        val a = adapter
        if (a == null) { ui = ui.copy(status = "No Bluetooth on this device"); return }
        if (!a.isEnabled) { ui = ui.copy(status = "Turn Bluetooth on"); return }
        try {
            val list = a.bondedDevices.map { DeviceInfo(it.name ?: "(unnamed)", it.address) }
            ui = ui.copy(bondedDevices = list,
                status = if (list.isEmpty()) "No paired devices — pair the VP11 in Android settings first" else ui.status)
            maybeAutoConnect(list)
        } catch (e: SecurityException) {
            ui = ui.copy(status = "Grant the Bluetooth permission to list devices")
        }
    }

    /** Quietly reconnect to the last-used device once permission + device are ready. */
    private fun maybeAutoConnect(list: List<DeviceInfo>) {
        // autoConnectTried is set only when the saved device is in the list, so later refreshes
        // keep trying until it appears, then never again this session.
        if (autoConnectTried || ui.connected || ui.connecting) return
        val last = prefs.getString("last_device", null) ?: return
        if (list.any { it.address == last }) {
            autoConnectTried = true
            Journal.i("auto-connecting to last device $last")
            connect(last)
        }
    }

    /**
     * Connects and initialises. Retries the whole handshake up to 3 times with
     * a short pause between attempts. On success the device is remembered and
     * polling starts.
     */
    fun connect(address: String) {
        // Looks the device up among bonded devices; an unknown address does nothing, with no
        // status change.
        val device = adapter?.bondedDevices?.firstOrNull { it.address == address } ?: return
        viewModelScope.launch {
            Journal.i("connect -> ${device.name} ($address)")
            ui = ui.copy(status = "Connecting to ${device.name}…", connecting = true)
            var lastErr: String? = null
            // Each attempt reconnects the socket and reruns the full initialisation, not just the
            // failed step.
            for (attempt in 1..3) {
                try {
                    conn.connect(device)
                    val version = KiaEv.initialise(conn)
                    Journal.i("connected (attempt $attempt), ELM=$version")
                    // Saved only after initialisation succeeds, so auto-connect never targets a
                    // device that failed the handshake.
                    prefs.edit().putString("last_device", address).apply()
                    // A new connection may be a different car, so the old baseline and odometer
                    // reference are discarded.
                    baseline = null; lastGoodOdo = null; lastRawOdo = null
                    ui = ui.copy(status = "Connected — $version", connecting = false,
                        connected = true, elmVersion = version, baselineSet = false)
                    startPolling()
                    return@launch
                } catch (e: Exception) {
                    lastErr = e.message ?: e.javaClass.simpleName
                    Journal.w("connect attempt $attempt failed: $lastErr")
                    // Closed before the retry so the next attempt opens a fresh socket.
                    conn.close()
                    delay(600)
                }
            }
            // lastErr holds the message from the third attempt only.
            Journal.e("connect failed after 3 attempts: $lastErr")
            ui = ui.copy(status = "Connect failed: $lastErr", connecting = false, connected = false)
        }
    }

    fun disconnect() {
        // Cancels polling before closing so the loop does not count the closed socket as read
        // errors.
        pollJob?.cancel(); conn.close()
        ui = ui.copy(status = "Disconnected", connected = false)
    }

    /** "Refresh all data": restarting the loop polls all three signals at once. */
    fun refreshAll() {
        Journal.i("refresh all")
        startPolling()
    }

    /** "Reset & re-pair": drops the connection and the remembered dongle, then lists devices again. */
    fun resetAndRepair() {
        Journal.i("reset & re-pair")
        disconnect()
        prefs.edit().remove("last_device").apply()
        autoConnectTried = false
        refreshDevices()
    }

    fun setTripDistance(miles: Double?) { ui = ui.copy(tripDistance = miles); recompute() }

    fun setUnit(unit: DistanceUnit) {
        prefs.edit().putString("unit", unit.name).apply()
        Journal.i("unit -> ${unit.label}")
        ui = ui.copy(unit = unit)
    }

    /** Start-of-session baseline: records current SoC and odometer as "now". */
    fun setBaseline() {
        val soc = ui.socPercent
        val miles = currentMiles()
        // SoC is checked first; both must be present before a baseline is recorded.
        if (soc == null) { ui = ui.copy(status = "Need a SoC reading before baseline"); return }
        if (miles == null) { ui = ui.copy(status = "Waiting for a valid odometer reading"); return }

        baseline = Reading(miles = miles, socPercent = soc)
        Journal.i("baseline set soc=$soc miles=${miles.round1()}")
        ui = ui.copy(baselineSet = true, status = "Baseline set at $soc% / ${miles.round1()} mi")
        recompute()
    }

    /**
     * Raw console: send any command over the shared connection (under the OBD
     * lock) and append the reply to the console, keeping the last 50 entries.
     * The poller keeps running meanwhile.
     */
    fun sendRaw(cmd: String) {
        val c = cmd.trim()
        if (c.isEmpty() || !ui.connected) return
        viewModelScope.launch {
            // Waits for any in-progress poll section to finish, so the reply never mixes with poll
            // traffic.
            val result = try { obdLock.withLock { conn.command(c) } } catch (e: Exception) { "ERROR ${e.message}" }
            val entry = "> $c\n${if (result.isBlank()) "(no reply)" else result}"
            // Keeps only the newest 50 entries; older ones are dropped.
            ui = ui.copy(console = (ui.console + entry).takeLast(50))
        }
    }

    /** Runs the diagnostics capture under the OBD lock, shows it in the console and uploads it. */
    fun captureAndUpload() {
        if (!ui.connected) return
        viewModelScope.launch {
            ui = ui.copy(status = "Capturing diagnostics…")
            // Holds the lock for the whole capture, so polling pauses until it completes.
            val report = obdLock.withLock { Diagnostics.run(conn) }
            // Capped at 60 entries here, 50 in sendRaw.
            ui = ui.copy(console = (ui.console + "── capture ──\n$report").takeLast(60))
            val result = CaptureUploader.upload(report, "eniro")
            Journal.i("capture upload: ${result.message}")
            ui = ui.copy(status = result.message)
        }
    }

    /**
     * Polls all three signals in ONE obdLock section (each read serialised), so
     * a raw console command can never interleave with a read. Three read errors
     * in a row close the connection and stop the loop.
     */
    private fun startPolling() {
        // Cancels any earlier loop so two pollers never run on one connection.
        pollJob?.cancel()
        pollJob = viewModelScope.launch {
            var errStreak = 0
            // The loop also stops when disconnect() sets connected to false, ending at the next
            // check after the 4s delay.
            while (ui.connected) {
                try {
                    // All three serialised in ONE lock section so a console
                    // command can never land between two polls.
                    val (speedR, socR, odoR) = obdLock.withLock {
                        Triple(KiaEv.readSpeedMph(conn), KiaEv.readSocPercent(conn), KiaEv.readOdometer(conn))
                    }

                    // Odometer: only accept plausible values (>1000) that move
                    // less than 50 from the last good reading or the one before. The raw
                    // reply is always journaled.
                    val rawOdo = odoR.value
                    if (rawOdo != null && rawOdo > 1000) {
                        val prev = lastGoodOdo
                        // A jump of 50 or more is dropped without moving the reference, unless the
                        // reading before agrees with it: then the reference was the misread, and
                        // so was a baseline taken from it.
                        if (prev == null || abs(rawOdo - prev) < 50) {
                            lastGoodOdo = rawOdo
                        } else if (lastRawOdo?.let { abs(rawOdo - it) < 50 } == true) {
                            lastGoodOdo = rawOdo; baseline = null
                        }
                        lastRawOdo = rawOdo
                    }
                    Journal.i("poll soc=${socR.value} odo=${odoR.value} good=$lastGoodOdo speed=${speedR.value}")
                    // raw SoC and odometer replies each poll, for diagnosis
                    Journal.i("raw soc=[${socR.raw.oneLine()}] odo=[${odoR.raw.oneLine()}]")

                    // A failed SoC read keeps the previous percentage, but a failed speed read
                    // clears speed to null.
                    ui = ui.copy(speedMph = speedR.value, socPercent = socR.value ?: ui.socPercent, odometer = lastGoodOdo)

                    // Auto-baseline from the first reading that has both SoC
                    // and a good odometer value.
                    val soc = ui.socPercent
                    // Only runs while no baseline exists; connect clears it, so each new
                    // connection takes a fresh baseline from its first good poll.
                    if (baseline == null && soc != null && lastGoodOdo != null) {
                        baseline = Reading(miles = lastGoodOdo!!, socPercent = soc)
                        ui = ui.copy(baselineSet = true)
                        Journal.i("auto-baseline soc=$soc miles=${lastGoodOdo!!.round1()}")
                    }
                    recompute()
                    errStreak = 0
                } catch (e: Exception) {
                    val msg = e.message ?: e.javaClass.simpleName
                    Journal.e("read error: $msg")
                    // Any successful poll resets the streak, so only three failures in a row end
                    // polling.
                    errStreak++
                    // Assume the connection is dead after 3 consecutive failures;
                    // stop polling and force reconnect.
                    if (errStreak >= 3) {
                        Journal.w("connection lost after $errStreak read errors; stopping")
                        // Closes the socket here because the loop ends; a new connect() is needed
                        // to restart.
                        conn.close()
                        ui = ui.copy(connected = false, status = "Connection lost — reconnect")
                        return@launch
                    }
                }
                delay(4000)
            }
        }
    }

    private fun currentMiles(): Double? = lastGoodOdo

    private fun recompute() {
        // Nothing is recalculated until a SoC value exists, so setTripDistance alone has no effect
        // before then.
        val soc = ui.socPercent ?: return
        val miles = currentMiles()
        // Without an odometer value there is no estimate, and the range falls back to the stored
        // rate.
        val est = if (miles != null) EvEstimator.compute(baseline, Reading(miles, soc), ui.tripDistance) else null

        // Measured mi/1% whenever a drive exists (auto-refining as you drive);
        // otherwise fall back to the remembered one from a previous session.
        val measured = est?.milesPerPercent
        // Zero or negative rates are never saved, but while a drive exists its measured value is
        // still used for the range below, even if not positive.
        if (measured != null && measured > 0) {
            storedMpp = measured
            prefs.edit().putFloat("mpp", measured.toFloat()).apply()
        }
        val mpp = measured ?: storedMpp
        // Example: soc 62 at 1.84 mi/% gives 114.08, shown as 114.1.
        val realRange = mpp?.let { (soc * it).round1() }
        val mppRounded = mpp?.round1()

        ui = ui.copy(estimate = est, realRange = realRange,
            milesPerPercent = mppRounded, efficiencyProvisional = measured == null && storedMpp != null)
        if (est != null) Journal.i("est driven=${est.milesDriven} socUsed=${est.socUsed} mi/%=${est.milesPerPercent} " +
                "realRange=$realRange arrivalSoc=${est.projectedArrivalSoc} level=${est.level}")
    }

    override fun onCleared() { pollJob?.cancel(); conn.close() }
    /**
     * Rounds to one decimal place, e.g. 12.345 becomes 12.3.
     */
    private fun Double.round1() = Math.round(this * 10) / 10.0
    private fun String.oneLine() = replace('\n', ' ').replace('\r', ' ').trim()
}
