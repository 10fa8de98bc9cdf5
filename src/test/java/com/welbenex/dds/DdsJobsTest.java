/*
 * Exercises the display-file code at three levels. DDSFile parses DDS source into record, field
 * and keyword objects. DDSController shows records, fills them with field and indicator values,
 * and reads back what DdsKeys typed, and it also writes, rewrites and reads subfile records by
 * relative record number. AS400Console turns a field's message IDs into text. The controller tests
 * follow one order per record: open, setCurrentRecord, set values, write, press keys, read. Each
 * ends with close in a finally block, so the screen is released even when an assertion fails.
 */
package com.welbenex.dds;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welbenex.term.GUIHandler;

import java.awt.event.KeyEvent;
import java.math.BigDecimal;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The jobs of 012_dds: parse DDS source, run a record on the screen through DDSController, run a
 * subfile, look up ERRMSGID text. The screen works headless; under a display it shows a window.
 */
@Timeout(60)
class DdsJobsTest {

    static final String SIGNON = "dds/signon.dds";
    /**
     * CUSTLIST holds the CUSTSFL subfile, its CUSTCTL control record, and the CUSTMSG and CUSTQTY
     * records that the message tests use.
     */
    static final String CUSTLIST = "dds/custlist.dds";

    @Test
    void parsesRecordsFieldsConditioningAndSubfile() {
        // Both DDSFile uses pass false as the second argument; exists() confirms the source was
        // found before its structure is inspected.
        DDSFile dds = new DDSFile(CUSTLIST, false);
        assertTrue(dds.exists());
        assertTrue(dds.getDisplayFileObject().getDisplaySizeAttributes().isPrimaryDisplaySize24x80());

        DisplayRecordObject sfl = dds.getDisplayRecordObject("CUSTSFL");
        assertTrue(sfl.getSubfileRecord());
        DisplayRecordObject ctl = dds.getDisplayRecordObject("CUSTCTL");
        assertEquals("CUSTSFL", ctl.getSubfileControlRecord());
        assertEquals("CUSTSFL", dds.getFirstRecordsFormatName());        // after reading CUSTCTL by name
        assertEquals(20, ctl.getSubfileSize());
        assertEquals(5, ctl.getSubfilePage());
        // Indicator numbers that the control record's keywords are conditioned on; the expected
        // string fixes both the content and the order.
        assertEquals("[31, 90]", ctl.getOptionIndicators().toString());
        // Indicators are indexed by their number, so ind[31] is indicator 31.
        boolean[] ind = new boolean[100];
        // With indicator 31 off, the N31-conditioned SFLDSP applies and one conditioned property
        // comes back. With 31 on, the method returns null rather than an empty array.
        assertEquals(1, ctl.getSubfileDisplay(ind, null).length);          // N31 SFLDSP
        ind[31] = true;
        assertNull(ctl.getSubfileDisplay(ind, null));

        // Index 2 must be CUSTNAME, so reordering the fields in the DDS source breaks this lookup
        // and the ones below.
        DisplayFieldObject name = sfl.getFields()[2];
        assertEquals("CUSTNAME", name.getDDSField().getName());
        assertEquals(20, name.getDDSField().getLength());
        DDSStatement[] kws = name.getDDSField().getStatements();
        // A statement stores its keyword as an index into KEYWORDS; the three statements of
        // CUSTNAME carry three forms of conditioning.
        assertEquals("COLOR", DDSStatement.KEYWORDS[kws[0].getKeywordIndex()]);
        assertArrayEquals(new int[] {61}, kws[0].getConditioningAsIntTokens());
        assertArrayEquals(new int[] {103, 61, 100, 62}, kws[1].getConditioningAsIntTokens()); // N61 62
        assertArrayEquals(new int[] {63, 101, 64}, kws[2].getConditioningAsIntTokens());      // 63 / O 64

        // a constant continued with '-' keeps the blanks of the next line
        DisplayFieldObject header = ctl.getFields()[2];
        assertEquals("Opt  Cust  Name                    Balance", header.getDefault());
    }

    @Test
    void controllerWritesARecordAndReadsItBack() {
        // The controller takes the DDS path, and open must succeed first; write and read report
        // success as ERROR_OK instead of throwing.
        DDSController c = new DDSController(SIGNON);
        assertTrue(c.open());
        try {
            c.setCurrentRecord("SIGNON");
            // setCurrentRecord comes first so that the field names resolve against SIGNON.
            assertTrue(c.setFieldValue("USERID", "alice"));
            assertEquals(DDSController.ERROR_OK, c.write());

            DdsKeys.press(c, KeyEvent.VK_TAB);           // to PASSWD
            DdsKeys.type(c, "secret");
            // Enter ends the input; the queued keys are taken by the following read, not when they
            // are pressed.
            DdsKeys.press(c, KeyEvent.VK_ENTER);
            assertEquals(DDSController.ERROR_OK, c.read());

            assertEquals("alice", c.getFieldValueAsString("USERID").trim());
            assertEquals("SECRET", c.getFieldValueAsString("PASSWD").trim());  // upper-cased input
            assertFalse(c.getIndicatorValue(3));

            assertTrue(c.close());                       // closed and opened again: a new screen
            assertTrue(c.open());
            c.setCurrentRecord("SIGNON");
            assertEquals(DDSController.ERROR_OK, c.write());
            DdsKeys.press(c, KeyEvent.VK_ENTER);
            // The second round presses only Enter and read still succeeds, so a reopened
            // controller accepts a fresh write/read cycle.
            assertEquals(DDSController.ERROR_OK, c.read());
        } finally {
            // This close runs after the inner close/open pair and must succeed too, which releases
            // the reopened screen.
            assertTrue(c.close());
        }
    }

    @Test
    void subfileWriteRewriteReadAndNextModified() {
        DDSController c = new DDSController(CUSTLIST);
        assertTrue(c.open());
        try {
            c.setCurrentRecord("CUSTSFL");
            String[] names = {"ACME", "GLOBEX", "INITECH"};
            // Relative record numbers start at 1, and every pass refills all four fields before
            // writeSubfile. Records 1 to 3 get customer numbers 101 to 103 and the names in array
            // order.
            for (int rrn = 1; rrn <= 3; rrn++) {
                c.setFieldValue("OPT", " ");
                c.setFieldValue("CUSTNO", Integer.valueOf(100 + rrn));
                c.setFieldValue("CUSTNAME", names[rrn - 1]);
                c.setFieldValue("BALANCE", new BigDecimal("12.50"));
                assertEquals(DDSController.ERROR_OK, c.writeSubfile(rrn));
            }
            // Writing a number that already exists is refused with its own code, and so is
            // rewriting number 9, which was never written.
            assertEquals(DDSController.ERROR_WRITE_SUBFILE_RECORD_ALREADY_EXISTS, c.writeSubfile(2));
            assertEquals(DDSController.ERROR_REWRITE_SUBFILE_RECORD_DOES_NOT_EXIST, c.rewriteSubfile(9));

            // readSubfile loads record 3's values into the fields, so OPT holds the blank written
            // in the loop.
            assertEquals(DDSController.ERROR_OK, c.readSubfile(3));
            assertEquals(" ", c.getFieldValueAsString("OPT"));
            c.setFieldValue("OPT", "X");                          // preselect record 3
            // rewriteSubfile stores the current field values under the same number; this is a
            // program change, which readNextModifiedSubfile later leaves out.
            assertEquals(DDSController.ERROR_OK, c.rewriteSubfile(3));

            c.setCurrentRecord("CUSTCTL");
            assertEquals(DDSController.ERROR_OK, c.write());      // SFLDSP SFLDSPCTL
            DdsKeys.press(c, KeyEvent.VK_DOWN);                   // OPT of record 2
            DdsKeys.type(c, "X");
            DdsKeys.press(c, KeyEvent.VK_ENTER);
            assertEquals(DDSController.ERROR_OK, c.read());

            c.setCurrentRecord("CUSTSFL");
            // Only the record changed on the screen is returned, and its number becomes the
            // current subfile record number.
            assertEquals(DDSController.ERROR_OK, c.readNextModifiedSubfile());
            assertEquals(2, c.getCurrentSubfileRecordNumber());
            assertEquals("X", c.getFieldValueAsString("OPT"));
            // record 3 was rewritten by the program, not changed on the screen
            assertEquals(DDSController.ERROR_READ_NEXT_SUBFILE_RECORD_DOES_NOT_EXIST, c.readNextModifiedSubfile());
            // The program's rewrite is still stored, even though it is not reported as modified.
            assertEquals(DDSController.ERROR_OK, c.readSubfile(3));
            assertEquals("X", c.getFieldValueAsString("OPT"));

            c.setCurrentRecord("CUSTCTL");                        // SFLCLR, then with no subfile left
            c.setIndicatorValue(31, true);
            // With 31 on, the N31-conditioned SFLDSP no longer applies; both writes of the control
            // record must still return ERROR_OK.
            assertEquals(DDSController.ERROR_OK, c.write());
            assertEquals(DDSController.ERROR_OK, c.write());
        } finally {
            c.close();
        }
    }

    @Test
    void errmsgidTextComesFromTheMessageFileWithSubstitution() {
        // Parsing alone is enough here; no controller is opened.
        DDSFile dds = new DDSFile(CUSTLIST, false);
        DisplayFieldObject custid = dds.getDisplayRecordObject("CUSTMSG").getFields()[1];
        boolean[] ind = new boolean[100];
        // ERRMSGID on this field is conditioned on indicator 50: with it off the lookup returns
        // null. With it on, the first property holds the message ID, the message file and the
        // substitution text at indexes 1 to 3.
        assertNull(custid.getErrorMessageID(ind, null));
        ind[50] = true;
        ConditionedProperty errmsgid = custid.getErrorMessageID(ind, null)[0];
        String id = (String) errmsgid.getProperty(1);
        String file = (String) errmsgid.getProperty(2);
        assertEquals("&MSGDTA", errmsgid.getProperty(3));

        // A console built on a new GUIHandler can resolve message text; the third argument
        // replaces &MSGDTA in the message found under the ID and file.
        AS400Console device = new AS400Console(new GUIHandler());
        assertEquals("Customer 00555 is not on file", device.getMessageText(id, file, "00555"));
        // An ID missing from the file gives a placeholder naming the file, ID and substitution
        // instead of failing.
        assertEquals("<MSG: FILE=USRMSGF ID=USR0404 SUBST=null>", device.getMessageText("USR0404", file, null));
    }

    @Test
    void chkmsgidTextIsTheMessageOfAFailedRangeCheck() {
        DDSController c = new DDSController(CUSTLIST);
        assertTrue(c.open());
        try {
            c.setCurrentRecord("CUSTQTY");
            // The value is set before write, so the record goes out with QTYMSG filled.
            c.setFieldValue("QTYMSG", "1 to 99");
            assertEquals(DDSController.ERROR_OK, c.write());
            // The device's first input-capable field is QTY. Setting 500 directly bypasses the
            // keyboard, and validate() fails the range check, which leaves the error ID, file and
            // replacement text on the field.
            AS400Field qty = c.device.getInputCapableFieldUsingIndex(0);
            qty.setValue("500");
            assertFalse(qty.validate());
            assertEquals("Quantity must be from 1 to 99",
                    c.device.getMessageText(qty.getErrorID(), qty.getErrorFile(), qty.getErrorReplacementText()));
        } finally {
            c.close();
        }
    }
}
