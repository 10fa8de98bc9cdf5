/*
 * Keeps a character grid with a foreground colour, background colour and attribute bits per cell.
 * The output methods write it under the object's lock, and the panel paints from it under the same
 * lock. Each input call first clears the terminator, exit key and timeout results. At its end it
 * records which key stopped it, for getTerminator, getExitKey and isGetStringTimeout to report.
 * Window changes run on the event thread through onSwing, which waits for them to finish.
 */
package com.welbenex.term;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * A {@link ScreenHandler} drawn on a Swing panel. Keys pressed on the panel are queued and read
 * by {@link #getString} and {@link #waitForTerminatorKey} on the caller's thread.
 * <p>
 * A caller that wants the screen in its own window takes {@link #getPanelForWindow()}; if nobody
 * has taken the panel by the first {@link #refresh()}, the handler shows it in a window of its
 * own. Without a display (headless AWT) the screen is kept in memory only, and keys can still be
 * sent to the panel with {@code dispatchEvent}.
 */
public class GUIHandler implements ScreenHandler {

    /** Palette of the int colours: 16 CGA colours. */
    private static final Color[] PALETTE = {
        new Color(0, 0, 0), new Color(0, 0, 170), new Color(0, 170, 0), new Color(0, 170, 170),
        new Color(170, 0, 0), new Color(170, 0, 170), new Color(170, 170, 0), new Color(170, 170, 170),
        new Color(85, 85, 85), new Color(85, 85, 255), new Color(85, 255, 85), new Color(85, 255, 255),
        new Color(255, 85, 85), new Color(255, 85, 255), new Color(255, 255, 85), new Color(255, 255, 255)
    };

    /**
     * How long each poll of the key queue waits before nextKey checks the timeout and end flags
     * again; it bounds how late a forced timeout or end is noticed.
     */
    private static final long KEY_POLL_MILLIS = 50;

    private final String title;
    /**
     * Cell size comes from this font: the width of 'W' and the line height. The bold variant is
     * used only when drawing ATTR_BOLD cells.
     */
    private final Font font = new Font(Font.MONOSPACED, Font.PLAIN, 14);
    private final Font boldFont = font.deriveFont(Font.BOLD);
    private final TermPanel panel = new TermPanel();
    /**
     * Filled on the event thread by the key listener and drained by nextKey on the input thread.
     * It is unbounded, so keys pressed while nobody reads wait here for the next input call.
     */
    private final BlockingQueue<KeyValue> keys = new LinkedBlockingQueue<KeyValue>();
    private final List<ActionListener> listeners = new CopyOnWriteArrayList<ActionListener>();

    private int lines;
    private int columns;
    /**
     * These four grids are indexed [line][column], replaced together in setScreenResolution and
     * read together in paintComponent.
     */
    private char[][] chars;
    private Color[][] fgs;
    private Color[][] bgs;
    private int[][] attrs;

    /**
     * The cursor may lie outside the grid; print then writes nothing but still advances the
     * column.
     */
    private int cursorLine = 0;
    private int cursorColumn = 0;
    private boolean cursorVisible = true;
    /** The cursor is always drawn while input is awaited. */
    private volatile boolean awaitingInput = false;

    private Color defaultFG;
    private Color defaultBG;
    private Color curFG;
    private Color curBG;
    private int curAttr = 0;
    /**
     * Used for a nonDisplay field: one is shown per position instead of its characters. It is a
     * space until setSecureChar is called.
     */
    private char secureChar = ' ';

    /**
     * These four fields hold the results of the last input call. Each input call clears them at
     * its start and sets them as it ends.
     */
    private KeyValue terminator = null;
    private KeyValue exitKey = null;
    private boolean dataModified = false;
    private boolean getStringTimeout = false;
    /**
     * Volatile because forceGetStringTimeout sets it from another thread while nextKey polls. Each
     * input call clears it at its start, so it only stops a call that is already waiting.
     */
    private volatile boolean forceTimeout = false;

    /**
     * panelTaken and ownFrame are read and written only inside onSwing runnables, that is, on the
     * event thread.
     */
    private boolean panelTaken = false;
    private JFrame ownFrame = null;
    /**
     * Once set, nextKey returns null at its next check and no own window is opened again; nothing
     * clears it.
     */
    private volatile boolean ended = false;

    /** A 24 by 80 green-on-black screen. */
    public GUIHandler() {
        // Palette entry 2 is green and entry 0 is black.
        this(null, PALETTE[2], PALETTE[0], 24, 80);
    }

    public GUIHandler(String title, Color fg, Color bg, int lines, int columns) {
        this.title = title;
        this.defaultFG = fg;
        this.defaultBG = bg;
        this.curFG = fg;
        this.curBG = bg;
        // Also allocates the grids and blanks them in the colours just set.
        setScreenResolution(lines, columns);
    }

    private static Color color(int index) {
        // The index is masked to 0..15, so any int picks an entry: 18 gives entry 2.
        return PALETTE[index & 15];
    }

    // ------------------------------------------------------------------ output

    @Override
    public synchronized void move(int line, int column) {
        cursorLine = line;
        cursorColumn = column;
    }

    @Override
    public synchronized void print(String s) {
        if (s == null) {
            return;
        }
        for (int i = 0; i < s.length(); i++) {
            // Characters outside the grid are dropped, but the column still advances. A long
            // string printed near the right edge is therefore cut off, not wrapped.
            if (cursorLine >= 0 && cursorLine < lines && cursorColumn >= 0 && cursorColumn < columns) {
                chars[cursorLine][cursorColumn] = s.charAt(i);
                // Each cell takes the colours and attributes current when it is printed; later
                // colour changes leave it alone.
                fgs[cursorLine][cursorColumn] = curFG;
                bgs[cursorLine][cursorColumn] = curBG;
                attrs[cursorLine][cursorColumn] = curAttr;
            }
            cursorColumn++;
        }
    }

    @Override
    public synchronized void setAttributes(int attributes, int fg, int bg) {
        curAttr = attributes;
        curFG = color(fg);
        curBG = color(bg);
    }

    @Override
    public synchronized void setFG(int fg) {
        curFG = color(fg);
    }

    @Override
    public synchronized void setBG(int bg) {
        curBG = color(bg);
    }

    @Override
    public synchronized void clearScreen() {
        // Blank cells take the current colours, not the defaults, and lose all attributes.
        for (int l = 0; l < lines; l++) {
            for (int c = 0; c < columns; c++) {
                chars[l][c] = ' ';
                fgs[l][c] = curFG;
                bgs[l][c] = curBG;
                attrs[l][c] = 0;
            }
        }
        cursorLine = 0;
        cursorColumn = 0;
    }

    @Override
    public void refresh() {
        // The first refresh while nobody holds the panel opens the handler's own window. The
        // repaint itself happens later, on the event thread.
        showOwnFrameIfNeeded();
        panel.repaint();
    }

    @Override
    public void beep() {
        // Any failure to beep is ignored, so input handling carries on.
        try {
            Toolkit.getDefaultToolkit().beep();
        } catch (Throwable t) {
            // no sound device
        }
    }

    // ------------------------------------------------------------------ cursor

    @Override
    public synchronized void showCursor() {
        cursorVisible = true;
    }

    @Override
    public synchronized void hideCursor() {
        cursorVisible = false;
    }

    @Override
    public synchronized int getCursorX() {
        return cursorColumn;
    }

    // ------------------------------------------------------------------ geometry

    @Override
    public void setScreenResolution(int lines, int columns) {
        synchronized (this) {
            // Both sizes are at least 1. The old contents are discarded, and the new grid is blank
            // in the current colours.
            this.lines = Math.max(1, lines);
            this.columns = Math.max(1, columns);
            chars = new char[this.lines][this.columns];
            fgs = new Color[this.lines][this.columns];
            bgs = new Color[this.lines][this.columns];
            attrs = new int[this.lines][this.columns];
            clearScreen();
        }
        // Done after the lock is released: onSwing waits for the event thread, which needs the
        // same lock to paint and size the panel, so waiting while holding it could hang.
        panel.revalidate();
        onSwing(new Runnable() {
            public void run() {
                if (ownFrame != null) {
                    ownFrame.pack();
                }
            }
        });
    }

    @Override
    public synchronized int getLines() {
        return lines;
    }

    @Override
    public synchronized int getColumns() {
        return columns;
    }

    @Override
    public int getCellWidth() {
        // Measured on every call. getPreferredSize, paintComponent and the mouse cell position all
        // use this same measure.
        return panel.getFontMetrics(font).charWidth('W');
    }

    @Override
    public int getCellHeight() {
        return panel.getFontMetrics(font).getHeight();
    }

    @Override
    public Font getFont() {
        return font;
    }

    @Override
    public synchronized void setDefaultColors(Color fg, Color bg) {
        // The new colours also become the current ones. Cells already drawn keep their colours,
        // while the backdrop painted behind the cells uses defaultBG.
        defaultFG = fg;
        defaultBG = bg;
        curFG = fg;
        curBG = bg;
    }

    @Override
    public synchronized Color getDefaultFG() {
        return defaultFG;
    }

    @Override
    public synchronized Color getDefaultBG() {
        return defaultBG;
    }

    // ------------------------------------------------------------------ input

    @Override
    public String getString(String oldValue, boolean quickExit, boolean nonDisplay, KeyValue[] terminators,
            int cursorOffset, boolean insertMode, char fill, String allowChars, boolean upperCase,
            String editMask) {
        final int line;
        final int start;
        // The field starts at the cursor cell at call time. Clearing the previous results here
        // makes the getters describe this call only.
        synchronized (this) {
            line = cursorLine;
            start = cursorColumn;
            terminator = null;
            exitKey = null;
            dataModified = false;
            getStringTimeout = false;
        }
        forceTimeout = false;
        char[] value = (oldValue == null ? "" : oldValue).toCharArray();
        // The width is the length of oldValue. A null or empty oldValue gives a field of width 0,
        // which accepts no characters.
        int width = value.length;
        boolean insert = insertMode;
        // The start offset is clamped into the field: with width 5, offset 9 becomes 4 and -2
        // becomes 0, and with width 0 it is 0. It then moves forward past positions the mask
        // protects.
        int pos = Math.max(0, Math.min(cursorOffset, width - 1));
        pos = nextFree(editMask, width, pos, 1);
        panel.requestFocusInWindow();

        while (true) {
            // The field is redrawn before every key, so the display matches value and pos.
            showField(line, start, value, nonDisplay, pos);
            KeyValue k = nextKey();
            // A null key means a forced timeout, end or interrupt. The method returns null instead
            // of the value typed so far.
            if (k == null) {
                synchronized (this) {
                    getStringTimeout = true;
                }
                return null;
            }
            // A key that matches a terminator is never treated as an editing key.
            KeyValue t = findKey(terminators, k);
            if (t != null) {
                return endField(line, start + pos, value, t, null);
            }
            int code = k.getKeyCode();
            int mods = k.getModifiers();
            char c = k.getKeyChar();
            // Tab, Up, Down and Ctrl+Home or Ctrl+End leave the field with the key as exit key and
            // no terminator. The modifiers must equal CTRL_MASK exactly.
            if (code == KeyEvent.VK_TAB || code == KeyEvent.VK_UP || code == KeyEvent.VK_DOWN
                    || ((code == KeyEvent.VK_HOME || code == KeyEvent.VK_END) && mods == KeyEvent.CTRL_MASK)) {
                return endField(line, start + pos, value, null, k);
            } else if (code == KeyEvent.VK_LEFT) {
                // Left from the first free position exits the field instead of moving. From pos 0,
                // nextFree gets -1 and returns -1; with mask "&&ab" and pos 2 it steps over both
                // '&' to -1.
                int p = nextFree(editMask, width, pos - 1, -1);
                if (p < 0 || p >= pos) {
                    return endField(line, start + pos, value, null, k);
                }
                pos = p;
            } else if (code == KeyEvent.VK_RIGHT) {
                // Right past the last free position exits the same way: width 4 and pos 3 give p
                // 4, which is not below the width.
                int p = nextFree(editMask, width, pos + 1, 1);
                if (p <= pos || p >= width) {
                    return endField(line, start + pos, value, null, k);
                }
                pos = p;
            } else if (code == KeyEvent.VK_HOME) {
                pos = nextFree(editMask, width, 0, 1);
            } else if (code == KeyEvent.VK_END) {
                // End goes just past the last character that is not fill. With fill '_', "ab__"
                // gives p 1 and then pos 2, "abcd" stops on pos 3, and "____" gives pos 0.
                int p = width - 1;
                while (p > 0 && value[p] == fill) {
                    p--;
                }
                pos = width == 0 ? 0 : nextFree(editMask, width, Math.min(width - 1, value[p] == fill ? p : p + 1), 1);
            } else if (code == KeyEvent.VK_INSERT) {
                // The toggle lasts only for this call.
                insert = !insert;
            } else if (code == KeyEvent.VK_BACK_SPACE || code == KeyEvent.VK_DELETE) {
                if (code == KeyEvent.VK_BACK_SPACE) {
                    // Backspace first steps left to the previous free position and then deletes
                    // there like Delete. At the first free position it only beeps.
                    int p = nextFree(editMask, width, pos - 1, -1);
                    if (p < 0 || p >= pos) {
                        beep();
                        continue;
                    }
                    pos = p;
                }
                // pos can equal the width when the mask protects every position from the start
                // onward, and then there is nothing to delete.
                if (pos < width) {
                    shiftLeft(value, editMask, pos, fill);
                    setModified();
                }
            } else if (c != KeyEvent.CHAR_UNDEFINED && c >= ' ' && c != 127
                    && (mods & (KeyEvent.CTRL_MASK | KeyEvent.ALT_MASK | KeyEvent.META_MASK)) == 0) {
                // A character is refused with a beep when the width is 0, the cursor is past the
                // end, or allowChars lacks it. The allowChars test uses the character as typed,
                // before upper-casing.
                if (width == 0 || pos >= width || (allowChars != null && allowChars.indexOf(c) < 0)) {
                    beep();
                    continue;
                }
                if (upperCase) {
                    c = Character.toUpperCase(c);
                }
                // In insert mode the characters from pos to the end of its free run move right one
                // place. If the run's last position holds anything but fill or a space, nothing
                // moves and the key is refused.
                if (insert && !shiftRight(value, editMask, pos, fill)) {
                    beep();
                    continue;
                }
                value[pos] = c;
                setModified();
                // After storing, the cursor moves to the next free position. When none is left it
                // stays on the last one, unless quickExit ends the field with the cursor just past
                // it and no terminator or exit key.
                int p = nextFree(editMask, width, pos + 1, 1);
                if (p >= width) {
                    if (quickExit) {
                        return endField(line, start + width, value, null, null);
                    }
                } else {
                    pos = p;
                }
            } else if (code != KeyEvent.VK_SHIFT && code != KeyEvent.VK_CONTROL && code != KeyEvent.VK_ALT
                    && code != KeyEvent.VK_META && code != KeyEvent.VK_CAPS_LOCK) {
                beep();
            }
        }
    }

    private synchronized void setModified() {
        dataModified = true;
    }

    /**
     * Leaves the cursor where the field ended and records which key ended it. The callers here
     * never pass both term and exit.
     */
    private String endField(int line, int column, char[] value, KeyValue term, KeyValue exit) {
        synchronized (this) {
            cursorLine = line;
            cursorColumn = column;
            terminator = term;
            exitKey = exit;
        }
        panel.repaint();
        return new String(value);
    }

    /** The first position from p on in direction dir that the edit mask lets the user change. */
    private static int nextFree(String editMask, int width, int p, int dir) {
        // Stops at the first position that is outside 0..width-1, beyond the mask, or not '&'. The
        // result can be -1 or the width, which callers treat as no free position. With mask "&&a",
        // p 0 and dir 1 it returns 2.
        while (p >= 0 && p < width && editMask != null && p < editMask.length() && editMask.charAt(p) == '&') {
            p += dir;
        }
        return p;
    }

    private static boolean isFree(String editMask, int p) {
        // A position past the end of the mask, or any position when there is no mask, is free.
        return editMask == null || p >= editMask.length() || editMask.charAt(p) != '&';
    }

    /** Removes the character at p; the free positions after it move left up to the next protected one. */
    private static void shiftLeft(char[] value, String editMask, int p, char fill) {
        // end becomes the last position of the free run that starts at p. With mask "   &", p 0
        // and value "abcd", end is 2 and the value becomes "bc_d" with fill '_'.
        int end = p;
        while (end + 1 < value.length && isFree(editMask, end + 1)) {
            end++;
        }
        System.arraycopy(value, p + 1, value, p, end - p);
        value[end] = fill;
    }

    /** Makes room at p; false when the last free position of the segment is not empty. */
    private static boolean shiftRight(char[] value, String editMask, int p, char fill) {
        int end = p;
        while (end + 1 < value.length && isFree(editMask, end + 1)) {
            end++;
        }
        // A space counts as empty here as well as fill. After the copy value[p] still holds its
        // old character, which the caller overwrites.
        if (value[end] != fill && value[end] != ' ') {
            return false;
        }
        System.arraycopy(value, p, value, p + 1, end - p);
        return true;
    }

    private void showField(int line, int start, char[] value, boolean nonDisplay, int pos) {
        // Draws the whole field from its start and then puts the cursor on pos. Doing both under
        // one lock means a paint never sees the cursor between the two moves.
        synchronized (this) {
            cursorLine = line;
            cursorColumn = start;
            print(nonDisplay ? String.valueOf(secureChar).repeat(value.length) : new String(value));
            cursorColumn = start + pos;
        }
        refresh();
    }

    private static KeyValue findKey(KeyValue[] list, KeyValue k) {
        if (list != null) {
            for (KeyValue t : list) {
                // The first matching entry wins, and that list entry is returned rather than the
                // pressed key.
                if (t != null && t.matches(k.getKeyChar(), k.getKeyCode(), k.getModifiers())) {
                    return t;
                }
            }
        }
        return null;
    }

    /** The next key pressed, or null once {@link #forceGetStringTimeout()} or {@link #end()} is called. */
    private KeyValue nextKey() {
        // While this is set, paint shows the cursor even after hideCursor, and the repaint shows
        // it at once.
        awaitingInput = true;
        panel.repaint();
        try {
            // Polls with a timeout instead of waiting indefinitely, so the volatile flags are
            // checked at least every KEY_POLL_MILLIS.
            while (!forceTimeout && !ended) {
                KeyValue k = keys.poll(KEY_POLL_MILLIS, TimeUnit.MILLISECONDS);
                if (k != null) {
                    return k;
                }
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag and returns null, which callers handle like a timeout.
            Thread.currentThread().interrupt();
        } finally {
            awaitingInput = false;
        }
        return null;
    }

    @Override
    public synchronized boolean isDataModified() {
        return dataModified;
    }

    @Override
    public synchronized boolean isGetStringTimeout() {
        return getStringTimeout;
    }

    @Override
    public void forceGetStringTimeout() {
        // Only sets the flag; the waiting input call notices it at its next poll and returns null.
        forceTimeout = true;
    }

    @Override
    public KeyValue waitForTerminatorKey(KeyValue[] terminators) {
        // Same reset as getString, except dataModified keeps what the last getString set.
        synchronized (this) {
            terminator = null;
            exitKey = null;
            getStringTimeout = false;
        }
        forceTimeout = false;
        panel.requestFocusInWindow();
        refresh();
        // Keys that match no terminator are dropped without a beep.
        while (true) {
            KeyValue k = nextKey();
            if (k == null) {
                synchronized (this) {
                    getStringTimeout = true;
                }
                return null;
            }
            KeyValue t = findKey(terminators, k);
            if (t != null) {
                synchronized (this) {
                    terminator = t;
                }
                return t;
            }
        }
    }

    @Override
    public synchronized KeyValue getTerminator() {
        return terminator;
    }

    @Override
    public synchronized KeyValue getExitKey() {
        return exitKey;
    }

    @Override
    public synchronized void setSecureChar(char c) {
        secureChar = c;
    }

    @Override
    public void addActionListener(ActionListener l) {
        // A copy-on-write list, so listeners can be added or removed while mouseReleased iterates
        // over it on the event thread.
        listeners.add(l);
    }

    @Override
    public void removeActionListener(ActionListener l) {
        listeners.remove(l);
    }

    // ------------------------------------------------------------------ window

    @Override
    public Container getPanelForWindow() {
        // Marks the panel as taken and removes it from the own window if one was opened. Later
        // refreshes then open no window.
        onSwing(new Runnable() {
            public void run() {
                panelTaken = true;
                if (ownFrame != null) {
                    ownFrame.getContentPane().remove(panel);
                    ownFrame.dispose();
                    ownFrame = null;
                }
            }
        });
        return panel;
    }

    @Override
    public void end() {
        // Set before the window is closed, so an input call waiting in nextKey returns null at its
        // next poll.
        ended = true;
        onSwing(new Runnable() {
            public void run() {
                if (ownFrame != null) {
                    ownFrame.dispose();
                    ownFrame = null;
                }
            }
        });
    }

    private void showOwnFrameIfNeeded() {
        // Without a display no window can be made. The grid is still updated in memory.
        if (ended || GraphicsEnvironment.isHeadless()) {
            return;
        }
        onSwing(new Runnable() {
            public void run() {
                // Nothing is done when the caller took the panel, the window already exists, or
                // the panel was placed in another container.
                if (panelTaken || ownFrame != null || panel.getParent() != null) {
                    return;
                }
                ownFrame = new JFrame(title == null ? "" : title);
                // Closing the window does nothing; only end or getPanelForWindow disposes of it.
                ownFrame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
                ownFrame.getContentPane().add(panel);
                ownFrame.pack();
                ownFrame.setResizable(false);
                ownFrame.setLocationRelativeTo(null);
                ownFrame.setVisible(true);
                panel.requestFocusInWindow();
            }
        });
    }

    /** Runs r on the event thread and waits for it. */
    private static void onSwing(Runnable r) {
        // Runs r directly when already on the event thread, because invokeAndWait throws when
        // called from that thread.
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
            return;
        }
        try {
            SwingUtilities.invokeAndWait(r);
        } catch (Exception e) {
            // An interrupted wait, or an exception thrown inside r, is rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }

    /** The panel that draws the cells and takes the keys and mouse clicks. */
    private class TermPanel extends JPanel {
        private static final long serialVersionUID = 1L;

        TermPanel() {
            setFocusable(true);
            // With focus traversal keys off, Tab reaches keyPressed and the queue instead of
            // moving focus.
            setFocusTraversalKeysEnabled(false);
            setOpaque(true);
            addKeyListener(new KeyAdapter() {
                @Override
                public void keyPressed(KeyEvent e) {
                    // Every key press is queued, including modifier keys, which getString then
                    // ignores.
                    keys.add(new KeyValue(e.getKeyChar(), e.getKeyCode(), e.getModifiers()));
                }
            });
            addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {
                    requestFocusInWindow();
                }

                @Override
                public void mouseReleased(MouseEvent e) {
                    // Listeners get the cell column and line of the release point: x 45 with cells
                    // 9 wide and y 40 with cells 17 high gives "MOUSE_RELEASED:5,2".
                    ActionEvent a = new ActionEvent(GUIHandler.this, ActionEvent.ACTION_PERFORMED,
                            "MOUSE_RELEASED:" + (e.getX() / getCellWidth()) + "," + (e.getY() / getCellHeight()));
                    for (ActionListener l : listeners) {
                        l.actionPerformed(a);
                    }
                }
            });
        }

        @Override
        public Dimension getPreferredSize() {
            // Locked so that lines and columns are read as a pair while setScreenResolution may be
            // changing them.
            synchronized (GUIHandler.this) {
                return new Dimension(columns * getCellWidth(), lines * getCellHeight());
            }
        }

        @Override
        protected void paintComponent(Graphics g) {
            FontMetrics fm = getFontMetrics(font);
            int cw = fm.charWidth('W');
            int ch = fm.getHeight();
            int ascent = fm.getAscent();
            // Holding the lock keeps print and the input thread from changing cells during a
            // paint.
            synchronized (GUIHandler.this) {
                g.setColor(defaultBG);
                g.fillRect(0, 0, getWidth(), getHeight());
                for (int l = 0; l < lines; l++) {
                    for (int c = 0; c < columns; c++) {
                        int a = attrs[l][c];
                        Color fg = fgs[l][c];
                        Color bg = bgs[l][c];
                        // Reverse swaps the cell's colours, and the cursor swaps them again, so a
                        // cursor on a reversed cell shows normal colours.
                        if ((a & ATTR_REVERSE) != 0) {
                            Color x = fg;
                            fg = bg;
                            bg = x;
                        }
                        boolean cursorHere = (cursorVisible || awaitingInput) && l == cursorLine && c == cursorColumn;
                        if (cursorHere) {
                            Color x = fg;
                            fg = bg;
                            bg = x;
                        }
                        int x = c * cw;
                        int y = l * ch;
                        g.setColor(bg);
                        g.fillRect(x, y, cw, ch);
                        g.setColor(fg);
                        // Spaces and ATTR_NON_DISPLAY cells draw only their background, plus
                        // underline and separator when those bits are set.
                        if ((a & ATTR_NON_DISPLAY) == 0 && chars[l][c] != ' ') {
                            g.setFont((a & ATTR_BOLD) != 0 ? boldFont : font);
                            g.drawString(String.valueOf(chars[l][c]), x, y + ascent);
                        }
                        if ((a & ATTR_UNDERLINE) != 0) {
                            g.drawLine(x, y + ch - 2, x + cw - 1, y + ch - 2);
                        }
                        if ((a & ATTR_COLUMN_SEPARATOR) != 0) {
                            // The separator is a short vertical line on the cell's right edge,
                            // covering its bottom four pixels.
                            g.drawLine(x + cw - 1, y + ch - 4, x + cw - 1, y + ch - 1);
                        }
                    }
                }
            }
        }
    }
}
