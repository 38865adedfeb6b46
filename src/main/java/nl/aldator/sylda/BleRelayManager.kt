package nl.aldator.sylda

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import android.util.Log
import androidx.core.app.ActivityCompat
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class BleRelayManager(
    private val context: Context,
    private val callbacks: BleCallbacks
) {
    companion object {
        private const val TAG = "BleRelayManager"

        private val SERVICE_UUID = UUID.fromString("4fafc201-1fb5-459e-8fcc-c5c9c331914b")
        private val CHARACTERISTIC_UUID = UUID.fromString("beb5483e-36e1-4688-b7f5-ea07361f26d8")
        private val UUID_CHAR_UUID = UUID.fromString("beb5483e-36e1-4688-b7f5-ea07361f26d9")
        private val VERSION_UUID = UUID.fromString("beb5483e-36e1-4688-b7f5-ea07361f26db")
        private val OTA_UUID = UUID.fromString("beb5483e-36e1-4688-b7f5-ea07361f26da")
        private val OTA_CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        private const val HMAC_LEN = 32
        /**
         * 1 + 4 + 32 = 37 bytes.
         */
        private const val HMAC_PKT_SIZE = 1 + 4 + HMAC_LEN  // cmd + seq + hmac
        private const val RECONNECT_DELAY_MS = 2000L
        private const val MAX_SCAN_RETRIES = 3
        private const val BLE_MTU = 512
        private const val SCAN_TIMEOUT_MS = 30000L

        /**
         * Refers to the most recently constructed manager.
         */
        var instance: BleRelayManager? = null
    }

    interface OtaNotifyCallback {
        fun onOtaNotify(status: Int, seq: Int)
    }

    private val handler = Handler(Looper.getMainLooper())
    private var bluetoothGatt: BluetoothGatt? = null
    private var relayCharacteristic: BluetoothGattCharacteristic? = null
    private var otaCharacteristic: BluetoothGattCharacteristic? = null
    private var otaNotifyCallback: OtaNotifyCallback? = null
    private var isScanning = false
    private var seq = 1
    private val triedAddresses = mutableSetOf<String>()
    private var scanTimeoutRunnable: Runnable? = null
    private var scanTimedOut = false

    private var hmacKey: ByteArray? = null
    private var deviceUuid: ByteArray? = null
    var negotiatedMtu = 23
        private set
    private var appVersion: String = ""
    var espVersion: String? = null
        private set

    init {
        instance = this
    }

    private val scanRunnable = Runnable { startScan() }

    fun setOtaNotifyCallback(callback: OtaNotifyCallback?) {
        otaNotifyCallback = callback
    }

    fun startScan() {
        // A live link needs no scan; a rescan is scheduled when it drops.
        if (isScanning || bluetoothGatt != null) return
        if (!hasPermissions()) {
            handler.post { callbacks.onStatusChanged(BleStatus.PermissionsDenied) }
            return
        }

        val adapter = BluetoothAdapter.getDefaultAdapter()
        if (adapter == null || !adapter.isEnabled) {
            handler.post { callbacks.onStatusChanged(BleStatus.BluetoothDisabled) }
            return
        }

        // Keys are reloaded on every scan so updateKeys or new preferences take effect on the next
        // attempt.
        loadState()
        if (hmacKey == null || deviceUuid == null) {
            handler.post { callbacks.onStatusChanged(BleStatus.NoKey) }
            return
        }

        isScanning = true
        scanTimedOut = false
        handler.post { callbacks.onStatusChanged(BleStatus.Scanning) }

        val filter = ScanFilter.Builder()
            .setServiceUuid(ParcelUuid(SERVICE_UUID))
            .build()

        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .build()

        adapter.bluetoothLeScanner.startScan(listOf(filter), settings, scanCallback)

        // Any previous timeout is cancelled first so only one timer can stop this scan.
        scanTimeoutRunnable?.let { handler.removeCallbacks(it) }
        scanTimeoutRunnable = Runnable {
            if (isScanning) {
                scanTimedOut = true
                stopScan()
            }
        }
        handler.postDelayed(scanTimeoutRunnable!!, SCAN_TIMEOUT_MS)
    }

    fun stopScan() {
        // Pending rescans are cancelled even when no scan is running.
        handler.removeCallbacks(scanRunnable)

        if (!isScanning) return
        isScanning = false
        scanTimeoutRunnable?.let { handler.removeCallbacks(it) }
        BluetoothAdapter.getDefaultAdapter()?.bluetoothLeScanner?.stopScan(scanCallback)

        // A timed-out scan schedules another after RECONNECT_DELAY_MS while scanTimeoutRetries is
        // below MAX_SCAN_RETRIES. Otherwise it reports DeviceNotFound and starts the count again.
        if (scanTimedOut) {
            if (scanTimeoutRetries < MAX_SCAN_RETRIES) {
                scanTimeoutRetries++
                handler.postDelayed(scanRunnable, RECONNECT_DELAY_MS)
                return
            }
            scanTimeoutRetries = 0
            handler.post { callbacks.onStatusChanged(BleStatus.DeviceNotFound) }
        }
    }

    private var scanTimeoutRetries = 0

    fun hasPermissions(): Boolean {
        return getRequiredPermissions().all {
            ActivityCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
        }
    }

    fun getRequiredPermissions(): Array<String> {
        // Android 12+ uses the Bluetooth runtime permissions. Older versions need fine location to
        // receive scan results.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }
    }

    fun destroy() {
        // Clears pending runnables first so stopScan cannot be followed by a queued rescan.
        handler.removeCallbacksAndMessages(null)
        stopScan()
        bluetoothGatt?.disconnect()
        bluetoothGatt?.close()
    }

    fun sendRelayCommand(cmd: Byte) {
        val char = relayCharacteristic ?: return
        val gatt = bluetoothGatt ?: return
        val key = hmacKey ?: return

        // The packet is signed with the current seq, and seq only advances after the write is
        // issued, so each command carries a fresh counter.
        char.value = buildPacket(cmd, key)
        char.writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
        gatt.writeCharacteristic(char)

        seq++
        if (seq > PrefsHelper.SEQ_MAX) seq = 1
        PrefsHelper.getPrefs(context).edit().putInt(PrefsHelper.PREF_SEQ, seq).apply()

        Log.d(TAG, "Sent relay cmd 0x${cmd.toString(16)} (seq=${seq - 1})")
    }

    /**
     * Only disconnects. close() and the delayed rescan happen in the STATE_DISCONNECTED callback.
     */
    fun disconnect() {
        handler.removeCallbacks(scanRunnable)
        scanTimeoutRunnable?.let { handler.removeCallbacks(it) }
        stopScan()
        bluetoothGatt?.disconnect()
    }

    /**
     * False when there is no OTA characteristic, no link, or the write could not be queued.
     */
    fun sendOtaData(data: ByteArray): Boolean {
        val char = otaCharacteristic ?: return false
        val gatt = bluetoothGatt ?: return false
        char.value = data
        char.writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
        return gatt.writeCharacteristic(char)
    }

    fun enableOtaNotifications(): Boolean {
        val char = otaCharacteristic ?: return false
        val gatt = bluetoothGatt ?: return false
        val enabled = gatt.setCharacteristicNotification(char, true)
        if (!enabled) {
            Log.e(TAG, "setCharacteristicNotification returned false")
            return false
        }
        // setCharacteristicNotification only affects local delivery. Writing the CCCD is what asks
        // the peripheral to send notifications.
        val descriptor = char.getDescriptor(OTA_CCCD_UUID)
        if (descriptor != null) {
            descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            val wrote = gatt.writeDescriptor(descriptor)
            if (!wrote) Log.w(TAG, "writeDescriptor for CCCD returned false")
            return true
        }
        // Returns true even without a CCCD descriptor or when its write failed.
        return true  // notification enabled locally, CCCD write is best-effort
    }

    fun hasOtaCharacteristic(): Boolean = otaCharacteristic != null

    fun updateKeys() {
        loadState()
    }

    fun resetTriedAddresses() {
        triedAddresses.clear()
    }

    /**
     * True from the moment connectGatt returns a handle, before the link is up or the UUID has
     * been verified.
     */
    fun isConnected(): Boolean = bluetoothGatt != null

    fun setAppVersion(version: String) {
        appVersion = version
    }

    private fun connectToDevice(device: BluetoothDevice) {
        handler.post { callbacks.onStatusChanged(BleStatus.Connecting) }
        Log.d(TAG, "Connecting to ${device.address}")
        // autoConnect false makes a direct connection attempt rather than waiting in the
        // background.
        bluetoothGatt = device.connectGatt(context, false, gattCallback)
    }

    private fun loadState() {
        val prefs = PrefsHelper.getPrefs(context)
        hmacKey = prefs.getString(PrefsHelper.PREF_KEY, null)?.let { hexStringToBytes(it) }
        // The server-provided UUID takes precedence; the "device_uuid" preference is only the
        // fallback.
        val uuidHex = PrefsHelper.getServerUuid(context) ?: prefs.getString(PrefsHelper.PREF_UUID, null)
        deviceUuid = uuidHex?.let { hexStringToBytes(it) }
        // Capped at 1,000,000 so a stored value stays inside the same range that sendRelayCommand
        // wraps within.
        seq = prefs.getInt(PrefsHelper.PREF_SEQ, 1).coerceAtMost(PrefsHelper.SEQ_MAX)
        Log.d(TAG, "HMAC key loaded: ${hmacKey?.size ?: "none"} bytes, UUID: ${deviceUuid?.size ?: "none"} bytes, seq=$seq")
    }

    /**
     * Any non-hex character is dropped before parsing, so "aa:bb" yields AA BB. Empty or
     * odd-length input returns null, which startScan reports as NoKey.
     */
    private fun hexStringToBytes(hex: String): ByteArray? {
        val cleanHex = hex.uppercase().filter { it in "0123456789ABCDEF" }
        if (cleanHex.isEmpty() || cleanHex.length % 2 != 0) return null
        return cleanHex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
    }

    private fun hmacSha256(data: ByteArray, key: ByteArray): ByteArray {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(key, "HmacSHA256"))
        return mac.doFinal(data)
    }

    /**
     * Builds the 37-byte relay packet: cmd (1), seq as big-endian Int32 (4), then HMAC-SHA256 over
     * those same 5 bytes (32). With seq = 258 the seq field is 00 00 01 02, and the MAC covers cmd
     * followed by 00 00 01 02.
     */
    private fun buildPacket(cmd: Byte, key: ByteArray): ByteArray {
        val seqBytes = ByteBuffer.allocate(4).order(ByteOrder.BIG_ENDIAN).putInt(seq).array()
        val dataToMac = ByteArray(1 + 4)
        dataToMac[0] = cmd
        System.arraycopy(seqBytes, 0, dataToMac, 1, 4)
        val hmac = hmacSha256(dataToMac, key)

        val pkt = ByteArray(HMAC_PKT_SIZE)
        pkt[0] = cmd
        System.arraycopy(seqBytes, 0, pkt, 1, 4)
        System.arraycopy(hmac, 0, pkt, 5, HMAC_LEN)
        return pkt
    }

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            val device = result.device ?: return
            val address = device.address ?: return
            val name = device.name ?: ""
            Log.d(TAG, "Found device: $name ($address)")

            // Addresses that failed the UUID check are skipped, so the first unskipped match is
            // the one connected to.
            if (triedAddresses.contains(address)) {
                Log.d(TAG, "Skipping already-tried device $address")
                return
            }

            scanTimeoutRetries = 0
            stopScan()
            connectToDevice(device)
        }
    }

    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> {
                    // A link without a key could not sign commands, so it is dropped immediately.
                    if (hmacKey == null) {
                        Log.w(TAG, "GATT connected but no key -- disconnecting")
                        handler.post { callbacks.onStatusChanged(BleStatus.NoKey) }
                        gatt.disconnect()
                        return
                    }
                    Log.d(TAG, "GATT connected")
                    bluetoothGatt = gatt
                    gatt.discoverServices()
                }
                BluetoothProfile.STATE_DISCONNECTED -> {
                    Log.d(TAG, "GATT disconnected")
                    handler.post { callbacks.onStatusChanged(BleStatus.Disconnected) }
                    gatt.close()
                    bluetoothGatt = null
                    relayCharacteristic = null
                    // This in-memory reset is replaced by the persisted counter when the scheduled
                    // rescan calls startScan, which runs loadState.
                    seq = 1
                    handler.postDelayed(scanRunnable, RECONNECT_DELAY_MS)
                }
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.w(TAG, "Service discovery failed (status=$status)")
                handler.post { callbacks.onStatusChanged(BleStatus.ServiceError) }
                return
            }
            Log.d(TAG, "Services discovered, requesting MTU...")
            // Default ATT MTU 23 leaves 20 payload bytes, less than the 37-byte relay packet, so
            // the MTU exchange has to finish before characteristics are used.
            gatt.requestMtu(BLE_MTU)
        }

        // Runs whatever the status is, so negotiatedMtu may still hold the value the link settled
        // on after a refused request.
        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
            Log.d(TAG, "MTU changed to $mtu")
            negotiatedMtu = mtu
            val service = gatt.getService(SERVICE_UUID)
            if (service != null) {
                relayCharacteristic = service.getCharacteristic(CHARACTERISTIC_UUID)
                otaCharacteristic = service.getCharacteristic(OTA_UUID)
                val uuidChar = service.getCharacteristic(UUID_CHAR_UUID)

                // Android GATT allows one outstanding operation, so the UUID read, version read
                // and Connected status are chained through callbacks instead of being issued
                // together.
                if (relayCharacteristic != null && uuidChar != null) {
                    Log.d(TAG, "Reading device UUID characteristic...")
                    gatt.readCharacteristic(uuidChar)
                } else {
                    Log.e(TAG, "Service or characteristics not found")
                    handler.post { callbacks.onStatusChanged(BleStatus.ServiceNotFound) }
                }
            } else {
                Log.e(TAG, "Service not found")
                handler.post { callbacks.onStatusChanged(BleStatus.ServiceNotFound) }
            }
        }

        override fun onCharacteristicRead(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            value: ByteArray,
            status: Int
        ) {
            if (characteristic.uuid == UUID_CHAR_UUID && status == BluetoothGatt.GATT_SUCCESS) {
                val key = deviceUuid
                // Only a byte-for-byte match with the stored device UUID lets the connection
                // proceed. Any other value marks the address as tried and drops the link.
                if (key != null && value.contentEquals(key)) {
                    Log.d(TAG, "UUID verified, reading version...")
                    val service = gatt.getService(SERVICE_UUID)
                    val versionChar = service?.getCharacteristic(VERSION_UUID)
                    if (versionChar != null) {
                        val ok = gatt.readCharacteristic(versionChar)
                        if (!ok) {
                            Log.w(TAG, "readCharacteristic(VERSION) returned false, treating as no version")
                            handler.post { callbacks.onFirmwareVersion("", appVersion) }
                            handler.post { callbacks.onStatusChanged(BleStatus.Connected) }
                        }
                    } else {
                        Log.d(TAG, "VERSION characteristic not found on ESP (old firmware)")
                        handler.post { callbacks.onFirmwareVersion("", appVersion) }
                        handler.post { callbacks.onStatusChanged(BleStatus.Connected) }
                    }
                } else {
                    Log.w(TAG, "UUID mismatch -- disconnecting")
                    triedAddresses.add(gatt.device.address)
                    handler.post { callbacks.onStatusChanged(BleStatus.WrongDevice) }
                    gatt.disconnect()
                }
            } else if (characteristic.uuid == VERSION_UUID) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    val version = String(value, Charsets.UTF_8).trim()
                    espVersion = version
                    Log.d(TAG, "ESP firmware version: $version, app bundled: $appVersion")
                    handler.post { callbacks.onFirmwareVersion(version, appVersion) }
                } else {
                    Log.w(TAG, "Version read failed (status=$status), treating as no version")
                    handler.post { callbacks.onFirmwareVersion("", appVersion) }
                }
                // Connected is reported after the version outcome, successful or failed, so
                // onFirmwareVersion is always posted first.
                handler.post { callbacks.onStatusChanged(BleStatus.Connected) }
            }
        }

        // Android 12 and older call this form, with the value in the characteristic.
        @Deprecated("Deprecated in Java")
        override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) =
            onCharacteristicRead(gatt, characteristic, characteristic.value ?: ByteArray(0), status)

        override fun onCharacteristicWrite(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            status: Int
        ) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.w(TAG, "Write failed (status=$status)")
                handler.post { callbacks.onStatusChanged(BleStatus.CommError) }
            }
        }

        override fun onCharacteristicChanged(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            value: ByteArray
        ) {
            if (characteristic.uuid == OTA_UUID && value.size >= 1) {
                val statusByte = value[0].toInt() and 0xFF
                val statusStr = when (statusByte) {
                    0x00 -> "ACK"
                    0x01 -> "NAK"
                    0x10 -> "COMPLETE"
                    0x11 -> "ERROR"
                    else -> "UNKNOWN(0x${statusByte.toString(16)})"
                }
                // Shadows the relay counter field. Stays 0 when the notification is shorter than 5
                // bytes. Bytes 00 00 00 01 2C decode as ACK with seq 300.
                var seq = 0
                if (value.size >= 5) {
                    seq = ((value[1].toInt() and 0xFF) shl 24) or
                          ((value[2].toInt() and 0xFF) shl 16) or
                          ((value[3].toInt() and 0xFF) shl 8) or
                          (value[4].toInt() and 0xFF)
                }
                Log.d(TAG, "OTA notify: status=$statusStr seq=$seq raw=${value.joinToString("") { "%02X".format(it) }}")
                // Posted to the main looper like every other callback, because GATT callbacks
                // arrive on a binder thread.
                handler.post { otaNotifyCallback?.onOtaNotify(statusByte, seq) }
            }
        }

        // Android 12 and older call this form, with the value in the characteristic.
        @Deprecated("Deprecated in Java")
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) =
            onCharacteristicChanged(gatt, characteristic, characteristic.value ?: ByteArray(0))
    }
}
