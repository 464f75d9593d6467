package app.palette;

/**
 * CRC utility to update the checksum values of PNG chunks.
 */
final class Crc32Util {
    /** Table of CRCs of all 8-bit messages. */
    private static int[] crcTable;

    /**
     * Builds the CRC table.
     */
    private static void buildCrcTable() {
        int currentEntry, temp, bit;
        // Filled before it is published, so another thread never sees a half-built table.
        int[] table = new int[256];
        for (currentEntry = 0; currentEntry < 256; currentEntry++) {
            temp = currentEntry;
            for (bit = 0; bit < 8; bit++) {
                if ((temp & 1) == 1) {
                    // 0xedb88320 is the bit-reversed CRC-32 polynomial used by PNG and zlib. Bits
                    // are shifted right, so the least significant bit is processed first.
                    temp = 0xedb88320 ^ (temp >>> 1);
                } else {
                    temp = (temp >>> 1);
                }
            }
            // Each entry is the CRC register after eight shifts of one byte value, which lets
            // updateCrc consume a whole byte per step.
            table[currentEntry] = temp;
        }
        crcTable = table;
    }

    /**
     * Runs the CRC register over the given bytes, starting from all ones,
     * without the final inversion.
     * @param buf The array of bytes of which to calculate the checksum
     * @param offset Starting offset into buf
     * @param len Number of bytes to process
     * @return Uninverted CRC register value
     */
    private static int updateCrc(byte[] buf, int offset, int len) {
        int n, crc;
        crc = 0xffffffff;
        // The table is built on the first call only, then reused.
        if (crcTable == null) {
            buildCrcTable();
        }
        for (n = offset; n < len + offset; n++) {
            // buf[n] sign-extends to int, but the & 0xff mask keeps only the low byte, so bytes
            // above 0x7f index correctly.
            crc = crcTable[(crc ^ buf[n]) & 0xff] ^ (crc >>> 8);
        }
        return crc;
    }

    /**
     * Calculates the CRC32 checksum
     * @param buf The array of bytes of which to calculate the checksum
     * @param offset Starting offset into buf
     * @param len Number of bytes to process
     * @return CRC32 checksum
     */
    static int crc32(byte[] buf, int offset, int len) {
        // XOR with all ones applies the final inversion that updateCrc leaves out.
        return updateCrc(buf, offset, len) ^ 0xffffffff;
    }
    
    /**
     * No instantiation.
     */
    private Crc32Util() {
    }
    
}
