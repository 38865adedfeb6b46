/*
 * Runs the pairing dialogue with a module over its USB CDC serial link and reports a KeyResult.
 * Each public call goes through withLink: it opens the device, sets the line coding and DTR, runs
 * one series of command lines and closes the connection. exchange reads the module's state and
 * keeps, creates or rejects keys. overwrite forces the app's identity onto the module. The Failure
 * exception carries an Error out of nested steps to withLink, which returns it as the result.
 */
package nl.aldator.sylda

import android.content.Context
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.SecureRandom
import nl.aldator.sylda.SettingsActivity.KeyResult

/**
 * The app's side of the module firmware's pairing protocol on the USB serial link (115200 8N1):
 * text lines ending in '\n', one reply line to each command (see README).
 *
 *     GET               -> "<uuid-hex> <key-hex>", key "-" when the module has none
 *     KEY <key-hex>     -> OK | ERR
 *     ID <uuid-hex>     -> OK | ERR
 *     SERVER <uuid-hex> -> OK | ERR
 *
 * Runs blocking; call it off the main thread.
 */
class UsbKeyExchange(
    private val context: Context,
    private val usbManager: UsbManager,
    private val device: UsbDevice,
) {
    companion object {
        private const val BAUD_RATE = 115200
        private const val DATA_BITS: Byte = 8
        /**
         * GET is sent at most three times, each waiting up to REPLY_TIMEOUT_MS, so a silent module
         * fails after about six seconds.
         */
        private const val GET_ATTEMPTS = 3
        private const val REPLY_TIMEOUT_MS = 2000L
        private const val CONTROL_TIMEOUT_MS = 1000
        /**
         * 32 random bytes, written as 64 hex characters.
         */
        private const val KEY_BYTES = 32
    }

    /** A failed step, carrying the result that reports it. */
    private class Failure(val result: KeyResult.Error) : Exception()

    /**
     * Line framing over the transport. pending keeps any bytes after a line end for the next
     * readLine, so a reply split over several reads, or two replies in one read, are both handled.
     */
    private class Link(private val transport: UsbSerialTransport) {
        private val buffer = ByteArray(transport.readBufferSize())
        private val pending = StringBuilder()

        fun writeLine(line: String) {
            val bytes = "$line\n".toByteArray(Charsets.US_ASCII)
            transport.write(bytes, bytes.size)
        }

        /** The next line without its end, or null when none is complete within the timeout. */
        fun readLine(timeoutMs: Long): String? {
            val deadline = System.currentTimeMillis() + timeoutMs
            while (true) {
                val end = pending.indexOf("\n")
                if (end >= 0) {
                    // trim also strips a trailing '\r' and spaces, so "OK\r\n" reads as OK.
                    val line = pending.substring(0, end).trim()
                    pending.delete(0, end + 1)
                    return line
                }
                // The deadline is checked only between reads; a line already waiting in pending is
                // returned even after the deadline has passed.
                if (System.currentTimeMillis() >= deadline) return null
                val n = transport.read(buffer, buffer.size)
                pending.append(String(buffer, 0, n, Charsets.US_ASCII))
            }
        }
    }

    /**
     * Reads the module's UUID and key and decides: a module without a key is given a new one, a
     * key equal to the app's (or the app has none) is taken as it is, another key is a Conflict.
     * In client mode the module is also given the server's UUID.
     */
    fun exchange(appKey: String?): KeyResult? {
        val client = PrefsHelper.getDeviceMode(context) == "client"
        val serverUuid = PrefsHelper.getServerUuid(context)
        // Client mode needs a stored server UUID; without one it fails before the device is
        // opened.
        if (client && serverUuid == null) return KeyResult.Error(R.string.err_no_server_uuid)
        return withLink { link ->
            var reply: String? = null
            for (attempt in 1..GET_ATTEMPTS) {
                link.writeLine("GET")
                reply = link.readLine(REPLY_TIMEOUT_MS)
                if (reply != null) break
            }
            if (reply == null) throw Failure(KeyResult.Error(R.string.err_key_retries))
            val fields = reply.split(" ")
            // A valid reply has exactly two space-separated fields: an even-length hex UUID, then
            // either "-" or a 64-digit hex key, for example "a1b2 -".
            if (fields.size != 2 || !isHex(fields[0]) || (fields[1] != "-" && !isKey(fields[1]))) {
                throw Failure(KeyResult.Error(R.string.err_invalid_key))
            }
            val (espUuid, espKey) = fields
            // The keys are compared without regard to case. A Conflict returns from withLink at
            // once, so no SERVER line is sent.
            val key = when {
                espKey == "-" -> newKey().also { send(link, "KEY $it", R.string.err_set_key_write, R.string.err_key_not_ack) }
                appKey == null || espKey.equals(appKey, ignoreCase = true) -> espKey
                else -> return@withLink KeyResult.Conflict(espUuid, espKey)
            }
            // SERVER is sent only after the key is settled; a write failure and a missing ack both
            // report err_server_not_ack.
            if (client) send(link, "SERVER $serverUuid", R.string.err_server_not_ack, R.string.err_server_not_ack)
            KeyResult.Success(espUuid, key)
        }
    }

    /** Writes the app's UUID and key over the module's. */
    fun overwrite(appUuid: String?, appKey: String): KeyResult? = withLink { link ->
        if (appUuid != null) send(link, "ID $appUuid", R.string.err_set_id_write, R.string.err_uuid_not_ack)
        send(link, "KEY $appKey", R.string.err_set_key_write, R.string.err_key_not_ack)
        // With no app UUID only KEY is sent, and the Success carries an empty UUID.
        KeyResult.Success(appUuid.orEmpty(), appKey)
    }

    private fun send(link: Link, line: String, writeError: Int, ackError: Int) {
        try {
            link.writeLine(line)
        } catch (e: IOException) {
            throw Failure(KeyResult.Error(writeError))
        }
        // Any reply other than exactly OK fails with ackError, including ERR and a timeout's null.
        if (link.readLine(REPLY_TIMEOUT_MS) != "OK") throw Failure(KeyResult.Error(ackError))
    }

    /**
     * Opens the module's CDC serial link, runs block on it and closes it again. Null when the
     * device cannot be opened at all.
     */
    private fun withLink(block: (Link) -> KeyResult): KeyResult? {
        // Null only when the device cannot be opened; every other failure comes back as an Error.
        val connection = usbManager.openDevice(device) ?: return null
        try {
            val transport = UsbUtils.openCdcTransport(context, connection, device)
            // Line coding: baud rate (LE32), one stop bit, no parity, eight data bits.
            val lineCoding = ByteBuffer.allocate(7).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(BAUD_RATE).put(0).put(0).put(DATA_BITS).array()
            // Worked: 115200 is 0x0001C200, so the seven bytes are 00 C2 01 00 00 00 08.
            connection.controlTransfer(
                UsbUtils.CDC_REQUEST_TYPE, UsbUtils.CDC_SET_LINE_CODING, 0, 0,
                lineCoding, lineCoding.size, CONTROL_TIMEOUT_MS,
            )
            transport.setControlLines(dtr = true, rts = false)
            return block(Link(transport))
        } catch (e: Failure) {
            return e.result
        } catch (e: IOException) {
            return KeyResult.Error(R.string.err_generic, e.message)
        } finally {
            // Closed in every case, including after a Failure or an IOException.
            connection.close()
        }
    }

    /**
     * Empty and odd-length strings fail: "abc" is rejected, "0a" accepted.
     */
    private fun isHex(s: String) = s.isNotEmpty() && s.length % 2 == 0 && s.all { it in "0123456789abcdefABCDEF" }

    private fun isKey(s: String) = isHex(s) && s.length == 2 * KEY_BYTES

    private fun newKey(): String {
        val key = ByteArray(KEY_BYTES).also { SecureRandom().nextBytes(it) }
        // Each byte becomes two lowercase hex digits.
        return key.joinToString("") { "%02x".format(it) }
    }
}
