/*
 * Checks DDS parsing and runtime rules: option-indicator conditioning with AND, OR, NOT and
 * condition names, keyword parameters and continuation lines, edit codes and edit words, numeric
 * validation and modulus checks, and how the controller answers Enter and function keys. The
 * parsing tests build source lines with line() and judge conditions with meets(), which hands
 * ConditionedProperty an indicator array. The controller tests open a DDS file, pick a record,
 * write it, drive keys through DdsKeys and read the answer back, in that order, and close the
 * controller in finally.
 */
package com.welbenex.dds;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.KeyEvent;
import java.math.BigDecimal;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** The rules the DDS jobs rest on. */
@Timeout(60)
class DdsRulesTest {

    /**
     * Puts the A in column 6 and pads the conditioning to 38 characters, so every keyword starts
     * in column 45; "  01N02 03" is 10 characters and gets 28 spaces.
     */
    private static String line(String conditioning, String keyword) {
        return String.format("     A%-38s%s", conditioning, keyword);
    }

    /**
     * The array has slots 0 to 99, so any indicator number in on above 99 throws
     * ArrayIndexOutOfBoundsException; the result is whatever meetsCondition decides for the token
     * array.
     */
    private static boolean meets(int[] condition, String residentName, int... on) {
        boolean[] ind = new boolean[100];
        for (int i : on) {
            ind[i] = true;
        }
        return ConditionedProperty.meetsCondition(condition, ind, residentName);
    }

    @Test
    void indicatorConditioningAndOrNotAndConditionNames() {
        // A line with conditioning and a blank keyword is joined by the next line's ON05, the O
        // starting an OR group, so four source lines give three statements.
        DDSStatement[] s = DDSStatement.parseDDSLinesIntoDDSStatements(String.join("\n",
                line("  01N02 03", "DSPATR(HI)"),     // 01 AND NOT 02 AND 03
                line("  04", ""),
                line("ON05", "DSPATR(RI)"),           // 04 OR NOT 05
                line("  *DS4", "DSPATR(UL)")));
        assertEquals(3, s.length);

        // 01 N02 03 holds only when 01 and 03 are on and 02 is off; getOptionIndicators lists
        // every indicator named, negated or not.
        int[] and = s[0].getConditioningAsIntTokens();
        assertTrue(meets(and, "*DS3", 1, 3));
        assertFalse(meets(and, "*DS3", 1, 2, 3));
        assertFalse(meets(and, "*DS3", 1));
        assertEquals("[1, 2, 3]", DDSStatement.getOptionIndicators(and).toString());

        // Either group suffices: 04 and 05 on meets the first group, nothing on meets NOT 05, and
        // 05 alone fails both.
        int[] or = s[1].getConditioningAsIntTokens();
        assertTrue(meets(or, "*DS3", 4, 5));
        assertTrue(meets(or, "*DS3"));
        assertFalse(meets(or, "*DS3", 5));

        // *DS4 is matched against the resident name passed in, not against indicators, so it names
        // no option indicator.
        int[] name = s[2].getConditioningAsIntTokens();
        assertTrue(meets(name, "*DS4"));
        assertFalse(meets(name, "*DS3"));
        assertEquals(0, DDSStatement.getOptionIndicators(name).size());
    }

    @Test
    void keywordParametersAndContinuation() {
        DDSStatement[] s = DDSStatement.parseDDSLinesIntoDDSStatements(String.join("\n",
                line("", "ERRMSG('Don''t do that' 40) COLOR(RED)"),
                line("", "MAPVAL(('01/01/40' *BLANK) +"),
                line("", "       ('12/31/39' *CUR))"),
                line("", "NOSUCHKW")));
        // ERRMSG and COLOR on one line give two statements, MAPVAL and its + continuation give
        // one, and NOSUCHKW gives one.
        assertEquals(4, s.length);
        assertEquals("ERRMSG", DDSStatement.KEYWORDS[s[0].getKeywordIndex()]);
        // The enclosing quotes are stripped, the doubled quote comes back as one, and 40 is a
        // token of its own.
        assertEquals("[Don't do that, 40]", s[0].getParametersAsStringTokens().toString());
        assertEquals("COLOR", DDSStatement.KEYWORDS[s[1].getKeywordIndex()]);
        // A parenthesised group stays one token with its inner quotes kept, and the trailing +
        // joins the next line's group into the same statement.
        assertEquals("[('01/01/40' *BLANK), ('12/31/39' *CUR)]", s[2].getParametersAsStringTokens().toString());
        // An unknown keyword gives index -1, and a statement without conditioning gives null
        // rather than an empty array.
        assertEquals(-1, s[3].getKeywordIndex());
        assertNull(s[3].getConditioningAsIntTokens());
    }

    @Test
    void editCodesAndEditWords() {
        // Length 9 with 2 decimals leaves 7 integer digits: code 1 inserts commas, giving
        // 1,234,567.00, and pads to 12 characters.
        assertEquals("1,234,567.00", AS400Field.getEditedValue("1234567", 9, 2, "1", null, null));
        assertEquals("         .00", AS400Field.getEditedValue("0", 9, 2, "1", null, null));
        // Code Z prints nothing for zero and inserts no commas or point, so only 9 blanks remain.
        assertEquals("         ", AS400Field.getEditedValue("0", 9, 2, "Z", null, null));
        assertEquals("1,234,567.00-", AS400Field.getEditedValue("-1234567", 9, 2, "J", null, null));
        // Length 7 with 2 decimals edits to 10 characters: 7 digits, one comma position, the point
        // and the trailing sign.
        assertEquals("    12.50-", AS400Field.getEditedValue("-12.5", 7, 2, "K", null, null));
        assertEquals("12/34/56", AS400Field.getEditedValue("123456", 6, 0, "Y", null, null));
        // Unediting reverses code K: blanks drop and the trailing minus becomes a leading one.
        assertEquals("-12.50", AS400Field.getUneditedValue("    12.50-", 7, 2, "K", null, null));

        // The blanks and the 0 give nine digit positions; zero suppression ends at the 0, and the
        // - prints only for a negative value, a blank otherwise, so the result keeps the word's 13
        // characters.
        String word = " ,   ,  0.  -";
        assertEquals("1,234,567.00-", AS400Field.getEditedValue("-1234567", 9, 2, null, null, word));
        assertEquals("        5.00 ", AS400Field.getEditedValue("5", 9, 2, null, null, word));
    }

    /**
     * Only the datatype, the edit code and the valnum flag vary; every other constructor argument
     * is fixed for these tests.
     */
    private static AS400Field numericField(char datatype, String editCode, boolean valnum) {
        return new AS400Field("AMT", 5, 10, 7, "", 'B', datatype, 2, 0, -1, 0, false, false, false,
                editCode, null, null, null, valnum, null, null, 0, 0, null, null, null, null, false,
                null, null, null, null, null, null, null, false, null, -1, null, null, null, -1, "R");
    }

    @Test
    void numericFieldValidation() {
        // Datatype S allows digits only, while Y also takes the sign, point, comma and blank.
        assertEquals("0123456789", numericField('S', null, false).getAllowChars());
        assertEquals("0123456789+-., ", numericField('Y', null, false).getAllowChars());

        // With valnum on, an embedded blank fails with CPF520B, yet a trailing minus passes.
        AS400Field valnum = numericField('Y', null, true);
        valnum.setValue("12 3");
        assertFalse(valnum.validate());
        assertEquals("CPF520B", valnum.getErrorID());
        valnum.setValue("123-");
        assertTrue(valnum.validate());

        // With edit code J, commas in the input are accepted, but too many integer digits fail
        // with CPF5208.
        AS400Field edited = numericField('Y', "J", false);
        edited.setValue("12,345.67");
        assertTrue(edited.validate());
        edited.setValue("123,456,789.00");
        assertFalse(edited.validate());
        assertEquals("CPF5208", edited.getErrorID());

        // The call answers false rather than storing a shortened value.
        byte[] buf = "00000".getBytes();                // 123456 is not cut to 12345
        assertFalse(DisplayFieldObject.setZonedDecimalBytesFromString("123456", 5, 0, true, buf, 0, 5));

        DDSController c = new DDSController(DdsJobsTest.CUSTLIST);
        assertTrue(c.open());
        try {
            c.setCurrentRecord("CUSTCHK");
            assertEquals(DDSController.ERROR_OK, c.write());
            assertTrue(c.device.getInputCapableFieldUsingIndex(0).checkModulus("0190"));  // M10: 9*2 -> 9, +1 = 10
            assertTrue(c.device.getInputCapableFieldUsingIndex(1).checkModulus("0450"));  // M11: 5*2 + 4*3 = 22
        } finally {
            c.close();
        }
    }

    @Test
    void enterIsRefusedUntilAMandatoryEnterFieldIsKeyed() {
        // The first Enter leaves the read going; only the Enter after A1 is keyed ends it, so read
        // returns the keyed order number.
        DDSController c = new DDSController("dds/mandenter.dds");
        assertTrue(c.open());
        try {
            c.setCurrentRecord("ORDER");
            assertEquals(DDSController.ERROR_OK, c.write());
            DdsKeys.press(c, KeyEvent.VK_ENTER);        // nothing keyed: KBD0007, input goes on
            DdsKeys.type(c, "A1");
            DdsKeys.press(c, KeyEvent.VK_ENTER);
            assertEquals(DDSController.ERROR_OK, c.read());
            assertEquals("A1", c.getFieldValueAsString("ORDNO").trim());

            assertEquals(DDSController.ERROR_OK, c.write());
            DdsKeys.press(c, KeyEvent.VK_F3);           // CA03 still leaves an untouched form
            assertEquals(DDSController.ERROR_OK, c.read());
            // Indicator 03 shows the read ended through the command key, with the mandatory field
            // still empty.
            assertTrue(c.getIndicatorValue(3));
        } finally {
            c.close();
        }
    }

    @Test
    void functionKeysSetResponseIndicators() {
        DDSController c = new DDSController(DdsJobsTest.CUSTLIST);
        assertTrue(c.open());
        try {
            c.setCurrentRecord("CUSTMSG");
            // CUSTID starts at 0; of the typed A00042 only the digits land, giving 42.
            c.setFieldValue("CUSTID", Integer.valueOf(0));
            assertEquals(DDSController.ERROR_OK, c.write());
            DdsKeys.type(c, "A00042");                  // the letter is refused by the numeric field
            DdsKeys.press(c, KeyEvent.VK_F4);           // not enabled: ignored
            DdsKeys.press(c, KeyEvent.VK_F5);           // CF05: returns the data
            assertEquals(DDSController.ERROR_OK, c.read());
            assertTrue(c.getIndicatorValue(5));
            assertFalse(c.getIndicatorValue(4));
            assertFalse(c.getIndicatorValue(3));
            // Compared as BigDecimal so leading zeros or scale in the returned text do not matter.
            assertEquals(0, new BigDecimal("42").compareTo(new BigDecimal(c.getFieldValueAsString("CUSTID").trim())));

            assertEquals(DDSController.ERROR_OK, c.write());
            DdsKeys.press(c, KeyEvent.VK_F3);           // CA03
            assertEquals(DDSController.ERROR_OK, c.read());
            assertTrue(c.getIndicatorValue(3));
            // Each read reports only the key that ended it, so 05 from the earlier read is off
            // now.
            assertFalse(c.getIndicatorValue(5));

            assertEquals(DDSController.ERROR_OK, c.write());
            DdsKeys.press(c, KeyEvent.VK_HELP);         // HELP(25) returns; F3 only when it does not
            DdsKeys.press(c, KeyEvent.VK_F3);
            assertEquals(DDSController.ERROR_OK, c.read());
            assertTrue(c.getIndicatorValue(25));
            // A second read with no write between still shows indicator 25.
            assertEquals(DDSController.ERROR_OK, c.read());       // read again, no write between
            assertTrue(c.getIndicatorValue(25));
        } finally {
            c.close();
        }
    }
}
