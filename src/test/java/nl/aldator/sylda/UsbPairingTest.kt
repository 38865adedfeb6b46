/*
 * Pairs a USB-attached module from the settings screen. A module without a key receives a new one;
 * a module with a key raises a conflict dialog that either keeps that key or writes the app's key
 * and UUID. Client mode needs a stored server UUID, and a refused key command makes pairing fail.
 * Every successful pairing finishes the screen with result code 100, which the main screen takes
 * as its cue to reconnect.
 */
package nl.aldator.sylda

import android.content.DialogInterface
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import nl.aldator.sylda.stubs.RelayBoard
import nl.aldator.sylda.stubs.UsbModule
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class UsbPairingTest {

    private val moduleUuid = "fedcba9876543210fedcba9876543210"
    private val moduleKey = "cd".repeat(32)

    @After
    fun unplug() {
        UsbModule.attached = null
        closeScreens()
    }

    private fun pairedAndFinished(settings: SettingsActivity) {
        idleUntil { settings.isFinishing }
        assertEquals(100, shadowOf(settings).resultCode)
    }

    /** Answers the conflict dialog that follows the key read. */
    private fun SettingsActivity.answerConflict(which: Int) {
        // The conflict dialog appears only after the key read's progress dialog is gone, so the
        // latest dialog is then the conflict one.
        idleUntil { progressDialog == null }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which).performClick()
    }

    @Test
    fun newModuleGetsAKeyAndTheMainScreenConnectsWithIt() {
        bluetoothReady(storeKey = false)
        val controller = launchMain()
        val main = controller.get()
        main.findViewById<ImageButton>(R.id.settingsButton).performClick()
        val request = shadowOf(main).nextStartedActivityForResult
        controller.pause().stop()
        val module = UsbModule(moduleUuid, null).attach()
        val settings = open(SettingsActivity::class.java, request.intent).get()
        settings.pairButton().performClick()
        pairedAndFinished(settings)

        // The module was attached with no key, so the app generated one of 64 hex digits (32
        // bytes), stored it and wrote it to the module. The module's UUID becomes both the device
        // and the server UUID.
        val key = module.key!!
        assertEquals(64, key.length)
        assertEquals(key, prefs().getString("hmac_key", null))
        assertEquals(moduleUuid, prefs().getString("device_uuid", null))
        assertEquals(moduleUuid, PrefsHelper.getServerUuid(app))

        val board = RelayBoard(hex(moduleUuid), hex(key)).switchOn()
        // Handing the result code back and resuming makes the main screen scan again and connect
        // with the new key.
        shadowOf(main).receiveResult(request.intent, shadowOf(settings).resultCode, null)
        controller.restart().start().resume()
        idle(2000)
        assertTrue(board.connected)
        assertEquals(app.getString(R.string.status_connected), main.findViewById<TextView>(R.id.statusText).text)
    }

    private fun pairThroughConflict(answer: Int): UsbModule {
        bluetoothReady()
        val module = UsbModule(moduleUuid, moduleKey).attach()
        val settings = settingsScreen()
        settings.pairButton().performClick()
        settings.answerConflict(answer)
        pairedAndFinished(settings)
        return module
    }

    @Test
    fun conflictKeepsTheModulesKeyOrOverwritesItWithTheApps() {
        // Positive keeps the module's own key and stores it in the app.
        assertEquals(moduleKey, pairThroughConflict(DialogInterface.BUTTON_POSITIVE).key)
        assertEquals(moduleKey, prefs().getString("hmac_key", null))

        // The second run calls bluetoothReady again, which restores KEY_HEX and UUID_HEX in
        // preferences; negative then writes those to the newly attached module.
        val overwritten = pairThroughConflict(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(KEY_HEX, overwritten.key)
        assertEquals(UUID_HEX, overwritten.uuid)
        assertEquals(KEY_HEX, prefs().getString("hmac_key", null))
    }

    @Test
    fun clientModeGivesTheServerUuidAndNeedsOne() {
        PrefsHelper.setDeviceMode(app, "client")
        val module = UsbModule(moduleUuid, KEY_HEX).attach()
        val settings = settingsScreen()
        settings.pairButton().performClick()
        // With no server UUID stored, pairing in client mode stops with an error toast and leaves
        // no action running.
        idleUntil { settings.currentAction == null }
        assertEquals(app.getString(R.string.err_no_server_uuid), ShadowToast.getTextOfLatestToast())

        PrefsHelper.setServerUuid(app, UUID_HEX)
        settings.pairButton().performClick()
        pairedAndFinished(settings)
        // The module receives the server UUID, and its own UUID is stored as the client UUID.
        assertEquals(UUID_HEX, module.serverUuid)
        assertEquals(moduleUuid, PrefsHelper.getClientUuid(app))
    }

    @Test
    fun moduleThatRefusesTheKeyFailsWithItsMessage() {
        val module = UsbModule(moduleUuid, null).attach()
        // The module refuses the KEY command, so pairing fails with the not-acknowledged message
        // and nothing is stored.
        module.refused += "KEY"
        val settings = settingsScreen()
        settings.pairButton().performClick()
        idleUntil { settings.currentAction == null }
        assertEquals(app.getString(R.string.err_key_not_ack), ShadowToast.getTextOfLatestToast())
        assertNull(prefs().getString("hmac_key", null))
        assertNull(settings.progressDialog)
    }
}
