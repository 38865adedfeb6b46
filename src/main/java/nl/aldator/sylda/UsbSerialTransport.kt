/*
 * Adapts a claimed USB connection to SerialTransport, moving data by bulk transfers and setting
 * DTR/RTS with a CDC control request to interface 0.
 */
package nl.aldator.sylda

import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import java.io.IOException
import org.allebex.esp32.io.SerialTransport

/** [SerialTransport] implementation backed by an Android USB device connection. */
class UsbSerialTransport(
    private val connection: UsbDeviceConnection,
    private val epOut: UsbEndpoint,
    private val epIn: UsbEndpoint,
) : SerialTransport {

    /**
     * Waits at most USB_TIMEOUT_MS per call, and the count it returns is never negative.
     */
    override fun read(buffer: ByteArray, length: Int): Int {
        val n = connection.bulkTransfer(epIn, buffer, length, USB_TIMEOUT_MS)
        if (n < 0) return 0  // error or timeout reads as 0 bytes
        return n
    }

    @Throws(IOException::class)
    override fun write(buffer: ByteArray, length: Int) {
        val n = connection.bulkTransfer(epOut, buffer, length, USB_TIMEOUT_MS)
        if (n < 0) throw IOException("USB write failed")
    }

    override fun setControlLines(dtr: Boolean, rts: Boolean) {
        // wValue carries DTR in bit 0 and RTS in bit 1, so dtr=true with rts=false sends 1 and
        // both true send 3; the transfer result is not checked.
        connection.controlTransfer(
            UsbUtils.CDC_REQUEST_TYPE, UsbUtils.CDC_SET_CONTROL_LINE_STATE,
            (if (dtr) UsbUtils.CDC_DTR else 0) or (if (rts) UsbUtils.CDC_RTS else 0),
            0, null, 0, CONTROL_LINE_TIMEOUT_MS,
        )
    }

    /**
     * An endpoint reporting 512 bytes gives 512, while one reporting 32 is raised to 64.
     */
    override fun readBufferSize(): Int = epIn.maxPacketSize.coerceAtLeast(MIN_USB_PACKET)

    companion object {
        private const val USB_TIMEOUT_MS = 5000
        private const val CONTROL_LINE_TIMEOUT_MS = 1000
        private const val MIN_USB_PACKET = 64
    }
}
