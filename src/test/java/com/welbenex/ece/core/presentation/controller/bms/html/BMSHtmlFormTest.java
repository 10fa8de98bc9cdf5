/*
 * Builds an HTML form from a BMS mapset and checks what it shows. The helper form parses a mapset
 * file, looks up mapset ORDMAP and its map ORDA, registers the display-map objects, and passes the
 * three descriptions to HTMLFormProducer. It also leaves producer, bundle, mapSet and map in
 * fields that some tests read afterwards. Tests set symbol values and render with
 * getDisplayObject, where true fills in escaped values and false keeps the symbol placeholders.
 * Other tests inspect the bundle XML or field attributes, or write a small mapset to a temporary
 * folder to test column edge cases.
 */
package com.welbenex.ece.core.presentation.controller.bms.html;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welbenex.ece.core.presentation.api.Form;
import com.welbenex.ece.core.presentation.api.model.FormInfo;
import com.welbenex.ece.core.presentation.api.model.FormSetBundleInfo;
import com.welbenex.ece.core.presentation.api.model.FormSetInfo;
import com.welbenex.ece.core.presentation.api.model.PropertyElementNode;
import com.welbenex.ece.core.presentation.basic.model.BasicFormSetBundleInfoProducer;
import com.welbenex.ece.core.presentation.controller.bms.DisplayMapObject;
import com.welbenex.ece.core.presentation.controller.bms.DisplayMapSetObject;
import com.welbenex.ece.core.presentation.controller.bms.file.BMSFile;

import java.io.IOException;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * BMS mapset (src/test/resources/bms/ORDMAP.bms) to presentation bundle and HTML form.
 */
class BMSHtmlFormTest {

	/**
	 * Set by each call to form and read afterwards by the tests that write the bundle XML or look
	 * up field elements of the map.
	 */
	private BasicFormSetBundleInfoProducer producer;
	private FormSetBundleInfo bundle;
	private FormSetInfo mapSet;
	private FormInfo map;

	/**
	 * Order matters: the mapset info needs the bundle, the map info needs both, and the display
	 * map object is built from a mapset object before the HTML producer runs. The exceptions
	 * BMSFile throws propagate, including the IOException for a missing file or a tab in the
	 * source.
	 */
	private Form form(String mapsetFile) throws Exception {
		producer = new BasicFormSetBundleInfoProducer();
		BMSFile bms = new BMSFile(mapsetFile);
		bundle = bms.getFormSetBundleInfo(producer);
		mapSet = bms.getFormSetInfo(bundle, "ORDMAP");
		map = bms.getFormInfo(bundle, mapSet, "ORDA");
		DisplayMapObject.createDisplayMapObject(DisplayMapSetObject.createDisplayMapSetObject(bundle, mapSet), map);
		return new HTMLFormProducer(producer, "/etp/post").createForm(bundle, mapSet, map);
	}

	@Test
	void mapRendersFieldsAtTheirRowsAndColumnsWithSymbolValues() throws Exception {
		Form form = form("bms/ORDMAP.bms");
		form.setSymbolValues(Map.of("CUSTNO", "C0001234", "QTY", "00042", "MSG", "ORDER ADDED"));
		// Passing true renders the active form, with the symbol values filled in.
		String html = (String) form.getDisplayObject(true);

		assertTrue(html.contains("<form name=\"ORDA\" method=\"POST\""), html);
		// the data of a field starts one column after its attribute byte at POS=(row,col)
		assertTrue(html.contains("class=\"line1 col31 defaultfg brt len11 attrb0x38\""));
		assertTrue(html.contains(">ORDER ENTRY</pre>"));
		// CUSTNO is at POS=(3,12), so its input box starts one column later, at col13; the pattern
		// allows other attributes between the class and the value.
		assertTrue(html.matches("(?s).*<input id=\"CUSTNO\" name=\"CUSTNO\"\\s+class=\"mapfield len8 line3 col13 greenfg"
				+ "[^>]*value=\"C0001234\">.*"), html);
		assertTrue(html.matches("(?s).*<input id=\"QTY\" name=\"QTY\"\\s+class=\"mapfield len5 line5 col13 turquoisefg"
				+ "[^>]*value=\"00042\">.*"), html);
		assertTrue(html.contains("<pre id=\"MSG\" class=\"line24 col2 redfg brt len79 attrb0x38\">ORDER ADDED</pre>"));
	}

	@Test
	void bundleXmlHoldsEveryOperandAndQuotedTextKeepsItsBlanksAcrossTheContinuation() throws Exception {
		form("bms/ORDMAP.bms");
		StringWriter xml = new StringWriter();
		producer.writeFormSetBundleInfo(xml, bundle);

		assertTrue(xml.toString().matches("(?s).*<formset [^>]*name=\"ORDMAP\"[^>]*storage=\"AUTO\".*"), xml.toString());
		assertTrue(xml.toString().matches("(?s).*<field [^>]*color=\"GREEN\"[^>]*name=\"CUSTNO\" pos=\"\\(3,12\\)\".*"));
		// The sixth field element holds the PF key line; its INITIAL is continued onto a second
		// source row, and the blanks inside the quotes survive the join.
		PropertyElementNode pfKeys = (PropertyElementNode) map.getDocumentElement().getElementsByTagName("field").item(5);
		assertEquals("PF3=END      PF12=CANCEL", pfKeys.getAttribute("initial"));
	}

	@Test
	void inactiveFormKeepsSymbolsAndActiveFormEscapesValues() throws Exception {
		Form form = form("bms/ORDMAP.bms");
		form.setSymbolValues(Map.of("MSG", "QTY < 5 & PF3"));

		// false renders the inactive form: input values stay as &NAME; placeholders even though
		// MSG has a value.
		assertTrue(((String) form.getDisplayObject(false)).contains("value=\"&CUSTNO;\">"));
		form.setSymbolValues(Map.of("MSG", "QTY < 5 & PF3"));
		// The active form escapes the < and & in the value.
		assertTrue(((String) form.getDisplayObject(true)).contains(">QTY &lt; 5 &amp; PF3</pre>"));
		// the runtime attribute string is read as it is: 0x22 (protected, IC) is a quote
		form.setSymbolValues(Map.of("MSG", "QTY < 5 & PF3", "MSG___ecobol_attrb", "\"\u00ff\u00ff\u00ff\u00ff\u00ff"));
		String html = (String) form.getDisplayObject(true);
		// The map's brt and attrb0x38 give way to norm and attrb0x22 from the runtime attribute
		// string.
		assertTrue(html.contains("<pre id=\"MSG\" class=\"line24 col2 redfg norm len79 attrb0x22\">QTY &lt; 5 &amp; PF3</pre>"), html);
	}

	@Test
	void formEventOfTheFirstFieldAndAWrappedProtectedValue(@TempDir Path dir) throws Exception {
		Path bms = dir.resolve("ORDMAP.bms");
		Files.writeString(bms, "ORDMAP   DFHMSD TYPE=MAP,MODE=INOUT,LANG=COBOL,STORAGE=AUTO\n"
				+ "ORDA     DFHMDI SIZE=(24,80),LINE=1,COLUMN=1\n"
				+ "CUSTNO   DFHMDF POS=(1,2),LENGTH=8,ATTRB=UNPROT,EVENT=(CHK,FORM,BAD)\n"
				+ "NOTE     DFHMDF POS=(23,70),LENGTH=20,ATTRB=ASKIP\n"
				+ "         DFHMSD TYPE=FINAL\n         END\n");
		Form form = form(bms.toString());
		form.setSymbolValues(Map.of("NOTE", "PRICE & TAX INCLUDED"));
		String html = (String) form.getDisplayObject(true);

		// The FORM event of the first field becomes the form's onsubmit, called with that field's
		// name.
		assertTrue(html.contains("onsubmit=\"return CHK('CUSTNO')\""), html);
		// NOTE's data starts at column 71 of an 80-column row, so only columns 71 to 80, ten
		// characters, fit: "PRICE & TA" stays on row 23 and "X INCLUDED" goes to the next row,
		// each escaped on its own.
		assertTrue(html.contains(">PRICE &amp; TA</pre>") && html.contains(">X INCLUDED</pre>"), html);
	}

	@Test
	void tabsAndMissingFilesAreRejected(@TempDir Path dir) throws IOException {
		Path tabbed = dir.resolve("TABMAP.bms");
		Files.writeString(tabbed, "TABMAP   DFHMSD TYPE=MAP\n\tDFHMSD TYPE=FINAL\n");
		// The tab is on the second source row, and the message names that row.
		IOException tab = assertThrows(IOException.class, () -> new BMSFile(tabbed.toString()));
		assertTrue(tab.getMessage().contains("line 2"), tab.getMessage());

		// The constructor also throws an IOException for a file that does not exist.
		assertThrows(IOException.class, () -> new BMSFile(dir.resolve("NOMAP.bms").toString()));
	}

	@Test
	void aQuotedValueOnAContinuedRowLeavesTheNextLiteralItsBlanks(@TempDir Path dir) throws Exception {
		Path bms = dir.resolve("ORDMAP.bms");
		// Each of the first two TITLE rows is padded to 71 columns, and the X in column 72
		// continues the statement. "               INITIAL='ITEM" is 28 characters, so 43 blanks
		// follow ITEM through column 71; the next row is read from column 16, which adds the 3
		// blanks in columns 16 to 18 before LIST.
		Files.writeString(bms, "ORDMAP   DFHMSD TYPE=MAP,MODE=INOUT,LANG=COBOL,STORAGE=AUTO\n"
				+ "ORDA     DFHMDI SIZE=(24,80),LINE=1,COLUMN=1\n"
				+ String.format("%-71sX\n", "TITLE    DFHMDF POS=(1,2),LENGTH=60,PICOUT='X(60)',")
				+ String.format("%-71sX\n", "               INITIAL='ITEM")
				+ "                  LIST'\n"
				+ "         DFHMSD TYPE=FINAL\n         END\n");
		form(bms.toString());
		PropertyElementNode title = (PropertyElementNode) map.getDocumentElement().getElementsByTagName("field").item(0);
		// ITEM plus 43 plus 3 blanks makes 50 characters, then LIST.
		assertEquals(String.format("%-50sLIST", "ITEM"), title.getAttribute("initial"));
	}
}
