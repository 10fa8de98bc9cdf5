/*
 * Opens the sample file through VOPENFORMF with an all-zero comarea and gives the controller a
 * test-held screen. Labels are read through VGETKEYLABELS into a 48-byte buffer, which holds three
 * 16-character labels. The selector is 0 for the file's labels or 1 for the current form's, and
 * both the selector and the count are passed as 16-bit MPE short values. VSETKEYLABEL changes one
 * label, and the tests compare the text read back after changing forms or setting a label.
 */
package com.welbenex.viewj;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.welbenex.ecs.api.IDatatype;
import com.welbenex.ecs.libcall.VGETKEYLABELS;
import com.welbenex.ecs.libcall.VGETNEXTFORM;
import com.welbenex.ecs.libcall.VOPENFORMF;
import com.welbenex.ecs.libcall.VSETKEYLABEL;
import com.welbenex.viewj.api.MPEShortDatatype;
import com.welbenex.viewj.api.StringDatatype;
import com.welbenex.viewj.ui.VFormController;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Function key labels: the file's (P record without a form name) and a form's own (P record of
 * the form), read and set through VGETKEYLABELS / VSETKEYLABEL.
 */
class KeyLabelTest {
	@TempDir
	Path dir;
	private IDatatype comarea;
	private VFormController controller;

	@BeforeEach
	void open() throws Throwable {
		comarea = FormsTestSupport.comarea();
		new VOPENFORMF().call(new boolean[] { true, true }, new Object[] { comarea, FormsTestSupport.text(FormsTestSupport.sampleFile(dir)) });
		controller = FormsTestSupport.controller(comarea);
		controller.setScreenHandler(FormsTestSupport.screen());
	}

	private static IDatatype shortValue(int v) {
		// A 2-byte string viewed as a 16-bit value at offset 0.
		IDatatype s = new MPEShortDatatype(new StringDatatype(2), 0);
		s.fromInt(v);
		return s;
	}

	private String labels(int formOrGlobal) throws Throwable {
		// The buffer size matches the count of 3 passed below.
		IDatatype labels = new StringDatatype(3 * 16);
		new VGETKEYLABELS().call(new boolean[] { true, true, true, true },
				new Object[] { comarea, shortValue(formOrGlobal), shortValue(3), labels });
		return labels.toText();
	}

	private void next(String form) throws Throwable {
		FormsTestSupport.setName(comarea, 36, form);
		new VGETNEXTFORM().call(new boolean[] { true }, new Object[] { comarea });
		// Asserting status 0 after each load stops a test at the first form that fails to load.
		assertEquals(0, FormsTestSupport.word(comarea, 0));
	}

	@Test
	void theFileLabelsComeFromTheUnnamedPRecord() throws Throwable {
		// The stored labels are 8 characters wide, so padding to 16 makes them equal to the padded
		// "  HELP" and "  NEXT".
		assertEquals(String.format("%-16s%-16s%-16s", "  HELP", "  NEXT", ""), labels(0));
	}

	@Test
	void aFormWithItsOwnLabelsShowsThem() throws Throwable {
		next("ORDER");
		assertEquals(String.format("%-16s%-16s%-16s", "  HELP", "  ITEMS", ""), labels(1));
		next("ITEMS");
		// ITEMS has no P record of its own, so its form labels fall back to the file labels.
		assertNull(controller.getFunctionKey(1));
		assertEquals(labels(0), labels(1));
	}

	@Test
	void aLabelSetForTheFileReplacesTheFileLabel() throws Throwable {
		next("ORDER");
		new VSETKEYLABEL().call(new boolean[] { true, true, true, true },
				new Object[] { comarea, shortValue(0), shortValue(2), FormsTestSupport.text("  PRINT") });
		// Setting key 2 for the file (selector 0) replaces "  NEXT" but leaves ORDER's own label "
		// ITEMS" in place.
		assertEquals(String.format("%-16s%-16s%-16s", "  HELP", "  PRINT", ""), labels(0));
		assertEquals(String.format("%-16s%-16s%-16s", "  HELP", "  ITEMS", ""), labels(1));
	}
}
