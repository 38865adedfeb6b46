// STAND-IN (test side) for the ESP32 relay board as a BLE peripheral; not the board's firmware.
package nl.aldator.sylda.stubs

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.robolectric.Shadows.shadowOf

/**
 * STAND-IN, test side: the ESP32 relay board as a BLE peripheral under Robolectric, not its
 * firmware. While no phone is connected it advertises the relay service every 100 ms to the
 * scans under way. Connected, it answers the device-UUID and version characteristics from its
 * own settings; a relay write switches relay 1 / relay 2 only when the packet's HMAC-SHA256
 * (its key, over cmd + seq) is right and the counter moved forward. On the OTA characteristic it
 * takes the start packet, ACKs each chunk with the index it expects (NAK otherwise), checks the
 * SHA-256 of the image, answers COMPLETE or ERROR and takes 0xFF as its reboot.
 *
 * It hooks in through ShadowBluetoothDevice's connection interceptor and wraps the app's GATT
 * callback, so that it sees each write before the app's callback does.
 */
class RelayBoard(
    var uuid: ByteArray,
    var key: ByteArray,
    var version: String = "17",
    val address: String = "AA:BB:CC:DD:EE:01",
) {
    companion object {
        val SERVICE_UUID: UUID = UUID.fromString("4fafc201-1fb5-459e-8fcc-c5c9c331914b")
        val RELAY_UUID: UUID = UUID.fromString("beb5483e-36e1-4688-b7f5-ea07361f26d8")
        val DEVICE_UUID_UUID: UUID = UUID.fromString("beb5483e-36e1-4688-b7f5-ea07361f26d9")
        val OTA_UUID: UUID = UUID.fromString("beb5483e-36e1-4688-b7f5-ea07361f26da")
        val VERSION_UUID: UUID = UUID.fromString("beb5483e-36e1-4688-b7f5-ea07361f26db")
        val CCCD_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        private const val ADVERTISING_INTERVAL_MS = 100L
        private const val OTA_START: Byte = 0x10
    }

    /** False: the board is out of range and never found. */
    var advertising = true
    /** False: the service lacks the relay characteristic, as on firmware without it. */
    var hasRelayCharacteristic = true
    var hasOta = true
    /** The chunk index answered once with a NAK, as if it arrived garbled. */
    var nakChunkOnce: Int? = null
    /** The chunk index stored with a flipped byte, so that the image's hash check fails. */
    var corruptChunk: Int? = null
    /** True: reads and notifications reach the app in the forms of Android 12 and older, the value in the characteristic. */
    var legacyCallbacks = false

    var relay1 = false
    var relay2 = false
    var lastSeq = 0
        private set
    /** The last relay packet accepted. */
    var lastPacket: ByteArray? = null
        private set
    val otaImage = ByteArrayOutputStream()
    /** Every chunk index written to the OTA characteristic, in order, resends included. */
    val otaChunkIndices = mutableListOf<Int>()
    var rebooted = false
        private set

    private val main = Handler(Looper.getMainLooper())
    private val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
    private var gatt: BluetoothGatt? = null
    private var appCallback: BluetoothGattCallback? = null
    private var otaCharacteristic: BluetoothGattCharacteristic? = null
    private var notifying = false
    private var otaSize = -1
    private var expectedChunk = 0

    val connected get() = gatt != null

    private val advertise = object : Runnable {
        override fun run() {
            if (advertising && gatt == null) {
                val scanner = BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner
                // The signal strength is always -50 and the advertisement is the same on every
                // pass, whereas a real scan reports the RSSI measured for each packet it receives.
                val result = ScanResult(device, advertisement(), -50, SystemClock.elapsedRealtimeNanos())
                for (scan in shadowOf(scanner).activeScans.toList()) {
                    if (scan.scanFilters().isEmpty() || scan.scanFilters().any { it.matches(result) }) {
                        // Results go straight to each matching scan's callback as
                        // CALLBACK_TYPE_ALL_MATCHES, and the scan's ScanSettings are never read. A
                        // scan that asked for first-match callbacks or a report delay still gets
                        // single onScanResult calls here. Android would deliver them as the
                        // settings ask, batching through onBatchScanResults when a report delay is
                        // set.
                        scan.scanCallback()?.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result)
                    }
                }
            }
            main.postDelayed(this, ADVERTISING_INTERVAL_MS)
        }
    }

    fun switchOn(): RelayBoard {
        shadowOf(device).setGattConnectionInterceptor { connect(it) }
        main.post(advertise)
        return this
    }

    /** The link drops from the board's side (out of range, power loss). */
    fun dropLink() {
        gatt?.let { shadowOf(it).notifyDisconnection(address) }
    }

    /** Flags, then the complete list of 128-bit service UUIDs (little-endian). */
    private fun advertisement(): ScanRecord {
        val uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
            .putLong(SERVICE_UUID.leastSignificantBits).putLong(SERVICE_UUID.mostSignificantBits).array()
        return ScanRecord.parseFromBytes(byteArrayOf(2, 0x01, 0x06, 17, 0x07) + uuid)
    }

    private fun connect(newGatt: BluetoothGatt) {
        gatt = newGatt
        notifying = false
        val shadow = shadowOf(newGatt)
        val service = BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        if (hasRelayCharacteristic) {
            service.addCharacteristic(characteristic(RELAY_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE))
        }
        service.addCharacteristic(characteristic(DEVICE_UUID_UUID, BluetoothGattCharacteristic.PROPERTY_READ).also { it.value = uuid })
        service.addCharacteristic(characteristic(VERSION_UUID, BluetoothGattCharacteristic.PROPERTY_READ).also { it.value = version.toByteArray() })
        otaCharacteristic = null
        if (hasOta) {
            val ota = characteristic(OTA_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE or BluetoothGattCharacteristic.PROPERTY_NOTIFY)
            ota.addDescriptor(BluetoothGattDescriptor(CCCD_UUID, BluetoothGattDescriptor.PERMISSION_WRITE))
            service.addCharacteristic(ota)
            shadow.allowCharacteristicNotification(ota)
            otaCharacteristic = ota
        }
        shadow.addDiscoverableService(service)

        val app = shadow.gattCallback
        appCallback = app
        shadow.setGattCallback(object : BluetoothGattCallback() {
            override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
                if (newState == BluetoothProfile.STATE_DISCONNECTED && gatt === g) gatt = null
                app.onConnectionStateChange(g, status, newState)
            }

            override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = app.onServicesDiscovered(g, status)

            override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) = app.onMtuChanged(g, mtu, status)

            override fun onCharacteristicRead(g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray, status: Int) {
                if (!legacyCallbacks) return app.onCharacteristicRead(g, c, value, status)
                c.value = value
                app.onCharacteristicRead(g, c, status)
            }

            override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
                when (c.uuid) {
                    RELAY_UUID -> relayWrite(c.value)
                    OTA_UUID -> otaWrite(c.value)
                }
                app.onCharacteristicWrite(g, c, status)
            }

            override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
                if (d.uuid == CCCD_UUID) notifying = d.value.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                app.onDescriptorWrite(g, d, status)
            }

            override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray) =
                changed(g, c, value)
        })
        main.post { shadow.notifyConnection(address) }
    }

    private fun characteristic(id: UUID, properties: Int) = BluetoothGattCharacteristic(
        id, properties, BluetoothGattCharacteristic.PERMISSION_READ or BluetoothGattCharacteristic.PERMISSION_WRITE,
    )

    /** cmd (1) + seq (4, big-endian) + HMAC-SHA256(key, cmd + seq) (32). */
    private fun relayWrite(packet: ByteArray) {
        if (packet.size != 37) return
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }
            .doFinal(packet.copyOfRange(0, 5))
        if (!MessageDigest.isEqual(mac, packet.copyOfRange(5, 37))) return
        val seq = ByteBuffer.wrap(packet, 1, 4).int
        if (seq <= lastSeq) return
        lastSeq = seq
        lastPacket = packet
        when (packet[0].toInt()) {
            0x00 -> relay1 = false
            0x01 -> relay1 = true
            0x02 -> relay2 = true
            0x03 -> relay2 = false
        }
    }

    private fun otaWrite(data: ByteArray) {
        when {
            otaSize < 0 && data.size == 5 && data[0] == OTA_START -> {
                otaSize = ByteBuffer.wrap(data, 1, 4).int
                expectedChunk = 0
                otaImage.reset()
                rebooted = false
            }
            otaSize < 0 && data.size == 1 && data[0] == 0xFF.toByte() -> rebooted = true
            otaSize >= 0 && otaImage.size() < otaSize && data.size > 4 -> {
                val index = ByteBuffer.wrap(data, 0, 4).int
                otaChunkIndices += index
                if (index != expectedChunk || nakChunkOnce == index) {
                    if (nakChunkOnce == index) nakChunkOnce = null
                    notifyOta(0x01, expectedChunk)
                    return
                }
                val chunk = data.copyOfRange(4, data.size)
                if (corruptChunk == index) chunk[0] = (chunk[0].toInt() xor 0xFF).toByte()
                otaImage.write(chunk)
                expectedChunk++
                notifyOta(0x00, index)
            }
            otaSize >= 0 -> {
                val hash = MessageDigest.getInstance("SHA-256").digest(otaImage.toByteArray())
                otaSize = -1
                notifyOta(if (hash.contentEquals(data)) 0x10 else 0x11, 0)
            }
        }
    }

    /** status (1) + seq (4, big-endian), delivered on the main looper like the stack's callbacks. */
    private fun notifyOta(status: Int, seq: Int) {
        val g = gatt ?: return
        val c = otaCharacteristic ?: return
        if (!notifying) return
        val value = ByteBuffer.allocate(5).put(status.toByte()).putInt(seq).array()
        main.post { changed(g, c, value) }
    }

    private fun changed(g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray) {
        val app = appCallback ?: return
        if (!legacyCallbacks) return app.onCharacteristicChanged(g, c, value)
        c.value = value
        app.onCharacteristicChanged(g, c)
    }
}
