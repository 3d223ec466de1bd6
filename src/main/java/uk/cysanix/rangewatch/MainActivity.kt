/*
 * Builds the app's single Compose screen and the activity that hosts it. MainActivity obtains a
 * MainViewModel, sets RangeScreen as content, and on Android 12+ asks for BLUETOOTH_CONNECT before
 * listing bonded devices. RangeScreen reads vm.ui and shows either the connect list or the live
 * dashboard, depending on ui.connected, with diagnostics always below. Distances come from the
 * view model in miles and are converted to the chosen DistanceUnit only when formatted. Typed
 * input goes the other way through unit.toMiles, and every button calls back into the view model.
 */
package uk.cysanix.rangewatch

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.ViewModelProvider
import uk.cysanix.rangewatch.trip.DistanceUnit
import uk.cysanix.rangewatch.trip.Level

// Hero colours by [Level]: green, amber, red.
private val GREEN = Color(0xFF22C55E)
private val AMBER = Color(0xFFF59E0B)
private val RED = Color(0xFFEF4444)

/** Hosts [RangeScreen]; asks for the Bluetooth permission, then lists the paired devices. */
class MainActivity : ComponentActivity() {
    // Lateinit because it is assigned in onCreate. The permission callback below dereferences it,
    // which works only because onCreate sets it before the launcher can fire.
    private lateinit var vm: MainViewModel
    // Registered as a field initializer so registration happens before the activity is started, as
    // the result API requires. The callback refreshes devices whether the permission was granted
    // or denied.
    private val askBluetooth = registerForActivityResult(ActivityResultContracts.RequestPermission()) { vm.refreshDevices() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // ViewModelProvider hands back the same instance across configuration changes, so
        // connection state and the trip survive rotation.
        vm = ViewModelProvider(this)[MainViewModel::class.java]
        // Content is set before the permission check, so the screen renders immediately, with
        // whatever device list the view model holds, while the permission dialog is pending.
        setContent { MaterialTheme { RangeScreen(vm) } }
        // BLUETOOTH_CONNECT is a runtime permission from Android 12 on; older ones grant it at install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED
        ) askBluetooth.launch(Manifest.permission.BLUETOOTH_CONNECT)
        else vm.refreshDevices()
    }
}

@Composable
fun RangeScreen(vm: MainViewModel) {
    val ui = vm.ui
    val ctx = LocalContext.current
    // Null when the composition's context is not an Activity, in which case the safe calls below
    // skip the keep-awake flag entirely.
    val activity = ctx as? Activity

    // Keep the screen awake while connected; cleared again on disconnect.
    LaunchedEffect(ui.connected) {
        activity?.window?.apply {
            if (ui.connected) addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            else clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    // verticalScroll comes before padding so the padding scrolls with the content instead of
    // framing a fixed viewport.
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            Text("RangeWatch", fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Text("v${BuildConfig.VERSION_NAME}", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
        }
        Text(ui.status, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)

        // Unit selector. Distances are kept in miles and converted only for display.
        UnitSelector(unit = ui.unit, onSelect = vm::setUnit)

        if (ui.connected) {
            Dashboard(vm)
        } else {
            ConnectSection(vm)
        }

        DiagnosticsSection(vm)
    }
}

/**
 * The glance UI once the car is connected: one hero answer, four small tiles, and the
 * destination input. No logs, no chips, no console.
 */
@Composable
private fun Dashboard(vm: MainViewModel) {
    val ui = vm.ui
    val est = ui.estimate
    val unit = ui.unit

    Hero(ui)

    Row(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Shows a dash until the car has reported a state of charge.
        Tile("Battery", ui.socPercent?.let { "$it%" } ?: "—", Modifier.weight(1f))
        Tile(
            "Range",
            fmtDist(ui.realRange, unit, whole = true),
            Modifier.weight(1f),
        )
    }
    Row(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Tile(
            "Efficiency",
            ui.milesPerPercent?.let { "${round1(unit.fromMiles(it))} ${unit.label}/%" } ?: "—",
            Modifier.weight(1f),
            // Marks whether the efficiency comes from the last drive or this one.
            note = when {
                // Checked first, so a provisional value is labelled from the last drive even
                // though milesPerPercent is non-null.
                ui.efficiencyProvisional -> "from last drive"
                ui.milesPerPercent != null -> "live"
                else -> ""
            },
        )
        // Falls back to 0.0 rather than a dash, so the tile reads zero before any estimate exists.
        Tile("Driven", fmtDist(est?.milesDriven ?: 0.0, unit), Modifier.weight(1f))
    }

    // Free-typed trip distance in the chosen unit; re-seeded from the stored trip when the unit changes.
    var tripText by remember(unit) {
        mutableStateOf(ui.tripDistance?.let { round1(unit.fromMiles(it)).toString() } ?: "")
    }
    Card {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(
                value = tripText,
                onValueChange = {
                    tripText = it
                    it.toDoubleOrNull()?.let { d -> vm.setTripDistance(unit.toMiles(d)) }
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Trip distance (${unit.label})") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true,
            )
            if (est?.milesToGo != null) {
                Text(
                    "${fmtDist(est.milesToGo, unit)} to go",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp,
                )
            }
            OutlinedButton(
                onClick = { vm.setBaseline() },
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(
                    when {
                        // Wording depends on state: a baseline already set wins over a typed
                        // target, and with neither the button offers to start tracking.
                        ui.baselineSet -> "Update trip from here"
                        ui.tripDistance != null -> "Target ${fmtDist(ui.tripDistance, ui.unit)} · tap to update"
                        else -> "Track this trip"
                    }
                )
            }
        }
    }
}

/**
 * The headline answer: arrival margin or range, as a large colour-coded value with a
 * label above and a sub-line below.
 */
@Composable
private fun Hero(ui: UiState) {
    // Destructured in HeroContent's declared order: label, value, sub-line and level.
    val (label, value, sub, level) = heroContent(ui)
    val color = when (level) {
        Level.GREEN -> GREEN
        Level.AMBER -> AMBER
        Level.RED -> RED
        else -> MaterialTheme.colorScheme.onSurface
    }
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
            Text(value, color = color, fontSize = 52.sp, fontWeight = FontWeight.Bold)
            Text(sub, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
        }
    }
}

/**
 * Picks the headline by priority: arrival projection, then estimated range, then raw battery
 * percent, then a waiting placeholder.
 */
private fun heroContent(ui: UiState): HeroContent {
    val est = ui.estimate
    val unit = ui.unit
    return when {
        est?.projectedArrivalMiles != null -> {
            // Arrival projection available.
            val p = est.projectedArrivalMiles
            // Zero counts as arriving. A negative projection such as -12.3 miles is shown as its
            // positive magnitude under "Short by" and is forced RED regardless of est.level.
            if (p >= 0) HeroContent("Arriving with", fmtDist(p, unit), "≈ ${est.projectedArrivalSoc}% in reserve", est.level)
            else HeroContent("Short by", fmtDist(-p, unit), "plan a charge at the current rate", Level.RED)
        }
        ui.realRange != null -> HeroContent(
            "Estimated range",
            fmtDist(ui.realRange, unit, whole = true),
            if (ui.efficiencyProvisional) "using last drive's efficiency" else "from this drive's efficiency",
            Level.NEUTRAL,
        )
        // Battery is known but there is no range yet, so the percent itself becomes the hero
        // value.
        ui.socPercent != null -> HeroContent("Battery", "${ui.socPercent}%", "drive a little to measure range", Level.NEUTRAL)
        else -> HeroContent("Reading…", "—", "waiting for the car", Level.NEUTRAL)
    }
}

/** Small label/value tile for the headline readouts; [note] shows under the value. */
@Composable
private fun Tile(label: String, value: String, modifier: Modifier = Modifier, note: String = "") {
    Card(modifier = modifier) {
        Column(modifier = Modifier.padding(14.dp)) {
            Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
            Text(value, fontSize = 24.sp, fontWeight = FontWeight.SemiBold)
            // An empty note is not rendered at all, so tiles without one stay shorter.
            if (note.isNotEmpty()) {
                Text(note, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 10.sp)
            }
        }
    }
}

@Composable
private fun ConnectSection(vm: MainViewModel) {
    val ui = vm.ui
    Card {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Connect the dongle", fontWeight = FontWeight.SemiBold)
            // With no bonded devices, pairing instructions are shown in place of the list.
            if (ui.bondedDevices.isEmpty()) {
                Text("Pair the VP11 in Android Bluetooth settings (PIN 1234), then Refresh.", fontSize = 13.sp)
            }
            ui.bondedDevices.forEach { d ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(d.name)
                        Text(d.address, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
                    }
                    // Every Connect button is disabled while any connection attempt is in
                    // progress, so a second attempt cannot start.
                    Button(onClick = { vm.connect(d.address) }, enabled = !ui.connecting) { Text("Connect") }
                }
            }
            OutlinedButton(onClick = { vm.refreshDevices() }) { Text("Refresh") }
        }
    }
}

/**
 * Troubleshooting section (log status, re-pair, raw console), collapsed by default.
 */
@Composable
private fun DiagnosticsSection(vm: MainViewModel) {
    val ui = vm.ui
    // rememberSaveable keeps the expanded or collapsed choice across rotation and process
    // recreation.
    var open by rememberSaveable { mutableStateOf(false) }
    Card {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("Diagnostics", fontWeight = FontWeight.SemiBold)
                TextButton(onClick = { open = !open }) { Text(if (open) "Hide" else "Show") }
            }
            Text(
                "Logs → Loki · buffered: ${ui.logCount}" +
                    if (ui.shipStatus.isNotEmpty()) " · ${ui.shipStatus}" else "",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 11.sp,
            )
            if (open) {
                OutlinedButton(onClick = { vm.resetAndRepair() }) { Text("Reset & re-pair") }
                // Commands that talk to the dongle appear only while connected. Reset & re-pair
                // stays available either way.
                if (ui.connected) {
                    Button(onClick = { vm.refreshAll() }, modifier = Modifier.fillMaxWidth()) {
                        Text("Refresh all data")
                    }
                    OutlinedButton(onClick = { vm.captureAndUpload() }) { Text("Probe body CAN IDs") }
                    RawConsole(vm)
                }
            }
        }
    }
}

/** Manual ELM327 command input and the last console lines. */
@Composable
private fun RawConsole(vm: MainViewModel) {
    // Plain remember, so a half-typed command is lost on rotation, unlike the diagnostics toggle.
    var cmd by remember { mutableStateOf("") }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Raw ELM327 console", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(value = cmd, onValueChange = { cmd = it }, modifier = Modifier.weight(1f), label = { Text("ATCRA 7b9") }, singleLine = true)
            // The field is cleared right after the command is handed to the view model.
            Button(onClick = { vm.sendRaw(cmd); cmd = "" }, enabled = vm.ui.connected) { Text("Send") }
        }
        // Only the newest ten console lines are rendered, however long the list grows.
        vm.ui.console.takeLast(10).forEach { Text(it, fontSize = 12.sp, fontFamily = FontFamily.Monospace) }
    }
}

@Composable
private fun UnitSelector(unit: DistanceUnit, onSelect: (DistanceUnit) -> Unit) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text("Units:", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
        // Chips appear in the enum's declaration order, with exactly one selected.
        DistanceUnit.entries.forEach { u ->
            FilterChip(
                selected = unit == u,
                onClick = { onSelect(u) },
                label = { Text(u.label) },
            )
        }
    }
}

/** Format a distance (stored internally in miles) in the user's chosen [unit]. */
private fun fmtDist(miles: Double?, unit: DistanceUnit, whole: Boolean = false): String {
    // A missing distance renders as a dash, with no unit label.
    if (miles == null) return "—"
    val v = unit.fromMiles(miles)
    // whole truncates with toInt instead of rounding, so 99.9 shows as "99". Otherwise round1
    // keeps one decimal.
    val n = if (whole) v.toInt().toString() else round1(v).toString()
    return "$n ${unit.label}"
}

/**
 * Scales by ten, rounds to the nearest long and scales back: 12.34 becomes 123.4, then 123, then
 * 12.3. Math.round sends halves upward, so -2.25 becomes -2.2.
 */
private fun round1(n: Double) = Math.round(n * 10) / 10.0
