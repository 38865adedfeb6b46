/*
 * Checks that the settings screen stores its choices, shows them when reopened and hands them to
 * the main screen. It also checks that a refused USB permission leaves no action or dialog behind.
 * The attached USB module is held in a static on UsbModule, so it is cleared after each test along
 * with the screens.
 */
package nl.aldator.sylda

import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.appcompat.app.AppCompatDelegate
import nl.aldator.sylda.stubs.UsbModule
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {

    @After
    fun unplug() {
        UsbModule.attached = null
        closeScreens()
    }

    @Test
    fun choicesAreStoredShownAgainAndReachTheMainScreen() {
        bluetoothReady()
        val main = launchMain()
        val first = main.get()
        val intent = shadowOf(first).run {
            // Reaches settings by clicking the container and reading the started intent; the main
            // screen is then stopped as if covered.
            first.findViewById<android.view.View>(R.id.settingsContainer).performClick()
            nextStartedActivity
        }
        main.pause().stop()
        val settings = open(SettingsActivity::class.java, intent)
        with(settings.get()) {
            findViewById<RadioButton>(R.id.radioClient).performClick()
            findViewById<RadioButton>(R.id.radioUsb).performClick()
            findViewById<EditText>(R.id.labelRelay1).setText("Pomp")
            // A blank label for relay 2 should fall back to the default hold text on the main
            // screen.
            findViewById<EditText>(R.id.labelRelay2).setText("  ")
            findViewById<RadioButton>(R.id.themeDark).performClick()
        }
        // Idling lets the stored choices and the night mode change take effect before they are
        // read.
        idle(100)
        assertEquals("client", PrefsHelper.getDeviceMode(app))
        assertEquals("usb", PrefsHelper.getTransportMode(app))
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())

        // Destroying settings and opening a fresh one shows the choices come from storage, not
        // from the old views.
        settings.pause().stop().destroy()
        with(settingsScreen()) {
            assertEquals(R.id.radioClient, findViewById<RadioGroup>(R.id.radioDeviceMode).checkedRadioButtonId)
            assertEquals(R.id.radioUsb, findViewById<RadioGroup>(R.id.radioTransport).checkedRadioButtonId)
            assertEquals(R.id.themeDark, findViewById<RadioGroup>(R.id.themeGroup).checkedRadioButtonId)
            assertEquals("Pomp", findViewById<EditText>(R.id.labelRelay1).text.toString())
        }

        // Restarting the main screen yields a new activity instance, recreated after the night
        // mode change, that carries the relay 1 label.
        main.restart().start().resume()
        idle(100)
        assertNotSame(first, main.get())
        assertEquals("Pomp", main.get().findViewById<Button>(R.id.relay1Button).text.toString())
        assertEquals(app.getString(R.string.button_hold), main.get().findViewById<Button>(R.id.relay2Button).text.toString())
    }

    @Test
    fun refusedUsbPermissionIsShownAndLeavesNoActionRunning() {
        val module = UsbModule(UUID_HEX, KEY_HEX).attach(permission = false)
        val settings = settingsScreen()
        settings.pairButton().performClick()
        // Denying the USB permission dialog must end with the access-denied toast and leave no
        // running action, no progress dialog and no visible dialog.
        module.answerPermissionDialog(granted = false)
        idle(100)
        assertEquals(app.getString(R.string.usb_access_denied), ShadowToast.getTextOfLatestToast())
        assertNull(settings.currentAction)
        assertNull(settings.progressDialog)
        assertEquals(false, ShadowDialog.getLatestDialog()?.isShowing ?: false)
    }
}
