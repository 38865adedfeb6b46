/*
 * Sends a firmware image from app assets to a BLE peer through BleRelayManager, one acknowledged
 * chunk at a time, then checks it with a SHA-256 digest. loadFirmware must run first: it reads the
 * image and fixes the chunk payload size from the relay's negotiated MTU, and performOta reads
 * both fields. performOta runs on the IO dispatcher and registers a notify callback that sets
 * local flags. It polls those flags with timeouts while it writes the start packet, the chunks,
 * the hash and finally a reboot byte. Progress, completion and errors go to an OtaCallback on the
 * Main dispatcher, and the notify callback is unregistered on every exit after it was set.
 */
package nl.aldator.sylda

import android.content.Context
import android.util.Log
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/**
 * OTA (Over-The-Air) firmware update manager
 *
 * Handles firmware transfer from Android to the ESP via BLE.
 * Protocol:
 * 1. Send OTA_START packet: 0x10 + firmware_size (4 bytes big-endian)
 * 2. For each chunk:
 * - Send chunk_index (4 bytes BE) + chunk_data
 * - Wait for notification: 0x00 = ACK, 0x01 = NAK
 * 3. After all chunks: send SHA256 hash (32 bytes)
 * 4. Wait for final notification: 0x10 = COMPLETE, 0x11 = ERROR
 * 5. On COMPLETE: send 0xFF reboot confirmation
 */
class OtaManager(
    private val context: Context,
    private val relayManager: BleRelayManager
) {
    /**
     * All timeouts are in milliseconds, and MAX_RETRIES bounds both the start packet writes and
     * each chunk's send-and-wait attempts.
     */
    companion object {
        private const val TAG = "OtaManager"
        private const val OTA_CHUNK_TIMEOUT_MS = 2000L
        private const val OTA_FINAL_TIMEOUT_MS = 10000L
        private const val OTA_START_TIMEOUT_MS = 10000L
        private const val MAX_RETRIES = 3
        private const val OTA_ESP_MAX_CHUNK = 500
        private const val OTA_CMD_START: Byte = 0x10
    }

    /**
     * performOta makes every call on the Main dispatcher; percent only reaches 100 just before
     * onComplete.
     */
    interface OtaCallback {
        fun onProgress(percent: Int, message: String)
        fun onComplete()
        fun onError(message: String)
    }

    /**
     * Null until loadFirmware succeeds; while it is null, performOta reports an error and returns
     * false.
     */
    private var firmwareData: ByteArray? = null
    /**
     * Payload bytes per chunk, not counting the 4-byte sequence header; loadFirmware replaces it
     * from the MTU.
     */
    private var chunkDataSize: Int = 248

    /**
     * Subtracts 7 from the MTU and clamps to 20..500: MTU 255 gives 248, MTU 23 gives 16, which is
     * raised to 20, and MTU 517 gives 510, which is capped at 500.
     */
    private fun calculateChunkSize(mtu: Int): Int {
        val maxWriteSize = mtu - 7
        return maxWriteSize.coerceIn(20, OTA_ESP_MAX_CHUNK)
    }

    /**
     * Reads the whole asset into memory and takes the MTU at this moment, so the MTU should
     * already be negotiated. On any exception it logs and returns false, and firmwareData keeps
     * its previous value because the assignment happens only after a full read.
     */
    fun loadFirmware(assetPath: String = "firmware/firmware.bin"): Boolean {
        return try {
            firmwareData = context.assets.open(assetPath).use { it.readBytes() }
            chunkDataSize = calculateChunkSize(relayManager.negotiatedMtu)
            Log.d(TAG, "Loaded firmware from $assetPath: ${firmwareData!!.size} bytes, chunkDataSize=$chunkDataSize")
            true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to load firmware from $assetPath", e)
            false
        }
    }

    /**
     * Returns true only when the peer answers COMPLETE after the hash; every later failure calls
     * onError and returns false.
     */
    suspend fun performOta(callback: OtaCallback): Boolean = withContext(Dispatchers.IO) {
        val firmware = firmwareData
            ?: run {
                withContext(Dispatchers.Main) { callback.onError("Firmware niet geladen") }
                return@withContext false
            }

        // The digest over the whole image is computed up front and sent after the last chunk.
        val sha256 = MessageDigest.getInstance("SHA-256").digest(firmware)
        // The notify callback sets these flags and the wait loops below poll them. The chunk flags
        // are cleared before each send attempt and finalStatusReceived before the hash, while
        // finalStatus stays -1 unless a final status arrives.
        var chunkAckReceived = false
        var chunkNakReceived = false
        var finalStatusReceived = false
        var finalStatus = -1

        val notifyCallback = object : BleRelayManager.OtaNotifyCallback {
            // Only the four listed status codes change state and any other is ignored; seq is only
            // logged and never matched against the chunk being sent.
            override fun onOtaNotify(status: Int, seq: Int) {
                Log.d(TAG, "OTA notify received: status=0x${status.toString(16)} seq=$seq (0x00=ACK, 0x01=NAK, 0x10=COMPLETE, 0x11=ERROR)")
                when (status) {
                    0x00 -> chunkAckReceived = true
                    0x01 -> chunkNakReceived = true
                    0x10 -> { finalStatusReceived = true; finalStatus = 0x10 }
                    0x11 -> { finalStatusReceived = true; finalStatus = 0x11 }
                }
            }
        }
        relayManager.setOtaNotifyCallback(notifyCallback)

        try {
            withContext(Dispatchers.Main) { callback.onProgress(0, "OTA starten...") }

            // Start packet: CMD(1) + FirmwareSize(4), big-endian
            val startPacket = ByteBuffer.allocate(5).order(ByteOrder.BIG_ENDIAN).apply {
                put(OTA_CMD_START)
                // For a 1000-byte image the packet is 10 00 00 03 E8.
                putInt(firmware.size)
            }

            var startSent = false
            // Retries only failed writes, up to three times with 500 ms between them; the code
            // waits for no reply to this packet.
            for (attempt in 1..MAX_RETRIES) {
                val result = relayManager.sendOtaData(startPacket.array())
                if (result) {
                    Log.d(TAG, "OTA start packet sent on attempt $attempt")
                    startSent = true
                    break
                }
                Log.w(TAG, "OTA start packet failed attempt $attempt, retrying...")
                delay(500)
            }
            if (!startSent) {
                relayManager.setOtaNotifyCallback(null)
                withContext(Dispatchers.Main) { callback.onError("OTA mislukt: start packet niet verzonden") }
                return@withContext false
            }

            // Always wait out the full start timeout before sending chunks
            try {
                // The loop never ends by itself, so the timeout always fires after 10 seconds and
                // the empty catch turns it into the normal exit; notifications that arrive
                // meanwhile are not checked.
                withTimeout(OTA_START_TIMEOUT_MS) {
                    while (true) {
                        delay(100)
                        ensureActive()
                    }
                }
            } catch (e: TimeoutCancellationException) {
            }

            // Ceiling division: 1000 bytes in 248-byte chunks gives (1000 + 247) / 248 = 5 chunks,
            // and the last one carries 8 bytes.
            val totalChunks = (firmware.size + chunkDataSize - 1) / chunkDataSize
            var offset = 0
            var chunkIndex = 0

            while (offset < firmware.size) {
                val dataToSend = minOf(firmware.size - offset, chunkDataSize)
                // Chunk layout: seq(4 BE) + data(N)
                val chunkData = ByteBuffer.allocate(4 + dataToSend).order(ByteOrder.BIG_ENDIAN).apply {
                    putInt(chunkIndex)
                    put(firmware, offset, dataToSend)
                }

                // A false write also uses up an attempt, so three failed writes end the update
                // without any wait.
                for (attempt in 0 until MAX_RETRIES) {
                    chunkAckReceived = false
                    chunkNakReceived = false
                    val writeStart = relayManager.sendOtaData(chunkData.array())
                    if (!writeStart) {
                        Log.w(TAG, "writeCharacteristic returned false for chunk $chunkIndex, retrying")
                        delay(100)
                        continue
                    }
                    Log.d(TAG, "Sent chunk $chunkIndex/$totalChunks (${dataToSend} bytes) attempt ${attempt + 1}")

                    // Wait for ACK or NAK: ESP sends notify(0x00) for ACK, notify(0x01) for NAK
                    try {
                        // Exits as soon as either flag is set, or after 2 seconds; a NAK and a
                        // timeout are treated alike and lead to a resend of the same chunk.
                        withTimeout(OTA_CHUNK_TIMEOUT_MS) {
                            while (!chunkAckReceived && !chunkNakReceived) {
                                delay(50)
                                ensureActive()
                            }
                        }
                    } catch (e: TimeoutCancellationException) {
                        Log.w(TAG, "Timeout waiting for ACK/NAK on chunk $chunkIndex")
                    }

                    if (chunkAckReceived) break
                    // NAK or timeout: resend the chunk
                    Log.w(TAG, "Chunk $chunkIndex NAK/timeout, retry ${attempt + 1}/$MAX_RETRIES")
                }

                // Reached after three attempts without an ACK.
                if (!chunkAckReceived) {
                    relayManager.setOtaNotifyCallback(null)
                    withContext(Dispatchers.Main) { callback.onError("OTA mislukt: chunk $chunkIndex geen ACK na $MAX_RETRIES pogingen") }
                    return@withContext false
                }

                // Uses the offset before this chunk is added, so the first chunk reports 0, and
                // with 1000 bytes the fifth chunk (offset 992) reports 98; 100 is kept for
                // success.
                val progressPct = (offset.toFloat() / firmware.size * 99).toInt().coerceAtMost(99)
                withContext(Dispatchers.Main) {
                    callback.onProgress(progressPct, "OTA bezig: ${chunkIndex + 1}/$totalChunks")
                }

                offset += dataToSend
                chunkIndex++
            }

            withContext(Dispatchers.Main) { callback.onProgress(99, "Hash verifiëren...") }

            // Send SHA256 and wait for final ESP response (0x10=COMPLETE, 0x11=ERROR)
            finalStatusReceived = false
            Log.d(TAG, "Sending SHA256 hash (${sha256.size} bytes) to ESP")
            // The write result is only logged; the final notification decides the outcome.
            val sha256Result = relayManager.sendOtaData(sha256)
            Log.d(TAG, "SHA256 write result: $sha256Result")

            try {
                // If no final status arrives within 10 seconds, finalStatus stays -1 and the else
                // branch reports a verification error.
                withTimeout(OTA_FINAL_TIMEOUT_MS) {
                    while (!finalStatusReceived) {
                        delay(100)
                        ensureActive()
                    }
                }
            } catch (e: TimeoutCancellationException) {
                Log.w(TAG, "Timeout waiting for final OTA status after SHA256")
            }

            Log.d(TAG, "Final status: received=$finalStatusReceived status=$finalStatus (0x10=COMPLETE, 0x11=ERROR)")
            // Unregistered before the reboot byte is written, so later notifications are not seen
            // here.
            relayManager.setOtaNotifyCallback(null)

            // Only 0x10 counts as success; 0x11 and -1 from a timeout both go to the error branch.
            if (finalStatus == 0x10) {
                // SHA256 confirmed: send 0xFF reboot confirmation
                Log.d(TAG, "ESP confirmed SHA256 OK, sending 0xFF reboot confirmation")
                val rebootData = byteArrayOf(0xFF.toByte())
                // The write result is only logged, and success is reported regardless.
                val ackResult = relayManager.sendOtaData(rebootData)
                Log.d(TAG, "0xFF write result: $ackResult")
                withContext(Dispatchers.Main) {
                    callback.onProgress(100, "Herstart...")
                    callback.onComplete()
                }
                return@withContext true
            } else {
                withContext(Dispatchers.Main) { callback.onError("OTA mislukt: ESP SHA256 verificatie fout") }
                return@withContext false
            }

        } catch (e: Exception) {
            // Any exception thrown during the exchange, including from relay writes, ends here
            // with the callback cleared and false returned.
            relayManager.setOtaNotifyCallback(null)
            withContext(Dispatchers.Main) {
                callback.onError("OTA fout: ${e.message}")
            }
            false
        }
    }
}
