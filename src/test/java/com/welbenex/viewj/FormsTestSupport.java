package com.welbenex.viewj;

import com.welbenex.ecs.api.IDatatype;
import com.welbenex.ecs.libcall.VPlusCall;
import com.welbenex.term.GUIHandler;
import com.welbenex.term.ScreenProperty;
import com.welbenex.viewj.api.StringDatatype;
import com.welbenex.viewj.ui.VFormController;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Shared pieces of the forms tests: the sample forms file, a terminal screen kept by the test
 * (no window of its own), keys typed on it, and comareas.
 */
final class FormsTestSupport {
	private FormsTestSupport() {
	}

	/** Writes the sample forms file; the path has no '.' (the controller cuts names at a dot). */
	static String sampleFile(Path dir) throws IOException {
		// The file sits in its own subdirectory and has no extension, because the controller cuts
		// names at a dot.
		Path sub = Files.createDirectories(dir.resolve("forms"));
		Path file = sub.resolve("ORDFORM");
		FormsFileWriter.sample().write(file);
		String name = file.toString();
		// This check scans the whole path, including the temporary directory's name, not just the
		// file name.
		if (name.indexOf('.') >= 0) {
			throw new IllegalStateException("temporary path holds a dot: " + name);
		}
		return name;
	}

	/** A 26 x 80 terminal whose panel the test holds, so it opens no window. */
	static GUIHandler screen() {
		GUIHandler gui = new GUIHandler("test", ScreenProperty.getColorObject(0), ScreenProperty.getColorObject(15), 26, 80);
		gui.getPanelForWindow();
		return gui;
	}

	static VFormController open(String file, GUIHandler gui) {
		VFormController c = new VFormController(file);
		c.setScreenHandler(gui);
		c.openForm(0, false);
		return c;
	}

	static void press(GUIHandler gui, int keyCode, char keyChar) {
		Component panel = gui.getPanelForWindow();
		// Only keyPressed is sent: no keyTyped or keyReleased follows, and listeners run at once
		// on the test thread with no event queue.
		KeyEvent e = new KeyEvent(panel, KeyEvent.KEY_PRESSED, 0L, 0, keyCode, keyChar);
		for (KeyListener l : panel.getKeyListeners()) {
			l.keyPressed(e);
		}
	}

	static void type(GUIHandler gui, String text) {
		for (char ch : text.toCharArray()) {
			press(gui, KeyEvent.getExtendedKeyCodeForChar(ch), ch);
		}
	}

	static void tab(GUIHandler gui) {
		press(gui, KeyEvent.VK_TAB, '\t');
	}

	static void enter(GUIHandler gui) {
		press(gui, KeyEvent.VK_ENTER, '\n');
	}

	/** A VPLUS comarea of 60 words, all zero. */
	static IDatatype comarea() {
		IDatatype c = new StringDatatype(120);
		c.fromByteArray(new byte[120], 0, 120);
		return c;
	}

	static IDatatype text(String s) {
		IDatatype t = new StringDatatype(s.length());
		t.fromText(s);
		return t;
	}

	static int word(IDatatype comarea, int byteOffset) {
		byte[] b = comarea.toByteArray();
		// Two bytes, high byte first, as a signed 16-bit value: 0xFF 0xFE gives -2.
		return (short) (((b[byteOffset] & 0xFF) << 8) | (b[byteOffset + 1] & 0xFF));
	}

	static void setWord(IDatatype comarea, int byteOffset, int value) {
		byte[] b = comarea.toByteArray();
		// Only the low 16 bits are stored: 0x12345 writes 0x23 0x45.
		b[byteOffset] = (byte) (value >> 8);
		b[byteOffset + 1] = (byte) value;
		comarea.fromByteArray(b, 0, b.length);
	}

	static String name(IDatatype comarea, int byteOffset) {
		return comarea.toText().substring(byteOffset, byteOffset + 16);
	}

	static void setName(IDatatype comarea, int byteOffset, String name) {
		String t = comarea.toText();
		// %-16s pads to 16 but never cuts, so a longer name makes the text longer and shifts every
		// later field.
		comarea.fromText(t.substring(0, byteOffset) + String.format("%-16s", name) + t.substring(byteOffset + 16));
	}

	static VFormController controller(IDatatype comarea) {
		// The controller is found from the comarea's bytes, so the comarea must have been through
		// an open call first.
		return VPlusCall.getController(comarea.toByteArray());
	}
}
