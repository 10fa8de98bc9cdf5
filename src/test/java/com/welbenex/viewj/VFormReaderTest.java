/*
 * Tests VFormReader by running its main on a sample forms file and checking the printed listing,
 * and by checking that opening a file without the expected header fails.
 */
package com.welbenex.viewj;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welbenex.viewj.vform.VFormReader;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VFormReaderTest {

	@Test
	void mainListsTheRecordsInKeyOrder(@TempDir Path dir) throws Exception {
		String file = FormsTestSupport.sampleFile(dir);
		// Capture main's output in a buffer. The finally block puts the old System.out back even
		// if main throws, so later tests still print normally.
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			VFormReader.main(new String[] { file });
		} finally {
			System.setOut(old);
		}
		// Decode with UTF-8, the same charset the capturing PrintStream encodes with.
		String listing = out.toString("UTF-8");
		assertTrue(listing.contains("Number of actual records: 11"), listing);
		assertTrue(listing.contains("Head form: ORDER"), listing);
		assertTrue(listing.contains("Field names: CUSTNO, NAME, ODATE, AMOUNT, NOTE"), listing);
		assertTrue(listing.contains("Message 1: Customer number is missing"), listing);
		assertTrue(listing.contains("Number of blocks displayed: 11"), listing);
		// Each index is where that record ID first appears. Ascending positions mean the listing
		// came out in key order.
		int k = listing.indexOf("Record ID: K");
		int l = listing.indexOf("Record ID: L");
		int m = listing.indexOf("Record ID: M");
		int p = listing.indexOf("Record ID: P");
		assertTrue(k < l && l < m && m < p, listing);
	}

	@Test
	void aFileWithoutTheHeaderIsRefused(@TempDir Path dir) throws Exception {
		Path file = dir.resolve("NOTFORMS");
		// Write 1024 zero bytes, so the file has content but no header.
		java.nio.file.Files.write(file, new byte[1024]);
		Exception e = org.junit.jupiter.api.Assertions.assertThrows(java.io.IOException.class,
				() -> new VFormReader(file.toString()));
		assertEquals("Unrecognized file format.", e.getMessage());
	}
}
