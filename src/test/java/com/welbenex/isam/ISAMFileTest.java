/*
 * Runs the ISAM calls against a real file, built in a temporary folder before each test and closed
 * after it. Each test starts from three records written out of key order, so reads through readAll
 * show the index order. Calls return int codes, 0 for success and -1 for failure; details are in
 * the static ISAM.iserrno and isrecnum and in the getStat1/getStat2 status characters, which the
 * checks read right after each call.
 */
package com.welbenex.isam;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Indexed files through {@link ISAM} over the isamj stand-in (stubs/isam): 20-byte records, a
 * unique primary key on bytes 0-3 and, where added, a second index on bytes 5-10.
 */
class ISAMFileTest implements ISAMConstants {

    /**
     * ISNODUPS makes CODE unique; NAME allows duplicate keys, as the two apples below need.
     */
    private static final ISAMKey CODE = new ISAMKey(ISNODUPS).addPart(0, 4, CHARTYPE);
    private static final ISAMKey NAME = new ISAMKey(ISDUPS).addPart(5, 6, CHARTYPE);

    @TempDir
    Path dir;
    /**
     * The descriptor returned by isbuild, used by every call in a test and closed in close.
     */
    private int fd;

    @BeforeEach
    void build() {
        assertTrue(ISAM.isNativeLibraryAvailable(), "isamj not loaded from java.library.path");
        // Opens the file for input and output with an exclusive lock.
        fd = ISAM.isbuild(dir.resolve("items").toString(), 20, CODE, ISINOUT + ISEXCLLOCK);
        assertTrue(fd >= 0, "isbuild: iserrno " + ISAM.iserrno);
        write("0003 cherry", "0001 apple", "0002 banana");
    }

    @AfterEach
    void close() {
        assertEquals(0, ISAM.isclose(fd));
    }

    private static ISAMRecord record(final String text) {
        // Pads the text to the 20-byte record length with blanks, so a key-only record such as
        // "0001" is blank after the key.
        return new ISAMRecord(String.format("%-20s", text).getBytes(StandardCharsets.US_ASCII));
    }

    private void write(final String... texts) {
        for (final String text : texts) {
            assertEquals(0, ISAM.iswrite(fd, record(text)), text);
        }
    }

    /** Starts at the first key of the index and reads ISNEXT up to the end of the file. */
    private List<String> readAll(final ISAMKey key) {
        final ISAMRecord rec = new ISAMRecord(new byte[20]);
        final List<String> texts = new ArrayList<>();
        // isstart only sets the position, so the first ISNEXT read returns the first record. The
        // loop ends on the first non-zero result, at end of file.
        assertEquals(0, ISAM.isstart(fd, key, 0, rec, ISFIRST));
        while (ISAM.isread(fd, rec, ISNEXT) == 0) {
            texts.add(new String(rec.data, StandardCharsets.US_ASCII).trim());
        }
        return texts;
    }

    @Test
    void writesReadsInKeyOrderRewritesAndDeletes() {
        assertEquals(List.of("0001 apple", "0002 banana", "0003 cherry"), readAll(CODE));

        assertEquals(0, ISAM.isrewrite(fd, record("0002 BANANA")));
        // A delete needs only the key bytes of the record.
        assertEquals(0, ISAM.isdelete(fd, record("0001")));
        assertEquals(List.of("0002 BANANA", "0003 cherry"), readAll(CODE));

        final ISAMRecord rec = record("0003");
        assertEquals(0, ISAM.isread(fd, rec, ISEQUAL));
        assertEquals("0003 cherry", new String(rec.data, StandardCharsets.US_ASCII).trim());
        // After this read, isrecnum is 1 for cherry, the highest key but the first record written.
        assertEquals(1, ISAM.isrecnum, "cherry was written first");
    }

    @Test
    void duplicateKeyOnUniqueIndexIsRefused() {
        // Key 0002 is already in the file, so the write fails.
        assertEquals(-1, ISAM.iswrite(fd, record("0002 other")));
        assertEquals(EDUPL, ISAM.iserrno);
        assertEquals('2', ISAM.getStat1());
        assertEquals('2', ISAM.getStat2());
        assertEquals(List.of("0001 apple", "0002 banana", "0003 cherry"), readAll(CODE));
    }

    @Test
    void readingPastTheEndSetsEndOfFile() {
        assertEquals(3, readAll(CODE).size());
        // Once readAll has reached the end, a further ISNEXT fails again with EENDFILE and status
        // '1'.
        assertEquals(-1, ISAM.isread(fd, new ISAMRecord(new byte[20]), ISNEXT));
        assertEquals(EENDFILE, ISAM.iserrno);
        assertEquals('1', ISAM.getStat1());
        assertEquals(-1, ISAM.isread(fd, record("0009"), ISEQUAL));
        assertEquals(ENOREC, ISAM.iserrno);
    }

    @Test
    void readsBySecondIndex() {
        // The second apple is written before the index is added, so the new index must take in
        // both apples.
        write("0004 apple");
        assertEquals(0, ISAM.isaddindex(fd, NAME));
        // By NAME, apple sorts before banana and cherry, and the two apples come back as 0001 then
        // 0004.
        assertEquals(List.of("0001 apple", "0004 apple", "0002 banana", "0003 cherry"), readAll(NAME));

        // Only the NAME bytes are filled; after readAll(NAME), the ISEQUAL lookup matches on them.
        final ISAMRecord rec = record("     banana");
        assertEquals(0, ISAM.isread(fd, rec, ISEQUAL));
        assertEquals("0002 banana", new String(rec.data, StandardCharsets.US_ASCII).trim());
        // Adding NAME a second time fails with EKEXISTS.
        assertEquals(-1, ISAM.isaddindex(fd, NAME));
        assertEquals(EKEXISTS, ISAM.iserrno);
    }

    @Test
    void uniqueIdReachesTheCallerPastTheIntRange() {
        final long[] id = new long[1];
        // 3,000,000,000 is above Integer.MAX_VALUE (2,147,483,647), so the id comes back through a
        // long array; each isuniqueid call returns the next value.
        assertEquals(0, ISAM.issetunique(fd, 3_000_000_000L));
        assertEquals(0, ISAM.isuniqueid(fd, id));
        assertEquals(3_000_000_000L, id[0]);
        assertEquals(0, ISAM.isuniqueid(fd, id));
        assertEquals(3_000_000_001L, id[0]);
    }
}
