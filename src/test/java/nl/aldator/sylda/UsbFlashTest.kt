/*
 * Flashes a USB-attached module from the settings screen and compares the module's flash byte for
 * byte with the bundled images for the chosen mode. It also checks the pairing that follows a
 * flash and the failure when the module never syncs.
 */
package nl.aldator.sylda

import nl.aldator.sylda.stubs.UsbModule
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class UsbFlashTest {

    @After
    fun unplug() {
        UsbModule.attached = null
        closeScreens()
    }

    private fun update(mode: String): UsbModule {
        PrefsHelper.setDeviceMode(app, mode)
        PrefsHelper.setTransportMode(app, "usb")
        val module = UsbModule(UUID_HEX, KEY_HEX).attach()
        val settings = settingsScreen()
        settings.updateButton().performClick()
        idleUntil { settings.isFinishing }
        assertEquals(100, shadowOf(settings).resultCode)
        // Each image sits at its own flash offset. For example, firmware.bin starts at 0x10000 and
        // is compared over exactly its size, with the file name as the assertion message.
        for ((address, file) in listOf(0x0 to "bootloader.bin", 0x8000 to "partitions.bin", 0xE000 to "boot_app0.bin", 0x10000 to "firmware.bin")) {
            val asset = app.assets.open("firmware/$mode/$file").readBytes()
            assertArrayEquals(file, asset, module.flash.copyOfRange(address, address + asset.size))
        }
        return module
    }

    @Test
    fun serverUpdateWritesTheFourFilesThenPairsTheRebootedModule() {
        update("server")
        // After the flash, the rebooted module is paired and its UUID is stored as the server
        // UUID.
        assertEquals(UUID_HEX, PrefsHelper.getServerUuid(app))
    }

    @Test
    fun clientUpdateWritesTheClientFiles() {
        PrefsHelper.setServerUuid(app, "ab".repeat(16))
        assertEquals("ab".repeat(16), update("client").serverUuid)
    }

    @Test
    fun moduleThatNeverSyncsFailsTheFlash() {
        PrefsHelper.setTransportMode(app, "usb")
        UsbModule(UUID_HEX, KEY_HEX).attach().answersSync = false
        val settings = settingsScreen()
        settings.updateButton().performClick()
        idleUntil { settings.currentAction == null }
        val message = ShadowToast.getTextOfLatestToast()
        // The failure toast names the SYNC step that never got an answer, and the progress dialog
        // is gone.
        assertTrue(message, message.startsWith(app.getString(R.string.flash_failed, "SYNC")))
        assertNull(settings.progressDialog)
    }
}
