/*
 * Shared helpers for the Robolectric tests: fixed key and UUID constants, hex parsing, preference
 * access, Bluetooth readiness and board switch-on. Screen launching records each controller so
 * closeScreens can tear it down after a test. Time moves only through idle, which advances the
 * main looper's clock, or idleUntil, which combines that with real sleeps while background threads
 * work.
 */
package nl.aldator.sylda

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.bluetooth.BluetoothAdapter
import android.os.Looper
import android.widget.Button
import java.time.Duration
import nl.aldator.sylda.stubs.RelayBoard
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

const val KEY_HEX = "00112233445566778899aabbccddeeff00112233445566778899aabbccddeeff"
const val UUID_HEX = "0123456789abcdef0123456789abcdef"

/**
 * Parses two hex digits per byte, so "0aff" gives 0x0A, 0xFF. On odd input the last single digit
 * becomes its own byte, and non-hex text throws NumberFormatException.
 */
fun hex(s: String): ByteArray = s.chunked(2).map { it.toInt(16).toByte() }.toByteArray()

val app get() = RuntimeEnvironment.getApplication()

fun prefs() = PrefsHelper.getPrefs(app)

/** Bluetooth on, its permissions granted, and optionally a paired board stored. */
fun bluetoothReady(storeKey: Boolean = true) {
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON)
    shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
    if (storeKey) prefs().edit().putString("hmac_key", KEY_HEX).putString("device_uuid", UUID_HEX).apply()
}

/**
 * A RelayBoard matching the stored UUID and key, switched on so scans can find it.
 */
fun board() = RelayBoard(hex(UUID_HEX), hex(KEY_HEX)).switchOn()

/** Every screen a test opened; closeScreens() destroys them, so no later test's theme change reaches them. */
private val screens = mutableListOf<ActivityController<*>>()

fun <T : Activity> open(type: Class<T>, intent: Intent? = null): ActivityController<T> =
    Robolectric.buildActivity(type, intent).setup().also { screens += it }

fun closeScreens() {
    // Closes the newest screen first; runCatching stops one screen that a test already destroyed
    // from blocking the rest.
    screens.reversed().forEach { runCatching { it.pause().stop().destroy() } }
    screens.clear()
}

fun launchMain() = open(MainActivity::class.java)

/** The main screen, launched and given a second to find and connect to a board. */
fun startMain(): MainActivity = launchMain().get().also { idle(1000) }

/** Runs the main looper's tasks over ms of its clock. */
fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** Runs the main looper while work on other threads goes on, until cond holds. */
fun idleUntil(timeoutMs: Long = 30000, cond: () -> Boolean) {
    // The timeout is wall time. Each round also advances the looper 50 ms and sleeps 5 ms so other
    // threads make progress.
    val end = System.currentTimeMillis() + timeoutMs
    while (!cond()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        idle(50)
        Thread.sleep(5)
    }
}

fun settingsScreen(): SettingsActivity = open(SettingsActivity::class.java).get()

fun SettingsActivity.pairButton(): Button = window.decorView.findViewWithTag("pair")

fun SettingsActivity.updateButton(): Button = findViewById(R.id.updateModuleButton)
