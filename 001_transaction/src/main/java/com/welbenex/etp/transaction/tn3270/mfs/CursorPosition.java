package com.welbenex.etp.transaction.tn3270.mfs;

import java.nio.ByteBuffer;

/**
 * A position on the 24x80 screen, 1-based row and column (the FMT notation), and its 3270 buffer
 * address. Columns past the row end continue on the next row.
 */
public final class CursorPosition {
    public static final int ROWS = 24;
    public static final int COLUMNS = 80;

    /** 12-bit address code: each 6-bit half of the address as a graphic byte. */
    private static final byte[] ADDRESS_CODES = {
        (byte) 0x40, (byte) 0xC1, (byte) 0xC2, (byte) 0xC3, (byte) 0xC4, (byte) 0xC5, (byte) 0xC6, (byte) 0xC7,
        (byte) 0xC8, (byte) 0xC9, (byte) 0x4A, (byte) 0x4B, (byte) 0x4C, (byte) 0x4D, (byte) 0x4E, (byte) 0x4F,
        (byte) 0x50, (byte) 0xD1, (byte) 0xD2, (byte) 0xD3, (byte) 0xD4, (byte) 0xD5, (byte) 0xD6, (byte) 0xD7,
        (byte) 0xD8, (byte) 0xD9, (byte) 0x5A, (byte) 0x5B, (byte) 0x5C, (byte) 0x5D, (byte) 0x5E, (byte) 0x5F,
        (byte) 0x60, (byte) 0x61, (byte) 0xE2, (byte) 0xE3, (byte) 0xE4, (byte) 0xE5, (byte) 0xE6, (byte) 0xE7,
        (byte) 0xE8, (byte) 0xE9, (byte) 0x6A, (byte) 0x6B, (byte) 0x6C, (byte) 0x6D, (byte) 0x6E, (byte) 0x6F,
        (byte) 0xF0, (byte) 0xF1, (byte) 0xF2, (byte) 0xF3, (byte) 0xF4, (byte) 0xF5, (byte) 0xF6, (byte) 0xF7,
        (byte) 0xF8, (byte) 0xF9, (byte) 0x7A, (byte) 0x7B, (byte) 0x7C, (byte) 0x7D, (byte) 0x7E, (byte) 0x7F};

    private final int address;

    private CursorPosition(int address) {
        // Wraps around the screen: row 25 column 1 is address 1920, which becomes 0; row 1 column
        // 0 becomes 1919, row 24 column 80.
        this.address = Math.floorMod(address, ROWS * COLUMNS);
    }

    public static CursorPosition fromFMT(int row, int column) {
        // Row 3 column 20 gives 2 * 80 + 19 = 179.
        return new CursorPosition((row - 1) * COLUMNS + column - 1);
    }

    /**
     * Reads a two-byte buffer address (12- or 14-bit). Returns null at the end of the record
     * (IAC or fewer than two bytes left) without consuming anything.
     */
    public static CursorPosition from3270DataStream(ByteBuffer b) {
        if (b.remaining() < 2 || b.get(b.position()) == (byte) 0xFF) {
            return null;
        }
        int b1 = b.get() & 0xFF;
        int b2 = b.get() & 0xFF;
        // First byte with its top two bits clear: a 14-bit binary address (0x00 0xB3 is 179).
        // Otherwise 6 bits from each byte: 0xC2 0xF3 gives 2 * 64 + 51 = 179.
        int address = (b1 & 0xC0) == 0 ? (b1 & 0x3F) << 8 | b2 : (b1 & 0x3F) << 6 | (b2 & 0x3F);
        // Both codings reach past the 1920 cells, so larger addresses are refused here.
        if (address >= ROWS * COLUMNS) {
            throw new IllegalArgumentException("buffer address " + address + " is outside the screen");
        }
        return new CursorPosition(address);
    }

    /** Writes the 12-bit coded address. */
    public void to32DataStream(ByteBuffer b) {
        // Address 179 writes the codes at index 2 and 51.
        b.put(ADDRESS_CODES[address >> 6 & 0x3F]);
        b.put(ADDRESS_CODES[address & 0x3F]);
    }

    public int getRow() {
        return address / COLUMNS + 1;
    }

    public int getColumn() {
        return address % COLUMNS + 1;
    }

    /** 0-based buffer address. */
    public int getAddress() {
        return address;
    }
}
