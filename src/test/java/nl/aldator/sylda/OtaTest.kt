/*
 * Runs the over-the-air update from the settings screen against a board that reports an outdated
 * version. It checks that the bundled server firmware reaches the board whole in indexed chunks,
 * that a refused chunk is resent, that a failed hash aborts without a reboot and that an
 * up-to-date board is left alone. The update runs on other threads, so waiting uses idleUntil with
 * a wall-clock timeout.
 */
package nl.aldator.sylda

import nl.aldator.sylda.stubs.RelayBoard
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class OtaTest {

    @After
    fun close() = closeScreens()

    /** Connects to the board, follows the main screen to the settings screen and updates over BLE. */
    private fun update(board: RelayBoard): String {
        val main = startMain()
        // The outdated version makes the main screen start settings by itself, and that intent is
        // opened here. A board on the app's version would leave no intent to open.
        val settings = open(SettingsActivity::class.java, shadowOf(main).nextStartedActivity).get()
        settings.updateButton().performClick()
        idleUntil(60_000) { settings.progressDialog == null }
        return ShadowToast.getTextOfLatestToast()
    }

    private fun outdatedBoard(): RelayBoard {
        bluetoothReady()
        return board().apply { version = "16" }
    }

    @Test
    fun imageOfSeveralChunksReachesTheBoardWhole() {
        val board = outdatedBoard()
        assertEquals(app.getString(R.string.ota_complete), update(board))
        assertArrayEquals(app.assets.open("firmware/server/firmware.bin").readBytes(), board.otaImage.toByteArray())
        assertEquals(listOf(0, 1, 2), board.otaChunkIndices)
        assertTrue(board.rebooted)
    }

    @Test
    fun nakedChunkIsSentAgainWithTheSameIndex() {
        // Its answers come in Android 12's callback form.
        val board = outdatedBoard().apply { nakChunkOnce = 1; legacyCallbacks = true }
        assertEquals(app.getString(R.string.ota_complete), update(board))
        // Chunk 1 is answered with a NAK once, so index 1 appears twice.
        assertEquals(listOf(0, 1, 1, 2), board.otaChunkIndices)
    }

    @Test
    fun boardAnsweringErrorToTheHashFails() {
        val board = outdatedBoard().apply { corruptChunk = 1 }
        val message = update(board)
        assertTrue(message, message.startsWith(app.getString(R.string.ota_failed, "")))
        assertTrue(!board.rebooted)
    }

    @Test
    fun boardOnTheAppsVersionIsUpToDate() {
        bluetoothReady()
        board()
        startMain()
        settingsScreen().updateButton().performClick()
        assertEquals(app.getString(R.string.ota_up_to_date), ShadowToast.getTextOfLatestToast())
    }
}
