/*
 * Opens the sample file through VOPENFORMF with an all-zero comarea and gives the controller found
 * from the comarea bytes a test-held screen. Each step writes the wanted form name into the
 * comarea at byte 36 and calls VGETNEXTFORM. It then reads the current form name at byte 20 and
 * the status word at byte 0. The tests walk from ORDER to ITEMS to REVIEW and back, and also try
 * names that load nothing.
 */
package com.welbenex.viewj;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.welbenex.ecs.api.IDatatype;
import com.welbenex.ecs.libcall.VGETNEXTFORM;
import com.welbenex.ecs.libcall.VOPENFORMF;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Form sequencing of VGETNEXTFORM with the names $HEAD, $RETURN and $END (ORDER is the head
 * form, ORDER leads to ITEMS, ITEMS to REVIEW).
 */
class FormSequenceTest {
	@TempDir
	Path dir;
	private IDatatype comarea;

	@BeforeEach
	void open() throws Throwable {
		comarea = FormsTestSupport.comarea();
		new VOPENFORMF().call(new boolean[] { true, true }, new Object[] { comarea, FormsTestSupport.text(FormsTestSupport.sampleFile(dir)) });
		FormsTestSupport.controller(comarea).setScreenHandler(FormsTestSupport.screen());
	}

	/** @return the current form name after VGETNEXTFORM. */
	private String next(String form) throws Throwable {
		// Names are 16 characters, space-padded, at fixed byte offsets: 36 for the wanted next
		// form and 20 for the current one.
		FormsTestSupport.setName(comarea, 36, form);
		new VGETNEXTFORM().call(new boolean[] { true }, new Object[] { comarea });
		return FormsTestSupport.name(comarea, 20).trim();
	}

	@Test
	void headGivesTheHeadFormAndItsNextForm() throws Throwable {
		assertEquals("ORDER", next("$HEAD"));
		// After ORDER loads, the next-form field already holds ORDER's next form, so passing it
		// back advances to ITEMS.
		assertEquals("ITEMS", FormsTestSupport.name(comarea, 36).trim());
		assertEquals("ITEMS", next(FormsTestSupport.name(comarea, 36)));
		// "$HEAD" returns to the head form from any form.
		assertEquals("ORDER", next("$HEAD"));
	}

	@Test
	void returnGoesBackThroughTheFormsLeft() throws Throwable {
		next("$HEAD");
		next("ITEMS");
		assertEquals("REVIEW", next("REVIEW"));
		assertEquals("ITEMS", next("$RETURN"));
		assertEquals("ORDER", next("$RETURN"));
		// At the head form there is nothing left to go back to, so "$RETURN" stays on ORDER and
		// the status is still 0.
		assertEquals("ORDER", next("$RETURN"));
		assertEquals(0, FormsTestSupport.word(comarea, 0));
	}

	@Test
	void endAndUnknownNamesLoadNoFormAndKeepTheCurrentOne() throws Throwable {
		next("$HEAD");
		assertEquals("ORDER", next("$END"));
		// Both "$END" and an unknown name set status 100 and leave ORDER as the current form.
		assertEquals(100, FormsTestSupport.word(comarea, 0));
		assertEquals("ORDER", next("NOSUCHFORM"));
		assertEquals(100, FormsTestSupport.word(comarea, 0));
	}
}
