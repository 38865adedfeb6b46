/*
 * Flashes firmware through EspFlasher, then puts the activity into waiting for the device to
 * reboot for key exchange, and arms a 15-second timer that runs cleanupAction. Cancellation and
 * any other failure also end in cleanupAction.
 */
package nl.aldator.sylda

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.util.Log
import android.widget.Toast
import java.util.concurrent.CancellationException

internal suspend fun SettingsActivity.flashInner(
    flasher: EspFlasher,
    manager: UsbManager,
    device: UsbDevice,
    progressCallback: EspFlasher.FlashCallback
) {
    try {
        flasher.flashDevice(manager, device, progressCallback)
        // The suspend call can outlast the activity, so once it is finishing or destroyed no
        // dialog or timer is set up.
        if (isFinishing || isDestroyed) return

        // Firmware written; wait for the device to reboot and reconnect for key exchange
        expectingReboot = true
        currentAction = SettingsActivity.UsbAction.EXCHANGE_KEY
        progressDialog?.dismiss()
        progressDialog = null
        showWaitingDialog(getString(R.string.title_firmware_flash), getString(R.string.msg_env_waiting_reboot))

        rebootTimeoutRunnable = Runnable {
            cleanupAction()
        }
        // postDelayed counts in milliseconds, so this fires after 15 seconds.
        rebootTimeoutHandler.postDelayed(rebootTimeoutRunnable!!, 15000)
    } catch (e: CancellationException) {
        // Caught ahead of the generic Exception branch and rethrown, so coroutine cancellation
        // keeps propagating instead of being reported as a flash failure.
        cleanupAction()
        throw e
    } catch (e: Exception) {
        Log.e("SettingsActivity", "Flash inner error", e)
        progressDialog?.dismiss()
        progressDialog = null
        Toast.makeText(this@flashInner, getString(R.string.flash_failed, e.message), Toast.LENGTH_LONG).show()
        cleanupAction()
    }
}
