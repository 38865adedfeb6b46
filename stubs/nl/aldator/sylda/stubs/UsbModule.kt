// STAND-IN (test side) for an ESP32 module on a USB cable; not its ROM or firmware.
package nl.aldator.sylda.stubs

import android.content.Intent
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Handler
import android.os.Looper
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.zip.Inflater
import nl.aldator.sylda.SettingsActivity
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbDeviceConnection
import org.robolectric.util.ReflectionHelpers

/**
 * STAND-IN, test side: an ESP32 module on a USB cable, a CDC serial device under Robolectric,
 * not its firmware. DTR drives IO0 and RTS drives EN: releasing EN with IO0 low boots the ROM
 * bootloader (SLIP frames, checksums checked, a flash memory that keeps what is written and
 * inflates compressed writes, "OHAI" when the uploaded stub is started); releasing it with IO0
 * high boots the pairing firmware, which answers the README's line protocol from its own UUID
 * and key. A reset into the firmware after download mode leaves and re-enters the USB device
 * list, as the cable's device would.
 */
class UsbModule(var uuid: String, var key: String?) {

    companion object {
        /** The module on the cable now; connections opened by the app reach it (ShadowModuleConnection). */
        @Volatile
        var attached: UsbModule? = null
        const val FLASH_SIZE = 4 shl 20
        const val CHIP_MAGIC_ESP32_S3 = 0x00000009
        private const val BOOT_MS = 2000L
        private const val POLL_MS = 100L
        private var deviceNumber = 1
    }

    /** What the module's flash holds; erased flash reads 0xFF. */
    val flash = ByteArray(FLASH_SIZE) { 0xFF.toByte() }
    var answersSync = true
    /** Firmware commands (GET, KEY, ID, SERVER) answered with ERR. */
    val refused = mutableSetOf<String>()
    var serverUuid: String? = null
    var device: UsbDevice? = null
        private set

    private val context = RuntimeEnvironment.getApplication()
    private val usbManager = context.getSystemService(UsbManager::class.java)
    private val main = Handler(Looper.getMainLooper())
    private val toHost = LinkedBlockingQueue<Byte>()
    private var hasPermission = true
    private var downloadMode = false
    private var inReset = false
    private val line = StringBuilder()
    private val frame = ByteArrayOutputStream()
    private var escaped = false
    private var writePosition = 0
    private var nextSeq = 0
    private var inflater: Inflater? = null

    fun attach(permission: Boolean = true): UsbModule {
        hasPermission = permission
        val epIn = UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)
        val epOut = UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)
        val data = UsbInterface(1, 0, "CDC Data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0)
        data.setEndpoints(arrayOf(epIn, epOut))
        val configuration = UsbConfiguration(1, "CDC", 0x80, 50)
        configuration.setInterfaces(arrayOf(data))
        val newDevice = UsbDevice.Builder(
            "/dev/bus/usb/001/%03d".format(deviceNumber++), 0x303A, 0x1001, 0xEF, 2, 1,
            "Espressif", "ESP32 module", "1.0", arrayOf(configuration), "0001",
            false, false, false, false, false,
        ).build(ReflectionHelpers.createNullProxy(IUsbSerialReader::class.java))
        device = newDevice
        attached = this
        shadowOf(usbManager).addOrUpdateUsbDevice(newDevice, permission)
        context.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, newDevice))
        return this
    }

    fun detach() {
        val old = device ?: return
        attached = null
        device = null
        shadowOf(usbManager).removeUsbDevice(old)
        context.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, old))
    }

    /** The system's USB permission dialog, answered: the app's permission broadcast. */
    fun answerPermissionDialog(granted: Boolean) {
        val current = device ?: return
        if (granted) shadowOf(usbManager).addOrUpdateUsbDevice(current, true)
        context.sendBroadcast(
            Intent(SettingsActivity.ACTION_USB_PERMISSION).setPackage(context.packageName)
                .putExtra(UsbManager.EXTRA_DEVICE, current)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted),
        )
    }

    @Synchronized
    fun control(request: Int, value: Int) {
        if (request != 0x22) return // SET_CONTROL_LINE_STATE; line coding needs no answer
        val dtr = value and 1 != 0
        val rts = value and 2 != 0
        if (rts) {
            inReset = true
        } else if (inReset) {
            inReset = false
            boot(download = dtr)
        }
    }

    private fun boot(download: Boolean) {
        val wasDownloading = downloadMode
        downloadMode = download
        toHost.clear()
        line.setLength(0)
        frame.reset()
        inflater = null
        if (wasDownloading && !download) {
            main.post {
                detach()
                main.postDelayed({ attach(hasPermission) }, BOOT_MS)
            }
        }
    }

    /** Bytes the host read: -1 when none came within the timeout, as a bulk transfer reports. */
    fun read(buffer: ByteArray, offset: Int, length: Int, timeout: Int): Int {
        // The wait is capped at POLL_MS, so a read can give -1 before the caller's timeout has run
        // out. A timeout of 0 also gives -1 at once when nothing is queued, although
        // UsbDeviceConnection.bulkTransfer treats 0 as waiting without limit.
        val first = toHost.poll(minOf(timeout.toLong(), POLL_MS), TimeUnit.MILLISECONDS) ?: return -1
        buffer[offset] = first
        var n = 1
        while (n < length) {
            buffer[offset + n] = toHost.poll() ?: break
            n++
        }
        return n
    }

    @Synchronized
    fun receive(bytes: ByteArray) {
        for (b in bytes) if (downloadMode) slipByte(b.toInt() and 0xFF) else lineByte(b.toInt().toChar())
    }

    private fun lineByte(c: Char) {
        if (c != '\n') {
            line.append(c)
            return
        }
        val words = line.toString().trim().split(" ")
        line.setLength(0)
        val reply = when {
            words[0] in refused -> "ERR"
            words[0] == "GET" -> "$uuid ${key ?: "-"}"
            words[0] == "KEY" && words.size == 2 -> "OK".also { key = words[1] }
            words[0] == "ID" && words.size == 2 -> "OK".also { uuid = words[1] }
            words[0] == "SERVER" && words.size == 2 -> "OK".also { serverUuid = words[1] }
            else -> "ERR"
        }
        "$reply\n".toByteArray().forEach { toHost.add(it) }
    }

    private fun slipByte(v: Int) {
        when {
            escaped -> {
                escaped = false
                frame.write(if (v == 0xDC) 0xC0 else if (v == 0xDD) 0xDB else v)
            }
            v == 0xDB -> escaped = true
            v == 0xC0 -> {
                if (frame.size() > 0) command(frame.toByteArray())
                frame.reset()
            }
            else -> frame.write(v)
        }
    }

    private fun sendFrame(packet: ByteArray) {
        toHost.add(0xC0.toByte())
        for (b in packet) {
            when (b.toInt() and 0xFF) {
                0xC0 -> { toHost.add(0xDB.toByte()); toHost.add(0xDC.toByte()) }
                0xDB -> { toHost.add(0xDB.toByte()); toHost.add(0xDD.toByte()) }
                else -> toHost.add(b)
            }
        }
        toHost.add(0xC0.toByte())
    }

    /** Response: 0x01, op, size, value, then the status bytes (status, error). */
    private fun respond(op: Int, value: Int = 0, error: Int = 0) {
        sendFrame(
            ByteBuffer.allocate(10).order(ByteOrder.LITTLE_ENDIAN).put(1).put(op.toByte()).putShort(2)
                .putInt(value).put(if (error == 0) 0 else 1).put(error.toByte()).array(),
        )
    }

    private fun command(packet: ByteArray) {
        if (packet.size < 8 || packet[0].toInt() != 0) return
        val header = ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN)
        val op = packet[1].toInt() and 0xFF
        val data = packet.copyOfRange(8, minOf(packet.size, 8 + (header.getShort(2).toInt() and 0xFFFF)))
        val word = { i: Int -> ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).getInt(4 * i) }
        when (op) {
            0x08 -> if (answersSync) respond(op) // SYNC
            0x0A -> respond(op, value = if (word(0) == 0x40001000) CHIP_MAGIC_ESP32_S3 else 0) // READ_REG
            0x0D, 0x04, 0x12 -> respond(op) // SPI_ATTACH, FLASH_END, FLASH_DEFL_END
            0x05 -> { nextSeq = 0; respond(op) } // MEM_BEGIN
            0x06 -> { // MEM_END: flag 0 starts the uploaded stub, which greets
                respond(op)
                if (word(0) == 0) sendFrame("OHAI".toByteArray())
            }
            0x02, 0x10 -> { // FLASH_BEGIN, FLASH_DEFL_BEGIN: size, blocks, block size, offset
                val size = word(0)
                val offset = word(3)
                if (offset < 0 || offset + size > FLASH_SIZE) return respond(op, error = 0x08)
                flash.fill(0xFF.toByte(), offset, minOf(FLASH_SIZE, (offset + size + 0xFFF) and 0xFFF.inv()))
                writePosition = offset
                nextSeq = 0
                inflater = if (op == 0x10) Inflater() else null
                respond(op)
            }
            0x07, 0x03, 0x11 -> { // MEM_DATA, FLASH_DATA, FLASH_DEFL_DATA: length, seq, 0, 0, block
                val block = data.copyOfRange(16, minOf(data.size, 16 + word(0)))
                val checksum = block.fold(0xEF) { sum, b -> sum xor (b.toInt() and 0xFF) }
                if (checksum != header.getInt(4)) return respond(op, error = 0x07)
                if (word(1) != nextSeq++) return respond(op, error = 0x09)
                when (op) {
                    0x03 -> store(block)
                    0x11 -> {
                        val inflater = inflater ?: return respond(op, error = 0x05)
                        inflater.setInput(block)
                        val out = ByteArray(0x4000)
                        while (true) {
                            val n = inflater.inflate(out)
                            if (n == 0) break
                            store(out.copyOf(n))
                        }
                    }
                }
                respond(op)
            }
            else -> respond(op, error = 0x05)
        }
    }

    private fun store(bytes: ByteArray) {
        bytes.copyInto(flash, writePosition)
        writePosition += bytes.size
    }
}

/** Robolectric shadow: the app's USB connections talk to [UsbModule.attached]. */
@Implements(UsbDeviceConnection::class)
class ShadowModuleConnection : ShadowUsbDeviceConnection() {

    @Implementation
    override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int): Int =
        bulkTransfer(endpoint, buffer, 0, length, timeout)

    @Implementation
    override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, offset: Int, length: Int, timeout: Int): Int {
        val module = UsbModule.attached ?: return -1
        if (endpoint.direction == UsbConstants.USB_DIR_IN) return module.read(buffer, offset, length, timeout)
        // An outgoing transfer always reports the whole length as sent, whatever its size and even
        // when the bytes are not understood. It never returns the negative failure value that
        // UsbDeviceConnection.bulkTransfer can give.
        module.receive(buffer.copyOfRange(offset, offset + length))
        return length
    }

    @Implementation
    override fun controlTransfer(requestType: Int, request: Int, value: Int, index: Int, buffer: ByteArray?, length: Int, timeout: Int): Int {
        val module = UsbModule.attached ?: return -1
        // The request type, index and data buffer are ignored, and the result is always length.
        // UsbDeviceConnection.controlTransfer would send that setup packet to the device and
        // return a negative value if it failed.
        module.control(request, value)
        return length
    }
}
