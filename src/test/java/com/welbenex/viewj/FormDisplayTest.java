/*
 * Displays the sample head form on a terminal the test holds and drives it by calling the panel's
 * key listeners directly with key events. readFields then ends input, after which the test reads
 * the last key and the data buffer. Both tests open their own file in their own temporary
 * directory.
 */
package com.welbenex.viewj;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.welbenex.term.GUIHandler;
import com.welbenex.viewj.ui.VFormController;

import java.awt.event.KeyEvent;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FormDisplayTest {

	@Test
	void showsTheHeadFormAndReadsTypedFieldsIntoTheBuffer(@TempDir Path dir) throws Exception {
		GUIHandler gui = FormsTestSupport.screen();
		VFormController c = FormsTestSupport.open(FormsTestSupport.sampleFile(dir), gui);
		assertEquals(0, c.getCurrentErrorCode());
		c.getNextForm("$HEAD", 0, 0, false);
		assertEquals(0, c.getCurrentErrorCode());
		c.initializeForm();
		// The form must be shown before keys are sent, so that typed characters land in its
		// fields.
		c.showForm(false, false, false, false, false, false);

		// "4711" goes into CUSTNO, Tab moves to NAME, and Enter ends input.
		FormsTestSupport.type(gui, "4711");
		FormsTestSupport.tab(gui);
		FormsTestSupport.type(gui, "Smith");
		FormsTestSupport.enter(gui);
		c.readFields(false, 0, 0, 0);

		// Enter ends input with key 0; a function key gives its number, as in the next test.
		assertEquals(0, c.getLastKey());
		String buffer = c.getBuffer(false);
		// 52 = 6 + 20 + 8 + 8 + 10; NOTE at offset 42 keeps its initial value "NEW" because
		// nothing was typed there.
		assertEquals(52, buffer.length());
		assertEquals("4711  ", buffer.substring(0, 6));
		assertEquals("Smith", buffer.substring(6, 26).trim());
		assertEquals("NEW", buffer.substring(42).trim());
	}

	@Test
	void aFunctionKeyEndsInputWithItsNumber(@TempDir Path dir) throws Exception {
		GUIHandler gui = FormsTestSupport.screen();
		VFormController c = FormsTestSupport.open(FormsTestSupport.sampleFile(dir), gui);
		c.getNextForm("$HEAD", 0, 0, false);
		c.showForm(false, false, false, false, false, false);
		// The key is sent before readFields, which the test expects to return with key 8.
		FormsTestSupport.press(gui, KeyEvent.VK_F8, KeyEvent.CHAR_UNDEFINED);
		c.readFields(false, 0, 0, 0);
		assertEquals(8, c.getLastKey());
	}
}
