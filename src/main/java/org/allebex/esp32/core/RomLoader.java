/*
 * Frames every packet in SLIP, builds command packets of direction, op, length, checksum and data,
 * and matches responses by direction and op. readFrame and feed decode byte by byte, and their
 * state (inFrame, escaped, frame, unread) lasts between calls. A frame split across reads, or
 * several frames in one read, are therefore handled across commands. command returns raw
 * responses; checkCommand adds the status test, and dataBlock adds the data header and checksum.
 */
package org.allebex.esp32.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.allebex.esp32.io.SerialTransport;

/**
 * The serial protocol of the ESP32 ROM bootloader and of the flasher stub: SLIP framing, commands
 * with their checksum, and responses with their status bytes.
 */
final class RomLoader {

    static final int FLASH_BEGIN = 0x02;
    static final int FLASH_DATA = 0x03;
    static final int FLASH_END = 0x04;
    static final int MEM_BEGIN = 0x05;
    static final int MEM_END = 0x06;
    static final int MEM_DATA = 0x07;
    static final int SYNC = 0x08;
    static final int READ_REG = 0x0A;
    static final int SPI_ATTACH = 0x0D;
    static final int FLASH_DEFL_BEGIN = 0x10;
    static final int FLASH_DEFL_DATA = 0x11;
    static final int FLASH_DEFL_END = 0x12;

    static final int CHECKSUM_MAGIC = 0xEF;
    /** Block size of FLASH_DATA and FLASH_DEFL_DATA once the stub runs. */
    static final int FLASH_WRITE_SIZE = 0x4000;
    /** Block size of MEM_DATA while the ROM loads the stub. */
    static final int RAM_BLOCK_SIZE = 0x1800;

    private static final int SLIP_END = 0xC0;
    private static final int SLIP_ESC = 0xDB;
    private static final int SLIP_ESC_END = 0xDC;
    private static final int SLIP_ESC_ESC = 0xDD;
    /** Responses end with two status bytes: status (0 = success) and error code. */
    private static final int STATUS_BYTES = 2;

    /** A response: its 32-bit value field and its data, status bytes included. */
    static final class Response {
        final int value;
        final byte[] data;

        Response(int value, byte[] data) {
            this.value = value;
            this.data = data;
        }
    }

    private final SerialTransport transport;
    private final byte[] readBuffer;
    private final ByteArrayOutputStream frame = new ByteArrayOutputStream();
    private boolean inFrame;
    private boolean escaped;
    /**
     * Bytes from the last read that the decoder has not taken yet. They point into readBuffer and
     * are used up before the next read overwrites it.
     */
    private byte[] unread;
    private int unreadOffset;
    private int unreadLength;

    RomLoader(SerialTransport transport) {
        this.transport = transport;
        this.readBuffer = new byte[transport.readBufferSize()];
    }

    SerialTransport transport() {
        return transport;
    }

    static byte[] slipEncode(byte[] packet) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(packet.length + 2);
        // For example, {0x01, 0xC0} encodes as C0 01 DB DC C0.
        out.write(SLIP_END);
        for (byte b : packet) {
            int v = b & 0xFF;
            if (v == SLIP_END) {
                out.write(SLIP_ESC);
                out.write(SLIP_ESC_END);
            } else if (v == SLIP_ESC) {
                out.write(SLIP_ESC);
                out.write(SLIP_ESC_ESC);
            } else {
                out.write(v);
            }
        }
        out.write(SLIP_END);
        return out.toByteArray();
    }

    static int checksum(byte[] data, int offset, int length) {
        // For example, block {0x01, 0x02} gives 0xEF ^ 0x01 ^ 0x02 = 0xEC. Only data commands send
        // a checksum; the others pass 0.
        int sum = CHECKSUM_MAGIC;
        for (int i = offset; i < offset + length; i++) sum ^= data[i] & 0xFF;
        return sum;
    }

    /**
     * Block index of data split into blockSize pieces; with pad the last block is filled up to
     * blockSize with 0xFF (erased flash), as plain flash writes need.
     */
    static byte[] block(byte[] data, int index, int blockSize, boolean pad) {
        int from = index * blockSize;
        int to = Math.min(data.length, from + blockSize);
        // For example, with 10 bytes, blockSize 4 and index 2: from is 8 and to is 10. With pad
        // the copy runs to 12 and its last two bytes become 0xFF; without pad the block is two
        // bytes.
        byte[] block = Arrays.copyOfRange(data, from, pad ? from + blockSize : to);
        if (pad) Arrays.fill(block, to - from, blockSize, (byte) 0xFF);
        return block;
    }

    static int blockCount(int length, int blockSize) {
        // Rounds up: 0x4001 bytes in 0x4000-byte blocks gives 2, and zero bytes gives 0.
        return (length + blockSize - 1) / blockSize;
    }

    static byte[] words(int... values) {
        // Each value becomes four little-endian bytes; words(1, 2) is 01 00 00 00 02 00 00 00.
        ByteBuffer buffer = ByteBuffer.allocate(values.length * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (int v : values) buffer.putInt(v);
        return buffer.array();
    }

    /** Data-carrying command data: length, sequence number, two zero words, then the block. */
    static byte[] dataCommand(byte[] block, int seq) {
        byte[] header = words(block.length, seq, 0, 0);
        byte[] data = Arrays.copyOf(header, header.length + block.length);
        System.arraycopy(block, 0, data, header.length, block.length);
        return data;
    }

    void write(byte[] packet) throws IOException {
        byte[] encoded = slipEncode(packet);
        transport.write(encoded, encoded.length);
    }

    /** The next complete SLIP frame, or null when none arrives within timeoutMs. */
    byte[] readFrame(long timeoutMs) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (true) {
            // Leftover bytes are fed first, so a second frame from an earlier read is returned
            // without touching the transport.
            if (unread != null) {
                while (unreadOffset < unreadLength) {
                    byte[] complete = feed(unread[unreadOffset++]);
                    if (complete != null) return complete;
                }
                unread = null;
            }
            // The deadline is checked only before a read, so leftover bytes are always drained,
            // even with timeoutMs 0.
            if (System.currentTimeMillis() >= deadline) return null;
            int n = transport.read(readBuffer, readBuffer.length);
            if (n > 0) {
                unread = readBuffer;
                unreadOffset = 0;
                unreadLength = n;
            }
        }
    }

    private byte[] feed(byte b) {
        int v = b & 0xFF;
        if (!inFrame) {
            // Bytes outside a frame are dropped until an END opens one.
            if (v == SLIP_END) inFrame = true;
            return null;
        }
        if (escaped) {
            escaped = false;
            // After ESC, DC becomes END and DD becomes ESC; any other byte is kept as it is.
            frame.write(v == SLIP_ESC_END ? SLIP_END : v == SLIP_ESC_ESC ? SLIP_ESC : v);
        } else if (v == SLIP_ESC) {
            escaped = true;
        } else if (v == SLIP_END) {
            if (frame.size() == 0) return null; // back-to-back delimiters
            byte[] complete = frame.toByteArray();
            frame.reset();
            inFrame = false;
            return complete;
        } else {
            frame.write(v);
        }
        return null;
    }

    /**
     * Sends a command and waits for its response; null when none arrives within timeoutMs.
     * Responses to other commands (late SYNC answers) are skipped.
     */
    Response command(int op, byte[] data, int checksum, long timeoutMs) throws IOException {
        ByteBuffer packet = ByteBuffer.allocate(8 + data.length).order(ByteOrder.LITTLE_ENDIAN);
        // Request layout: direction 0x00, op, 16-bit data length, 32-bit checksum, then the data,
        // all little-endian.
        packet.put((byte) 0x00).put((byte) op).putShort((short) data.length).putInt(checksum).put(data);
        write(packet.array());
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (true) {
            byte[] frame = readFrame(Math.max(0, deadline - System.currentTimeMillis()));
            if (frame == null) return null;
            // Only a response (direction 0x01) to this op with a full 8-byte header is taken;
            // anything else is skipped until the deadline.
            if (frame.length < 8 || frame[0] != 0x01 || (frame[1] & 0xFF) != op) continue;
            ByteBuffer in = ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN);
            int size = in.getShort(2) & 0xFFFF;
            int value = in.getInt(4);
            // The size field is clamped to the frame, so a short frame yields fewer bytes instead
            // of an exception.
            return new Response(value, Arrays.copyOfRange(frame, 8, Math.min(frame.length, 8 + size)));
        }
    }

    /** A command whose response must arrive and report success; otherwise IOException naming step. */
    Response checkCommand(String step, int op, byte[] data, int checksum, long timeoutMs) throws IOException {
        Response response = command(op, data, checksum, timeoutMs);
        if (response == null) throw new IOException(step + ": no response");
        if (response.data.length < STATUS_BYTES) throw new IOException(step + ": response without status");
        // The status bytes are the last two of the data. For example, data ending 01 05 fails with
        // "status 1, error 0x5".
        int status = response.data[response.data.length - STATUS_BYTES] & 0xFF;
        int error = response.data[response.data.length - STATUS_BYTES + 1] & 0xFF;
        if (status != 0) {
            throw new IOException(step + " failed (status " + status + ", error 0x" + Integer.toHexString(error) + ")");
        }
        return response;
    }

    /** A data-carrying command: block with its header and checksum. */
    void dataBlock(String step, int op, byte[] block, int seq, long timeoutMs) throws IOException {
        // The checksum covers only the block, not the 16-byte header that dataCommand adds.
        checkCommand(step + " block " + seq, op, dataCommand(block, seq), checksum(block, 0, block.length), timeoutMs);
    }
}
