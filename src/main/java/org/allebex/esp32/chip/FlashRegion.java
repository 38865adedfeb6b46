/*
 * Names flash regions, each holding a fixed default start offset and length in bytes, read back
 * through two getters.
 */
package org.allebex.esp32.chip;

public enum FlashRegion {
    /**
     * Declaration order is not address order: BOOTLOADER ends at 0x1000 + 0x7000 = 0x8000, exactly
     * where PARTITION_TABLE begins.
     */
    BOOTLOADER(0x1000, 0x7000),
    APP_BOOTLOADER(0xE000, 0x2000),
    PARTITION_TABLE(0x8000, 0x1000),
    APP_0(0x10000, 0x1f0000),
    APP_1(0x210000, 0x1f0000),
    NVS(0x9000, 0x6000);  // Non-Volatile Storage (data partition)


    private final int defaultOffset;
    private final int defaultSize;

    public int getDefaultOffset() {
        return defaultOffset;
    }

    public int getDefaultSize() {
        return defaultSize;
    }

    FlashRegion(int offset, int size) {
        defaultOffset = offset;
        defaultSize = size;
    }
}
