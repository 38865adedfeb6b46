/*
 * Writes four firmware images, chosen by the stored device mode, to an ESP chip over a USB serial
 * connection. flashDevice moves the work to the IO dispatcher and logs, then rethrows, any failure
 * or cancellation. doFlash opens the USB device and reads every image before talking to the chip.
 * It then syncs, detects the chip, loads the stub and writes each image at its offset. Progress
 * reaches FlashCallback as a percentage with a localized message, hitting 95 before the reset and
 * 100 after it, and the USB connection is closed whether flashing succeeds or fails.
 */
package nl.aldator.sylda

import android.content.Context
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.allebex.esp32.chip.FlashRegion
import org.allebex.esp32.core.EspFlasherApi
import org.allebex.esp32.io.ProgressCallback
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext

/**
 * Flashes ESP32 firmware via USB-Serial with auto-detected chip target.
 * Uses native-esp-flasher for the ESP ROM bootloader protocol.
 *
 * Firmware (bootloader, partitions, boot_app0, firmware) is read from assets/ at
 * runtime and flashed at the standard ESP32 memory offsets.
 */
class EspFlasher(private val context: Context) {

    companion object {
        private const val TAG = "EspFlasher"
        private const val KB = 1024
        /**
         * Ceiling for per-step progress, so the reset step's value is never undercut by a step's
         * end value.
         */
        private const val FLASH_RESET_PCT = 95
        private const val FLASH_DONE_PCT = 100
        private const val USB_SETTLE_MS = 500L
    }

    interface FlashCallback {
        fun onProgress(percent: Int, message: String)
    }

    /** A firmware binary to flash at a specific address with associated progress metadata. */
    private class FlashStep(
        val nameResId: Int,
        val address: Int,
        val data: ByteArray,
        val baseProgress: Int,
        val range: Int,
        val compress: Boolean
    )

    /** Resolve an asset path based on the current device mode (server/client). */
    private fun assetPath(baseName: String): String {
        /**
         * Any mode other than exactly "client", including null, selects the server firmware
         * folder.
         */
        val mode = PrefsHelper.getDeviceMode(context)
        return "firmware/${if (mode == "client") "client/" else "server/"}$baseName"
    }

    /**
     * Flash the device via USB-Serial on the IO dispatcher. Suspendable — cancelling
     * the coroutine stops the flash at the next cancellation check.
     */
    suspend fun flashDevice(usbManager: UsbManager, device: UsbDevice, callback: FlashCallback) {
        // Exceptions are rethrown after logging, so the caller must handle failures; rethrowing
        // cancellation keeps structured cancellation intact.
        try {
            withContext(Dispatchers.IO) {
                doFlash(usbManager, device, callback)
            }
        } catch (e: CancellationException) {
            Log.i(TAG, "Flash cancelled")
            throw e
        } catch (e: Exception) {
            Log.e(TAG, "Flash failed", e)
            throw e
        }
    }

    private suspend fun doFlash(usbManager: UsbManager, device: UsbDevice, callback: FlashCallback) {
        // Waits before opening the device, then checks for cancellation so a cancel during the
        // wait stops before USB access.
        delay(USB_SETTLE_MS)
        coroutineContext.ensureActive()

        // A null connection from openDevice becomes an IOException with a localized message.
        val connection = usbManager.openDevice(device)
            ?: throw IOException(context.getString(R.string.err_usb_open))
        // The finally block closes the connection on success, exception or cancellation.
        try {
            val transport = UsbUtils.openCdcTransport(context, connection, device)

            callback.onProgress(0, context.getString(R.string.flash_connecting))

            // Step 0: Read firmware binaries from assets
            coroutineContext.ensureActive()
            val assets = context.assets
            // All images are loaded up front, so a missing asset fails before any bytes are
            // written to the chip.
            val bootBin = assets.open(assetPath("bootloader.bin")).use { it.readBytes() }
            val partBin = assets.open(assetPath("partitions.bin")).use { it.readBytes() }
            val bootApp = assets.open(assetPath("boot_app0.bin")).use { it.readBytes() }
            val firmware = assets.open(assetPath("firmware.bin")).use { it.readBytes() }

            // Progress bands are bootloader 30 to 40, partitions 40 to 50, boot_app0 50 to 60 and
            // firmware 60 to 95; only the firmware image is written compressed.
            val steps = listOf(
                FlashStep(R.string.flash_step_bootloader, 0x0, bootBin, 30, 10, compress = false),
                FlashStep(R.string.flash_step_partitions, FlashRegion.PARTITION_TABLE.defaultOffset, partBin, 40, 10, compress = false),
                FlashStep(R.string.flash_step_boot_app0, FlashRegion.APP_BOOTLOADER.defaultOffset, bootApp, 50, 10, compress = false),
                FlashStep(R.string.flash_step_firmware, FlashRegion.APP_0.defaultOffset, firmware, 60, 35, compress = true)
            )

            // Step 1: Connect
            callback.onProgress(5, context.getString(R.string.flash_sync))
            // The library's own progress and info callbacks are only logged, not forwarded to the
            // caller.
            val connected = EspFlasherApi.connect(transport)
                .withCallBack(object : ProgressCallback {
                    override fun onProgress(pct: Float) {
                        Log.d(TAG, "Lib progress: $pct%")
                    }
                    override fun onInfo(value: String) {
                        Log.d(TAG, "Info: $value")
                    }
                })

            // Step 2: Detect chip
            callback.onProgress(10, context.getString(R.string.flash_detect))
            val detected = connected.chipDetect()
            val chip = detected.chipId
            Log.i(TAG, "Detected chip: $chip")
            callback.onProgress(15, context.getString(R.string.flash_chip, chip.readableName))

            // Step 3: Upload stub
            callback.onProgress(20, context.getString(R.string.flash_stub))
            // Later writes and the reset go through the loaded stub.
            val stub = detected.loadStub()

            // Step 4-N: Flash each binary
            for (step in steps) {
                coroutineContext.ensureActive()
                val name = context.getString(step.nameResId)
                // Uses integer division with a strict comparison: 1500 bytes shows as "1KB", while
                // exactly 1024 shows as "1024 bytes".
                val sizeStr = if (step.data.size > KB) "${step.data.size / KB}KB" else "${step.data.size} bytes"
                callback.onProgress(step.baseProgress, context.getString(R.string.flash_writing, name, sizeStr))

                stub.withCompression(step.compress).writeFlash(step.address, step.data)
                // Caps the end value at 95; for the firmware step 60 + 35 equals the cap exactly.
                callback.onProgress(minOf(step.baseProgress + step.range, FLASH_RESET_PCT), context.getString(R.string.flash_written, name))
            }

            // Step 5: Reset
            callback.onProgress(FLASH_RESET_PCT, context.getString(R.string.flash_resetting))
            // Restarts the chip after all four images are written.
            stub.reset()

            callback.onProgress(FLASH_DONE_PCT, context.getString(R.string.flash_done))
        } finally {
            connection.close()
        }
    }
}
