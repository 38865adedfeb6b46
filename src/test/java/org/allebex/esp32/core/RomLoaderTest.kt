/*
 * Checks RomLoader's byte helpers: SLIP framing, the XOR checksum over a byte range and splitting
 * data into blocks.
 */
package org.allebex.esp32.core

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class RomLoaderTest {

    private fun bytes(vararg v: Int) = ByteArray(v.size) { v[it].toByte() }

    @Test
    fun slipFramesAndEscapesTheEndAndEscapeBytes() {
        // 0xC0 inside the data becomes DB DC and 0xDB becomes DB DD, all between two C0 end bytes.
        assertArrayEquals(
            bytes(0xC0, 0x01, 0xDB, 0xDC, 0x02, 0xDB, 0xDD, 0xC0),
            RomLoader.slipEncode(bytes(0x01, 0xC0, 0x02, 0xDB)),
        )
    }

    @Test
    fun checksumIsEfXorEveryByte() {
        assertEquals(0xEF, RomLoader.checksum(ByteArray(0), 0, 0))
        // Offset 1 and length 2 skip the leading 0xFF.
        assertEquals(0xEF xor 0x12 xor 0x34, RomLoader.checksum(bytes(0xFF, 0x12, 0x34), 1, 2))
    }

    @Test
    fun writesSplitIntoBlocksWithOnlyPlainLastBlocksPadded() {
        val data = ByteArray(5) { (it + 1).toByte() }
        assertEquals(3, RomLoader.blockCount(data.size, 2))
        assertArrayEquals(bytes(3, 4), RomLoader.block(data, 1, 2, true))
        // Five bytes in blocks of two make three blocks; the last, a single 5, is filled with 0xFF
        // only when padding is asked for.
        assertArrayEquals(bytes(5, 0xFF), RomLoader.block(data, 2, 2, true))
        assertArrayEquals(bytes(5), RomLoader.block(data, 2, 2, false))
    }
}
