/*
 * Locates the CDC data interface and its bulk endpoints on a USB device and builds a
 * UsbSerialTransport on them. openCdcTransport runs the steps in a fixed order: find the
 * interface, claim it, then find the OUT and IN endpoints. It stops at the first failure.
 * UsbSerialTransport uses the CDC request constants for its control transfers.
 */
package nl.aldator.sylda

import android.content.Context
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import java.io.IOException

object UsbUtils {

    /**
     * 0x21 is a host-to-device, class, interface-recipient bmRequestType.
     */
    const val CDC_REQUEST_TYPE = 0x21
    const val CDC_SET_LINE_CODING = 0x20
    const val CDC_SET_CONTROL_LINE_STATE = 0x22
    const val CDC_DTR = 1 shl 0
    const val CDC_RTS = 1 shl 1

    private const val CDC_DATA_INTERFACE_CLASS = 0x0A

    /**
     * Returns the first interface of the CDC data class, or null when there is none.
     */
    fun findCdcDataInterface(device: UsbDevice): UsbInterface? {
        for (i in 0 until device.interfaceCount) {
            val ui = device.getInterface(i)
            if (ui.interfaceClass == CDC_DATA_INTERFACE_CLASS) return ui
        }
        return null
    }

    fun findBulkEndpoint(intf: UsbInterface, direction: Int): UsbEndpoint? {
        for (i in 0 until intf.endpointCount) {
            val ep = intf.getEndpoint(i)
            if (ep.type == UsbConstants.USB_ENDPOINT_XFER_BULK && ep.direction == direction) {
                return ep
            }
        }
        return null
    }

    /**
     * Claims the device's CDC data interface on connection and returns a transport on its bulk
     * endpoints. Throws IOException with the message of the step that failed.
     */
    fun openCdcTransport(context: Context, connection: UsbDeviceConnection, device: UsbDevice): UsbSerialTransport {
        val dataInterface = findCdcDataInterface(device)
            ?: throw IOException(context.getString(R.string.err_no_cdc))
        // force=true lets Android detach a kernel driver holding the interface, and the claim must
        // succeed before bulk transfers.
        if (!connection.claimInterface(dataInterface, true))
            throw IOException(context.getString(R.string.err_usb_claim))

        val epOut = findBulkEndpoint(dataInterface, UsbConstants.USB_DIR_OUT)
            ?: throw IOException(context.getString(R.string.err_no_out))
        val epIn = findBulkEndpoint(dataInterface, UsbConstants.USB_DIR_IN)
            ?: throw IOException(context.getString(R.string.err_no_in))
        return UsbSerialTransport(connection, epOut, epIn)
    }
}
