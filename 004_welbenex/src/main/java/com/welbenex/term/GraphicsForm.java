/*
 * Shows a form as Swing labels and text fields laid out on a grid of character cells over the
 * given component, and passes terminator keys from the Swing event thread to a blocked reader.
 * showForm throws away the old components and builds new ones. readFields then puts focus on an
 * input and waits on the key queue until a key listener adds a terminator, then copies the changed
 * text back into the fields. All component work runs on the event dispatch thread through onSwing.
 * readFields must be called from another thread, because take() on the event thread would block
 * the very thread that delivers the keys.
 */
package com.welbenex.term;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Point;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * A {@link Form} made of Swing components (labels and text fields) placed on a component by
 * character cells. {@link #turnOff()} hides the form so the component shows through,
 * {@link #turnOn()} shows it again.
 */
public class GraphicsForm extends CellForm {
	private final JComponent component;
	private final Font font;
	private final int lines;
	private final int columns;
	private final int cellWidth;
	private final int cellHeight;
	/**
	 * Key listeners fill this queue on the event thread, and readFields takes from it on the
	 * caller's thread.
	 */
	private final BlockingQueue<KeyValue> keys = new LinkedBlockingQueue<KeyValue>();
	/**
	 * Holds every component that place added, so that showForm can remove them and turnOn and
	 * turnOff can show or hide them.
	 */
	private final List<Component> shown = new ArrayList<Component>();
	/**
	 * inputs and inputFields run in parallel: index i of inputs edits field i. Both hold editable
	 * fields only.
	 */
	private final List<JTextField> inputs = new ArrayList<JTextField>();
	private final List<Field> inputFields = new ArrayList<Field>();
	/**
	 * Volatile because readFields writes it on the caller's thread while the key listeners read it
	 * on the event thread.
	 */
	private volatile KeyValue[] terminators = new KeyValue[0];
	/**
	 * Remembers the on or off state, so a form rebuilt by showForm stays hidden if it was turned
	 * off.
	 */
	private boolean on = true;

	public GraphicsForm(JComponent component, Font font, int lines, int columns) {
		this.component = component;
		this.font = font;
		this.lines = lines;
		this.columns = columns;
		FontMetrics fm = component.getFontMetrics(font);
		this.cellWidth = fm.charWidth('W');
		this.cellHeight = fm.getHeight();
	}

	public void turnOn() {
		on = true;
		onSwing(() -> setShown(true));
	}

	public void turnOff() {
		on = false;
		onSwing(() -> setShown(false));
	}

	private void setShown(boolean visible) {
		for (Component c : shown) {
			c.setVisible(visible);
		}
		component.repaint();
	}

	@Override
	public Dimension getDisplaySize() {
		return new Dimension(columns, lines);
	}

	@Override
	public void showForm(boolean clear, boolean hasErrors, Text[] topKeyRow, Text[] bottomKeyRow, Text errorField) {
		onSwing(() -> {
			// A null layout keeps the bounds that place sets.
			component.setLayout(null);
			for (Component c : shown) {
				component.remove(c);
			}
			shown.clear();
			inputs.clear();
			inputFields.clear();
			for (Text t : texts) {
				addLabel(t);
			}
			if (status != null) {
				addLabel(status);
			}
			for (Text[] row : new Text[][] { topKeyRow, bottomKeyRow }) {
				if (row != null) {
					for (Text t : row) {
						if (t != null) {
							addLabel(t);
						}
					}
				}
			}
			for (Field f : fields) {
				// A field takes the error look only when the form has errors and the field reports
				// one. Otherwise it keeps its own look.
				addField(f, hasErrors && f.isError() ? errorField : null);
			}
			setShown(on);
			component.revalidate();
			component.repaint();
		});
	}

	private void place(JComponent c, Point p, int length) {
		c.setFont(font);
		// Math.max gives an empty text at least one cell. Text of length 3 at (5, 2) with 8 by 16
		// cells gets bounds (40, 32, 24, 16).
		c.setBounds(p.x * cellWidth, p.y * cellHeight, Math.max(1, length) * cellWidth, cellHeight);
		component.add(c);
		shown.add(c);
	}

	private void style(JComponent c, Text look) {
		Color fg = component.getForeground();
		Color bg = component.getBackground();
		if (look.isLowIntensity()) {
			fg = Color.GRAY;
		}
		if (look.isReversedImage()) {
			Color x = fg;
			fg = bg;
			bg = x;
			// Turned opaque so the swapped background is painted at all.
			c.setOpaque(true);
		}
		c.setForeground(fg);
		c.setBackground(bg);
		if (look.isUnderlined()) {
			// The underline is a one-pixel bottom border in the foreground colour.
			c.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, fg));
		}
	}

	private void addLabel(Text t) {
		Point p = t.getLocation();
		if (p == null || p.y < 0 || t.getDisplayValue() == null) {
			return;
		}
		JLabel l = new JLabel(t.getDisplayValue());
		style(l, t);
		place(l, p, t.getDisplayValue().length());
	}

	private void addField(final Field f, Text errorLook) {
		Point p = f.getLocation();
		if (p == null || p.y < 0) {
			return;
		}
		// The starting text is trimmed, and readFields compares against the trimmed value, so
		// untouched padding does not make a field dirty.
		final JTextField tf = new JTextField(f.getFieldValue() == null ? "" : f.getFieldValue().trim());
		tf.setEditable(f.isEditable());
		tf.setBorder(BorderFactory.createEmptyBorder());
		style(tf, errorLook != null ? errorLook : f);
		tf.setOpaque(true);
		if (errorLook != null && !errorLook.isReversedImage()) {
			tf.setBackground(Color.PINK);
		}
		tf.addKeyListener(new KeyAdapter() {
			// A matched key press may be followed by a keyTyped event for its character.
			// Swallowing that event keeps a terminator such as '+' out of the field.
			private boolean swallowTyped;

			@Override
			public void keyPressed(KeyEvent e) {
				swallowTyped = false;
				for (KeyValue k : terminators) {
					// The first matching terminator wins, and that same KeyValue is queued and
					// later returned.
					if (k.matches(e.getKeyChar(), e.getKeyCode(), e.getModifiers())) {
						e.consume();
						swallowTyped = true;
						keys.add(k);
						return;
					}
				}
			}

			@Override
			public void keyTyped(KeyEvent e) {
				if (swallowTyped) {
					swallowTyped = false;
					e.consume();
				}
			}
		});
		place(tf, p, f.getDisplayLength());
		if (f.isEditable()) {
			inputs.add(tf);
			inputFields.add(f);
		}
	}

	@Override
	public Object readFields(Object[] terminatorKeyValues) {
		// Throws ClassCastException if an element is not a KeyValue.
		KeyValue[] t = new KeyValue[terminatorKeyValues == null ? 0 : terminatorKeyValues.length];
		for (int i = 0; i < t.length; ++i) {
			t[i] = (KeyValue) terminatorKeyValues[i];
		}
		terminators = t;
		// Keys left over from an earlier read are dropped, so they cannot end this one.
		keys.clear();
		onSwing(() -> {
			// Focus goes to the first input unless an input stands at cursorLocation. If several
			// do, the last one wins.
			JTextField first = inputs.isEmpty() ? null : inputs.get(0);
			for (int i = 0; i < inputs.size(); ++i) {
				if (inputFields.get(i).getLocation().equals(cursorLocation)) {
					first = inputs.get(i);
				}
			}
			if (first != null) {
				first.requestFocusInWindow();
			}
		});
		KeyValue k;
		try {
			k = keys.take();
		} catch (InterruptedException e) {
			// Restores the interrupt flag and returns null without copying any values back.
			Thread.currentThread().interrupt();
			return null;
		}
		onSwing(() -> {
			for (int i = 0; i < inputs.size(); ++i) {
				Field f = inputFields.get(i);
				String v = inputs.get(i).getText();
				String old = f.getFieldValue() == null ? "" : f.getFieldValue().trim();
				// Only changed values are stored and marked dirty.
				if (!v.equals(old)) {
					f.setValue(v);
					f.setDirty(true);
				}
			}
		});
		return k;
	}

	private static void onSwing(Runnable r) {
		// Runs the task directly on the event thread, since invokeAndWait cannot be called from
		// it. Any failure of invokeAndWait is wrapped in IllegalStateException.
		if (SwingUtilities.isEventDispatchThread()) {
			r.run();
			return;
		}
		try {
			SwingUtilities.invokeAndWait(r);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
