/*
 * Maps the 32-bit value read from MAGIC_REGISTER during chip detection to a known chip; a chip may
 * accept more than one value.
 */
package org.allebex.esp32.chip;

import java.util.Set;

/**
 * The chips told apart by the magic value at {@link #MAGIC_REGISTER}.
 */
public enum ChipId {
    ESP32("ESP32", SetFactory.of(0x00f01d83)),
    ESP32_S2("ESP32-S2", SetFactory.of(0x000007c6)),
    ESP32_S3("ESP32-S3", SetFactory.of(0x00000009)),
    ESP32_C3("ESP32-C3", SetFactory.of(0x6921506f, 0x1b31506f));

    public static final int MAGIC_REGISTER = 0x40001000;

    private final String readableName;
    private final Set<Integer> magicValues;

    ChipId(String readableName, Set<Integer> magicValues) {
        this.readableName = readableName;
        this.magicValues = magicValues;
    }

    public String getReadableName() {
        return readableName;
    }

    /**
     * Null when no known chip has this magic value.
     */
    public static ChipId fromMagic(int magic) {
        for (ChipId chip : values()) {
            // Scans in declaration order and returns the first chip whose set holds the value.
            if (chip.magicValues.contains(magic)) return chip;
        }
        return null;
    }
}
