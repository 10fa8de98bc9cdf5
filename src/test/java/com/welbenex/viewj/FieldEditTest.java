/*
 * Each test writes the sample forms file into its own temporary directory and opens it on a
 * test-held screen. It loads the head form, fills the data buffer with fixed-width values laid out
 * like the form's fields, runs the edits, and reads back the form's error count, the per-field
 * error codes, and the buffer the edits rewrote. The last test builds a single date field with no
 * form behind it, to check date validation on its own.
 */
package com.welbenex.viewj;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welbenex.viewj.ui.VFormController;
import com.welbenex.viewj.ui.VFormPanel;
import com.welbenex.viewj.ui.VFormPanelField;
import com.welbenex.viewj.vform.VFieldInterface;

import java.nio.file.Path;
import java.util.Locale;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * Field edits of the FIELD phase (VFIELDEDITS) on the ORDER form: CUSTNO required digits (6),
 * NAME text (20), ODATE MDY (8), AMOUNT 2 implied decimals (8), NOTE display only.
 */
class FieldEditTest {
	/**
	 * JUnit makes a new directory for each test, so no test reuses another's forms file.
	 */
	@TempDir
	Path dir;
	private VFormController c;

	@BeforeEach
	void openOrderForm() throws Exception {
		c = FormsTestSupport.open(FormsTestSupport.sampleFile(dir), FormsTestSupport.screen());
		// "$HEAD" asks for the head form; setBuffer and editForm then act on that current form.
		c.getNextForm("$HEAD", 0, 0, false);
	}

	private VFormPanel edit(String custno, String name, String date, String amount) {
		// The widths 6, 20, 8, 8 and 10 match the five field lengths and total 52; a value longer
		// than its width would shift every later field.
		c.setBuffer(false, String.format("%-6s%-20s%-8s%-8s%-10s", custno, name, date, amount, "NEW"));
		c.editForm();
		return (VFormPanel) c.getCurrentForm();
	}

	@Test
	void aBlankRequiredFieldIsInError() {
		VFormPanel form = edit("", "Smith", "", "");
		assertEquals(1, form.getErrorCount());
		VFieldInterface custno = form.getField(1);
		assertTrue(custno.getError());
		// Only CUSTNO is required, so the blank date and amount add no errors and the single error
		// is CUSTNO's.
		assertEquals(202, custno.getErrorCode());
		assertEquals("Required Field", custno.getErrorMessage());
		// A field error is counted on the form and is not reported as the controller's error code.
		assertEquals(0, c.getCurrentErrorCode());
	}

	@Test
	void setTypeRMakesAFieldRequired() {
		c.changeField("\0\2\0\5R   ");
		// After the change, the blank NAME field (field 2) fails with the same required-field code
		// as CUSTNO.
		assertEquals(202, edit("4711", "", "", "").getField(2).getErrorCode());
	}

	@Test
	void blankOptionalFieldsAreNotEdited() {
		VFormPanel form = edit("4711", "", "", "");
		// Blank optional fields are skipped, so the date and amount types are never checked.
		assertEquals(0, form.getErrorCount());
	}

	@ParameterizedTest
	@CsvSource({ "4.71, 1.00, 204", "-471, 1.00, 204", "4711, 1, 207", "4711, 12.345, 206",
			"47A1, 1.00, 204" })
	void numbersAreChecked(String custno, String amount, int code) {
		VFormPanel form = edit(custno, "", "", amount);
		assertEquals(1, form.getErrorCount());
		// Code 204 belongs to the CUSTNO rows and every other code to AMOUNT (field 4), which
		// selects the field whose code is compared.
		VFieldInterface field = form.getField(code == 204 ? 1 : 4);
		assertEquals(code, field.getErrorCode());
	}

	@Test
	void aDateIsWrittenBackInTheFieldsOrder() {
		VFormPanel form = edit("4711", "", "1/2/24", "1250");
		assertEquals(0, form.getErrorCount());
		// ODATE starts after 6 + 20 bytes; the edit pads "1/2/24" to "01/02/24", while AMOUNT
		// keeps the text as typed.
		assertEquals("01/02/24", c.getBuffer(false).substring(26, 34));
		assertEquals("1250    ", c.getBuffer(false).substring(34, 42));
	}

	@Test
	void aFieldThatIsNoDateIsInError() {
		VFormPanel form = edit("4711", "", "soon", "");
		// A value that is no date at all gets its own code, 209.
		assertEquals(209, form.getField(3).getErrorCode());
	}

	@ParameterizedTest
	@CsvSource({ "65538, 31/12/2024, 10, 31/12/2024", "65540, 2024/12/31, 10, 2024/12/31",
			"65539, 12-31-2024, 8, 12/31/24", "65540, 241231, 6, 241231", "65538, never, 10, 208",
			"65540, never, 10, 210", "65538, 31/02/26, 8, 208", "65540, 20261212, 8, 26/12/12" })
	void datesFollowTheirOrder(int datatype, String value, int length, String expected) {
		// Only the name, orders and buffer placement are supplied; the length comes from the CSV
		// row, so "12-31-2024" must be cut to "12/31/24" to fit 8 characters.
		VFormPanelField f = new VFormPanelField() {
			public String getName() { return "D"; }
			public int getFieldOrder() { return 1; }
			public int getScreenOrder() { return 1; }
			public int getDataBufferPosition() { return 0; }
			public int getDataBufferLength() { return length; }
		};
		f.setDatatype(datatype);
		f.setValue(value);
		f.validateData(Locale.US);
		// An expected value of three digits starting with 2 is read as an error code; any other
		// expected value is the field text after validation.
		if (expected.matches("2[0-9][0-9]")) {
			assertEquals(Integer.parseInt(expected), f.getErrorCode());
		} else {
			assertFalse(f.getError());
			assertEquals(expected, f.getFieldValue());
		}
	}
}
