/*
 * Abstracts a serial port so flashing code can exchange raw bytes and toggle DTR and RTS through
 * one interface, without depending on any concrete port class.
 */
package org.allebex.esp32.io;

import java.io.IOException;

/**
 * A serial link to the chip: raw bytes both ways plus the DTR and RTS lines, which drive the
 * chip's IO0 (boot mode) and EN (reset) pins.
 */
public interface SerialTransport {

    /**
     * Reads up to length bytes into buffer and returns how many arrived; 0 when none did before
     * the link's own timeout.
     */
    int read(byte[] buffer, int length);

    void write(byte[] buffer, int length) throws IOException;

    void setControlLines(boolean dtr, boolean rts);

    int readBufferSize();
}
