/*
 * Drives a flash job as a chain of step objects, each returned only by the step before it, so the
 * calls cannot come out of order. Connection resets and syncs, ConnectedChip identifies the chip,
 * DetectedChip loads the stub, and StubFlasher writes and resets. All steps share one RomLoader,
 * whose SLIP decoder state carries over between them, and one ProgressCallback for messages and
 * percentages. Timeouts are per command; only the flash begin command, which erases, gets the long
 * one.
 */
package org.allebex.esp32.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Properties;
import java.util.zip.Deflater;

import org.allebex.esp32.chip.ChipId;
import org.allebex.esp32.io.ProgressCallback;
import org.allebex.esp32.io.SerialTransport;

/**
 * Flashes an ESP32 through its ROM bootloader, step by step:
 * {@code connect(transport).withCallBack(callback)} resets the chip into download mode and syncs,
 * {@code chipDetect()} reads the chip magic, {@code loadStub()} uploads and starts the flasher stub,
 * whose {@code writeFlash} and {@code reset} do the rest. A failed step throws an IOException that
 * names the step.
 */
public final class EspFlasherApi {

    /**
     * Sync gives up after seven tries of 100 ms each, about 0.7 s of waiting on top of the reset
     * pulses.
     */
    private static final int SYNC_ATTEMPTS = 7;
    private static final long SYNC_TIMEOUT_MS = 100;
    private static final long COMMAND_TIMEOUT_MS = 3000;
    /** FLASH_BEGIN erases the region before it answers. */
    private static final long ERASE_TIMEOUT_MS = 30000;
    private static final long STUB_GREETING_TIMEOUT_MS = 3000;
    private static final long RESET_PULSE_MS = 100;
    private static final long BOOT_MODE_HOLD_MS = 50;
    private static final String STUB_RESOURCE = "flasher_stub.properties";
    private static final byte[] STUB_GREETING = {'O', 'H', 'A', 'I'};

    private EspFlasherApi() {
    }

    public static Connection connect(SerialTransport transport) {
        return new Connection(transport);
    }

    /** A serial link to a chip that is not in download mode yet. */
    public static final class Connection {
        private final SerialTransport transport;

        Connection(SerialTransport transport) {
            this.transport = transport;
        }

        /** Resets the chip into download mode and syncs with its ROM bootloader. */
        public ConnectedChip withCallBack(ProgressCallback callback) throws IOException {
            // One loader serves the whole job; every later step receives it from here.
            RomLoader loader = new RomLoader(transport);
            // DTR drives IO0 and RTS drives EN: hold EN low, then release it with IO0 low.
            transport.setControlLines(false, true);
            // EN is held low for RESET_PULSE_MS, and IO0 for BOOT_MODE_HOLD_MS after EN is
            // released; the last call releases both lines.
            pause(RESET_PULSE_MS);
            transport.setControlLines(true, false);
            pause(BOOT_MODE_HOLD_MS);
            transport.setControlLines(false, false);

            // A fixed 36-byte sync payload: four set bytes, then 32 bytes of 0x55.
            byte[] syncData = new byte[36];
            syncData[0] = 0x07;
            syncData[1] = 0x07;
            syncData[2] = 0x12;
            syncData[3] = 0x20;
            Arrays.fill(syncData, 4, syncData.length, (byte) 0x55);
            for (int attempt = 0; attempt < SYNC_ATTEMPTS; attempt++) {
                // Any response counts and its status is not checked. Further answers to earlier
                // attempts are skipped by later commands, because their op does not match.
                if (loader.command(RomLoader.SYNC, syncData, 0, SYNC_TIMEOUT_MS) != null) {
                    callback.onInfo("Synced with the ROM bootloader");
                    return new ConnectedChip(loader, callback);
                }
            }
            throw new IOException("SYNC: no answer from the ROM bootloader after " + SYNC_ATTEMPTS + " attempts");
        }
    }

    /** A chip in download mode, synced. */
    public static final class ConnectedChip {
        private final RomLoader loader;
        private final ProgressCallback callback;

        ConnectedChip(RomLoader loader, ProgressCallback callback) {
            this.loader = loader;
            this.callback = callback;
        }

        public DetectedChip chipDetect() throws IOException {
            // The register's content comes back in the response's value field, not in its data.
            int magic = loader.checkCommand("chip detect", RomLoader.READ_REG,
                    RomLoader.words(ChipId.MAGIC_REGISTER), 0, COMMAND_TIMEOUT_MS).value;
            ChipId chip = ChipId.fromMagic(magic);
            // For example, a magic of 0x1234 that no ChipId knows gives "chip detect: unknown chip
            // magic 0x1234".
            if (chip == null) throw new IOException("chip detect: unknown chip magic 0x" + Integer.toHexString(magic));
            callback.onInfo("Chip is " + chip.getReadableName());
            return new DetectedChip(loader, callback, chip);
        }
    }

    /** A detected chip, still in its ROM bootloader. */
    public static final class DetectedChip {
        private final RomLoader loader;
        private final ProgressCallback callback;
        private final ChipId chipId;

        DetectedChip(RomLoader loader, ProgressCallback callback, ChipId chipId) {
            this.loader = loader;
            this.callback = callback;
            this.chipId = chipId;
        }

        public ChipId getChipId() {
            return chipId;
        }

        /** Uploads the flasher stub to RAM, starts it, waits for its greeting and attaches the SPI flash. */
        public StubFlasher loadStub() throws IOException {
            Properties stub = new Properties();
            // The resource is looked up relative to this class's package, and the stream is closed
            // even if loading fails.
            try (InputStream in = EspFlasherApi.class.getResourceAsStream(STUB_RESOURCE)) {
                if (in == null) throw new IOException("stub: resource " + STUB_RESOURCE + " missing");
                stub.load(in);
            }
            // Integer.decode accepts "0x" hex or decimal addresses. Text is loaded before data,
            // and both are in RAM before MEM_END starts the stub.
            loadSegment(hex(stub.getProperty("text")), Integer.decode(stub.getProperty("text_start")));
            loadSegment(hex(stub.getProperty("data")), Integer.decode(stub.getProperty("data_start")));
            // Flag 0: run the loaded code from its entry point.
            loader.checkCommand("stub start", RomLoader.MEM_END,
                    RomLoader.words(0, Integer.decode(stub.getProperty("entry"))), 0, COMMAND_TIMEOUT_MS);
            // Frames other than the greeting are skipped until it arrives or the three-second
            // deadline passes; Math.max keeps the timeout from going negative.
            long deadline = System.currentTimeMillis() + STUB_GREETING_TIMEOUT_MS;
            byte[] frame;
            do {
                frame = loader.readFrame(Math.max(0, deadline - System.currentTimeMillis()));
                if (frame == null) throw new IOException("stub: no greeting after start");
            } while (!Arrays.equals(frame, STUB_GREETING));
            callback.onInfo("Stub running");
            // SPI_ATTACH takes two zero words. The flasher starts uncompressed, and
            // withCompression switches it.
            loader.checkCommand("SPI attach", RomLoader.SPI_ATTACH, RomLoader.words(0, 0), 0, COMMAND_TIMEOUT_MS);
            return new StubFlasher(loader, callback, false);
        }

        private void loadSegment(byte[] segment, int address) throws IOException {
            // For example, a 0x2000-byte segment is sent as two MEM_DATA blocks of 0x1800 and
            // 0x800 bytes; the last one is not padded.
            int blocks = RomLoader.blockCount(segment.length, RomLoader.RAM_BLOCK_SIZE);
            loader.checkCommand("stub upload begin", RomLoader.MEM_BEGIN,
                    RomLoader.words(segment.length, blocks, RomLoader.RAM_BLOCK_SIZE, address), 0, COMMAND_TIMEOUT_MS);
            for (int seq = 0; seq < blocks; seq++) {
                loader.dataBlock("stub upload", RomLoader.MEM_DATA,
                        RomLoader.block(segment, seq, RomLoader.RAM_BLOCK_SIZE, false), seq, COMMAND_TIMEOUT_MS);
            }
        }

        private static byte[] hex(String text) {
            // Two hex digits per byte; an odd trailing character is ignored because of the integer
            // division.
            byte[] bytes = new byte[text.length() / 2];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
            }
            return bytes;
        }
    }

    /** The flasher stub, running: writes flash, plain or zlib-compressed, and resets the chip. */
    public static final class StubFlasher {
        private final RomLoader loader;
        private final ProgressCallback callback;
        private final boolean compress;

        StubFlasher(RomLoader loader, ProgressCallback callback, boolean compress) {
            this.loader = loader;
            this.callback = callback;
            this.compress = compress;
        }

        /**
         * Returns a new flasher on the same loader and leaves this one unchanged.
         */
        public StubFlasher withCompression(boolean compress) {
            return new StubFlasher(loader, callback, compress);
        }

        public void writeFlash(int address, byte[] data) throws IOException {
            String step = (compress ? "compressed flash write" : "flash write") + " at 0x" + Integer.toHexString(address);
            // Compression happens before the blocks are counted, so blocks counts compressed
            // blocks while the begin command still gets the uncompressed length.
            byte[] payload = compress ? deflate(data) : data;
            // Empty plain data gives zero blocks: begin and end are sent with no data blocks and
            // no progress.
            int blocks = RomLoader.blockCount(payload.length, RomLoader.FLASH_WRITE_SIZE);
            loader.checkCommand(step + " begin", compress ? RomLoader.FLASH_DEFL_BEGIN : RomLoader.FLASH_BEGIN,
                    RomLoader.words(data.length, blocks, RomLoader.FLASH_WRITE_SIZE, address), 0, ERASE_TIMEOUT_MS);
            for (int seq = 0; seq < blocks; seq++) {
                // Plain blocks are padded with erased flash (0xFF); compressed ones are sent as they are.
                loader.dataBlock(step, compress ? RomLoader.FLASH_DEFL_DATA : RomLoader.FLASH_DATA,
                        RomLoader.block(payload, seq, RomLoader.FLASH_WRITE_SIZE, !compress), seq, COMMAND_TIMEOUT_MS);
                // For example, three blocks report 33.3, 66.7 and 100 percent.
                callback.onProgress(100f * (seq + 1) / blocks);
            }
            // Flag 1: stay in the loader; reset() restarts the chip.
            loader.checkCommand(step + " end", compress ? RomLoader.FLASH_DEFL_END : RomLoader.FLASH_END,
                    RomLoader.words(1), 0, COMMAND_TIMEOUT_MS);
            callback.onInfo("Wrote " + data.length + " bytes at 0x" + Integer.toHexString(address));
        }

        /** Pulses EN low with IO0 high, so the chip boots its flashed firmware. */
        public void reset() throws IOException {
            // Same line levels as the reset in withCallBack, without the IO0 hold, so the chip
            // starts normally.
            loader.transport().setControlLines(false, true);
            pause(RESET_PULSE_MS);
            loader.transport().setControlLines(false, false);
            callback.onInfo("Hard reset");
        }

        private static byte[] deflate(byte[] data) {
            // Deflater without nowrap writes zlib format, header and checksum included. The loop
            // drains output in 4096-byte chunks until all input is compressed, and end frees
            // native memory.
            Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
            deflater.setInput(data);
            deflater.finish();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            while (!deflater.finished()) out.write(buffer, 0, deflater.deflate(buffer));
            deflater.end();
            return out.toByteArray();
        }
    }

    private static void pause(long ms) throws IOException {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag and reports the interruption as an IOException, the one
            // failure type the steps throw.
            Thread.currentThread().interrupt();
            throw new IOException("interrupted", e);
        }
    }
}
