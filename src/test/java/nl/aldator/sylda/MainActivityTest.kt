/*
 * Drives the main screen under Robolectric against a RelayBoard switched on before launch. It
 * checks the connection status, relay commands and their signed packet format, key and UUID
 * parsing, scan retries, permission handling, link loss and the path into the settings screen.
 * Each test arranges preferences and the board first, then launches through the shared helpers,
 * which record every screen so it can be closed after the test. The looper only moves through
 * explicit idle calls, so every millisecond figure here is looper time, not wall time.
 */
package nl.aldator.sylda

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.provider.Settings
import android.view.MotionEvent
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import nl.aldator.sylda.stubs.RelayBoard
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * Tears down every screen the helpers opened, newest first.
     */
    @After
    fun close() = closeScreens()

    private fun str(id: Int) = app.getString(id)
    private fun MainActivity.status() = findViewById<TextView>(R.id.statusText).text.toString()
    private fun MainActivity.relay1() = findViewById<Button>(R.id.relay1Button)
    private fun MainActivity.relay2() = findViewById<Button>(R.id.relay2Button)

    /**
     * Builds a touch at the view's origin with zero times and no meta state, then sends it through
     * dispatchTouchEvent so the button's touch handling runs as it would for a finger.
     */
    private fun Button.touch(action: Int) = dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0f, 0f, 0))

    @Test
    fun startFindsTheBoardChecksItsUuidAndConnects() {
        // startMain gives the app one second of looper time to scan, check the board's UUID and
        // connect. The version read from the board then sits on the shared BleRelayManager
        // instance, and both relay buttons are enabled with the hold label.
        bluetoothReady()
        val board = board()
        val main = startMain()
        assertEquals(str(R.string.status_connected), main.status())
        assertTrue(board.connected)
        assertEquals("17", BleRelayManager.instance!!.espVersion)
        assertTrue(main.relay1().isEnabled && main.relay2().isEnabled)
        assertEquals(str(R.string.button_hold), main.relay1().text.toString())
    }

    @Test
    fun holdingARelayButtonKeepsItsRelayOnUntilReleased() {
        bluetoothReady()
        val board = board()
        val main = startMain()
        main.relay1().touch(MotionEvent.ACTION_DOWN)
        assertTrue(board.relay1)
        main.relay1().touch(MotionEvent.ACTION_UP)
        assertFalse(board.relay1)
        main.relay2().touch(MotionEvent.ACTION_DOWN)
        assertTrue(board.relay2)
        main.relay2().touch(MotionEvent.ACTION_CANCEL)
        assertFalse(board.relay2)
        // Down switches a relay on and up or cancel switches it off, one command per edge. Four
        // commands go out here; the last carried counter 4 while the stored seq_counter reads 5,
        // so the stored value is the next counter to use.
        assertEquals(4, board.lastSeq)
        assertEquals(5, prefs().getInt("seq_counter", 0))
    }

    @Test
    fun relayPacketIsCommandCounterAndHmacOverBoth() {
        bluetoothReady()
        // Seeding the counter at 258 makes the next packet carry it as 0x00000102.
        prefs().edit().putInt("seq_counter", 258).apply()
        val board = board()
        val main = startMain()
        main.relay1().touch(MotionEvent.ACTION_DOWN)
        // Expected packet: the command byte 0x01 sent for relay 1's press, then 258 as four
        // big-endian bytes, then the 32-byte HMAC-SHA256 of those five bytes under the stored key,
        // 37 bytes in all.
        val signed = byteArrayOf(0x01, 0x00, 0x00, 0x01, 0x02)
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(hex(KEY_HEX), "HmacSHA256")) }.doFinal(signed)
        assertArrayEquals(signed + mac, board.lastPacket)
    }

    @Test
    fun keyAndUuidHexDropSeparatorsAndRejectOddOrEmptyInput() {
        bluetoothReady(storeKey = false)
        val board = board()
        // Stores the key as uppercase pairs joined by colons and the UUID as dash-joined groups of
        // four. Because the relay press still works, both must be parsed after dropping separators
        // and ignoring case.
        prefs().edit().putString("hmac_key", KEY_HEX.chunked(2).joinToString(":").uppercase())
            .putString("device_uuid", UUID_HEX.chunked(4).joinToString("-")).apply()
        val main = startMain()
        main.relay1().touch(MotionEvent.ACTION_DOWN)
        assertTrue(board.relay1)

        // Each bad key is odd-length (63 digits), empty or non-hex. Disconnecting makes the app
        // reconnect and read the key again, and after three seconds the status must show no key.
        // The key is the assertion message, so a failure names the input.
        for (key in listOf(KEY_HEX.drop(1), "", "zz")) {
            prefs().edit().putString("hmac_key", key).apply()
            BleRelayManager.instance!!.disconnect()
            idle(3000)
            assertEquals(key, str(R.string.status_no_key), main.status())
        }
    }

    @Test
    fun noStoredKeyIsShown() {
        // The board is on, but with no stored key the status stays at no key.
        bluetoothReady(storeKey = false)
        board()
        val main = startMain()
        assertEquals(str(R.string.status_no_key), main.status())
    }

    @Test
    fun wrongDeviceIsShownAndSkippedWhileTheScanGoesOn() {
        bluetoothReady()
        // A second board is switched on first, with an all-0xff UUID and its own address; it must
        // be refused while the right board is found.
        val wrong = RelayBoard(hex("ff".repeat(16)), hex(KEY_HEX), address = "AA:BB:CC:DD:EE:02").switchOn()
        val right = board()
        val main = launchMain().get()
        val looper = shadowOf(Looper.getMainLooper())
        var seen = false
        // Runs one looper task at a time and stops stepping once the wrong-device status appears,
        // because idling a whole span could pass that brief status before it is read. The 2000
        // steps bound the search.
        repeat(2000) {
            if (!seen) looper.runOneTask()
            seen = seen || main.status() == str(R.string.status_wrong_device)
        }
        assertTrue(seen)
        // Five more seconds let the scan go on to the right board; the wrong one must stay
        // unconnected.
        idle(5000)
        assertTrue(right.connected)
        assertFalse(wrong.connected)
        assertEquals(str(R.string.status_connected), main.status())
    }

    @Test
    fun boardReachedThroughAnOlderAndroidsCallbacksConnects() {
        bluetoothReady()
        // The board answers through the older callback form, and connecting must still succeed.
        board().legacyCallbacks = true
        val main = startMain()
        assertEquals(str(R.string.status_connected), main.status())
    }

    @Test
    fun missingRelayCharacteristicIsServiceNotFound() {
        bluetoothReady()
        // With no relay characteristic offered, service discovery ends in the service-not-found
        // status instead of connected.
        board().hasRelayCharacteristic = false
        val main = startMain()
        assertEquals(str(R.string.status_service_not_found), main.status())
    }

    @Test
    fun bluetoothOffIsShown() {
        bluetoothReady()
        // Permissions and key stay in place; only the adapter is turned off before launch, so the
        // status names disabled Bluetooth.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_OFF)
        val main = startMain()
        assertEquals(str(R.string.status_bluetooth_disabled), main.status())
    }

    @Test
    fun deniedPermissionsAreAskedShownAndTheStatusOpensAppSettings() {
        // Only the adapter is turned on and no permissions are granted, so launch requests them,
        // and the request must include BLUETOOTH_SCAN.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON)
        val screen = launchMain()
        val main = screen.get()
        val request = shadowOf(main).lastRequestedPermission
        assertTrue(request.requestedPermissions.contains(Manifest.permission.BLUETOOTH_SCAN))
        // Denies every requested permission in one result, as the system dialog would.
        main.onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED },
        )
        // The permission dialog closing resumes the screen; it doesn't ask again.
        screen.pause().resume()
        assertSame(request, shadowOf(main).lastRequestedPermission)
        assertEquals(str(R.string.status_permissions_denied), main.status())
        assertFalse(main.relay1().isEnabled)
        // Clicking the status opens this package's app details page in system settings.
        main.findViewById<TextView>(R.id.statusText).performClick()
        val opened = shadowOf(main).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened.action)
        assertEquals("package:nl.aldator.sylda", opened.data.toString())
        // Back from the system's page, it asks once more.
        screen.pause().stop().restart().resume()
        assertNotSame(request, shadowOf(main).lastRequestedPermission)
    }

    @Test
    fun threeScanRetriesWithoutABoardTurnRelay1IntoRetry() {
        bluetoothReady()
        val main = launchMain().get()
        // With no board on, 100 s of looper time is still within the scan retries, while 130 s is
        // past the third. Relay 1 then turns into a retry button and relay 2 is disabled.
        idle(100_000)
        assertEquals(str(R.string.button_hold), main.relay1().text.toString())
        idle(30_000)
        assertEquals(str(R.string.button_retry_scan), main.relay1().text.toString())
        assertFalse(main.relay2().isEnabled)

        // A board switched on now is found only because the retry click starts a new scan, which
        // succeeds within one second.
        val board = board()
        main.relay1().performClick()
        idle(1000)
        assertTrue(board.connected)
        assertEquals(str(R.string.status_connected), main.status())
        assertEquals(str(R.string.button_hold), main.relay1().text.toString())
    }

    @Test
    fun lostLinkFallsBackAndRescans() {
        bluetoothReady()
        val board = board()
        val main = startMain()
        // Dropping the link puts the screen back to connecting with the relays disabled within 100
        // ms, and a rescan reconnects within three seconds.
        board.dropLink()
        idle(100)
        assertEquals(str(R.string.status_connecting), main.status())
        assertFalse(main.relay1().isEnabled)
        idle(3000)
        assertTrue(board.connected)
        assertEquals(str(R.string.status_connected), main.status())
    }

    @Test
    fun otherFirmwareVersionPromptsAndOpensSettings() {
        bluetoothReady()
        // A board version of 16 raises the update toast and starts SettingsActivity without a
        // click.
        board().version = "16"
        val main = startMain()
        assertEquals(str(R.string.ota_update_available), ShadowToast.getTextOfLatestToast())
        assertEquals(SettingsActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun settingsResult100DropsTheLinkAndReconnectsWithTheNewKey() {
        bluetoothReady()
        val board = board()
        val controller = launchMain()
        val main = controller.get()
        // Gives the app one second to connect before settings is opened for a result, so the later
        // step really tests a reconnect.
        idle(1000)
        main.findViewById<ImageButton>(R.id.settingsButton).performClick()
        val settings = shadowOf(main).nextStartedActivityForResult
        assertEquals(SettingsActivity::class.java.name, settings.intent.component!!.className)
        controller.pause().stop()

        // What a pairing in the settings screen stores, and the module it paired.
        val newKey = "ab".repeat(32)
        prefs().edit().putString("hmac_key", newKey).apply()
        board.key = hex(newKey)
        // Result code 100 makes the main screen drop the link. After resuming it must connect with
        // the key read anew, which the relay press under the new key proves.
        shadowOf(main).receiveResult(settings.intent, 100, null)
        controller.restart().start().resume()
        idle(3000)
        assertEquals(str(R.string.status_connected), main.status())
        main.relay1().touch(MotionEvent.ACTION_DOWN)
        assertTrue(board.relay1)
    }
}
