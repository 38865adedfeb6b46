package nl.aldator.sylda

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.os.Looper
import java.time.Duration
import nl.aldator.sylda.stubs.RelayBoard
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

const val KEY_HEX = "00112233445566778899aabbccddeeff00112233445566778899aabbccddeeff"
const val UUID_HEX = "0123456789abcdef0123456789abcdef"

fun hex(s: String): ByteArray = s.chunked(2).map { it.toInt(16).toByte() }.toByteArray()

val app get() = RuntimeEnvironment.getApplication()

fun prefs() = PrefsHelper.getPrefs(app)

/** Bluetooth on, its permissions granted, and optionally a paired board stored. */
fun bluetoothReady(storeKey: Boolean = true) {
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON)
    shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
    if (storeKey) prefs().edit().putString("hmac_key", KEY_HEX).putString("device_uuid", UUID_HEX).apply()
}

fun board() = RelayBoard(hex(UUID_HEX), hex(KEY_HEX)).switchOn()

fun launchMain(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()

/** Runs the main looper's tasks over ms of its clock. */
fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** Runs the main looper while work on other threads goes on, until cond holds. */
fun idleUntil(timeoutMs: Long = 30000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!cond()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        idle(50)
        Thread.sleep(5)
    }
}
