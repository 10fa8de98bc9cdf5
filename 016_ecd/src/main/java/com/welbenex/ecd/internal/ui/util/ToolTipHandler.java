package com.welbenex.ecd.internal.ui.util;

import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.Widget;

/**
 * Hover help for controls: when the mouse rests on a control (or on an item of a table or tree),
 * the text the label provider gives for that widget is shown in a small pop-up shell, which
 * closes when the mouse moves or leaves.
 */
public class ToolTipHandler {

	private final Shell parentShell;
	private Shell tipShell;
	private Label tipLabel;
	private final int maxWidth;
	private final int maxHeight;
	private ILabelProvider labelProvider;
	private Widget tipWidget;

	public ToolTipHandler(Shell parent) {
		// Default cap of 400 × 300 pixels.
		this(parent, 400, 300);
	}

	/**
	 * @param parent shell owning the pop-up
	 * @param maxWidth largest width of the pop-up in pixels
	 * @param maxHeight largest height of the pop-up in pixels
	 */
	public ToolTipHandler(Shell parent, int maxWidth, int maxHeight) {
		this.parentShell = parent;
		this.maxWidth = maxWidth;
		this.maxHeight = maxHeight;
	}

	public void setLabelProvider(ILabelProvider labelProvider) {
		this.labelProvider = labelProvider;
	}

	/** The widget under the point: the table or tree item there, or the control itself. */
	static Widget widgetAt(Control control, Point pt) {
		if (control instanceof Table) {
			// getItem gives null where there is no item; getText then returns null and the hover
			// hides the tip.
			return ((Table) control).getItem(pt);
		}
		if (control instanceof Tree) {
			return ((Tree) control).getItem(pt);
		}
		return control;
	}

	/** Text shown for a widget, or null for none. */
	String getText(Widget widget) {
		if (widget == null || labelProvider == null) {
			return null;
		}
		// The provider receives the widget itself, control or item, not a model element.
		return labelProvider.getText(widget);
	}

	/**
	 * Shows hover help for the control and its items.
	 */
	public void activateHoverHelp(final Control control) {
		Listener hide = new Listener() {
			public void handleEvent(Event event) {
				hideTip();
			}
		};
		control.addListener(SWT.MouseDown, hide);
		control.addListener(SWT.MouseExit, hide);
		control.addListener(SWT.MouseMove, new Listener() {
			public void handleEvent(Event event) {
				// Moves within the same item keep the tip; moving to another item or to empty
				// space hides it.
				if (tipWidget != null && tipWidget != widgetAt(control, new Point(event.x, event.y))) {
					hideTip();
				}
			}
		});
		control.addListener(SWT.MouseHover, new Listener() {
			public void handleEvent(Event event) {
				Point pt = new Point(event.x, event.y);
				Widget widget = widgetAt(control, pt);
				String text = getText(widget);
				// Empty text counts as none, so an empty pop-up never appears.
				if (text == null || text.isEmpty()) {
					hideTip();
					return;
				}
				// Event coordinates are relative to the control; the pop-up shell needs display
				// coordinates.
				showTip(control, widget, text, control.toDisplay(pt));
			}
		});
		// The pop-up outlives the control; only dispose() closes it for good.
		control.addListener(SWT.Dispose, hide);
	}

	void showTip(Control control, Widget widget, String text, Point displayPt) {
		// The pop-up shell is created once and reused; it is made again only after disposal.
		if (tipShell == null || tipShell.isDisposed()) {
			tipShell = new Shell(parentShell, SWT.ON_TOP | SWT.TOOL);
			tipShell.setLayout(new FillLayout());
			Display display = tipShell.getDisplay();
			tipShell.setBackground(display.getSystemColor(SWT.COLOR_INFO_BACKGROUND));
			tipLabel = new Label(tipShell, SWT.WRAP);
			tipLabel.setForeground(display.getSystemColor(SWT.COLOR_INFO_FOREGROUND));
			tipLabel.setBackground(display.getSystemColor(SWT.COLOR_INFO_BACKGROUND));
		}
		tipWidget = widget;
		tipLabel.setText(text);
		Point size = tipShell.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		if (size.x > maxWidth) {
			// If the tip is too wide, it is recomputed at maxWidth so the wrapping label grows in
			// height instead.
			size = tipShell.computeSize(maxWidth, SWT.DEFAULT);
		}
		// Height is cut to maxHeight, and text beyond it is not shown.
		size.y = Math.min(size.y, maxHeight);
		Rectangle area = control.getDisplay().getClientArea();
		// Keeps the pop-up inside the client area: shifted left if it would pass the right edge,
		// but never left of area.x.
		int x = Math.max(area.x, Math.min(displayPt.x, area.x + area.width - size.x));
		// Placed 16 pixels below the pointer. If it would pass the bottom edge, it goes above the
		// pointer instead. Example: pointer at y 1000, height 100, bottom at 1050: 1116 > 1050, so
		// y = 896.
		int y = displayPt.y + 16;
		if (y + size.y > area.y + area.height) {
			y = displayPt.y - size.y - 4;
		}
		tipShell.setBounds(x, y, size.x, size.y);
		tipShell.setVisible(true);
	}

	void hideTip() {
		// Cleared so the move listener stops comparing against the old item.
		tipWidget = null;
		if (tipShell != null && !tipShell.isDisposed()) {
			tipShell.setVisible(false);
		}
	}

	/** Closes the pop-up for good. */
	public void dispose() {
		if (tipShell != null && !tipShell.isDisposed()) {
			tipShell.dispose();
		}
		tipShell = null;
	}
}
