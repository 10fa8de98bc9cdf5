package com.welbenex.term;

import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.event.ActionListener;

/**
 * A character-cell screen: lines by columns of characters, each with its own colours and
 * attributes, a cursor, and keyboard input of fields and terminator keys.
 * <p>
 * Colours given as {@code int} are palette indexes (0 black, 2 green, 3 turquoise, 4 red,
 * 6 yellow, 7 white, 9 blue, 13 pink, 15 bright white). Attribute bits for
 * {@link #setAttributes(int, int, int)}: {@link #ATTR_NON_DISPLAY}, {@link #ATTR_BLINK},
 * {@link #ATTR_BOLD}, {@link #ATTR_REVERSE}, {@link #ATTR_UNDERLINE},
 * {@link #ATTR_COLUMN_SEPARATOR}, {@link #ATTR_INPUT}.
 */
public interface ScreenHandler {

    /**
     * Attribute bits combine with OR: ATTR_BOLD | ATTR_UNDERLINE is 0x2400.
     */
    int ATTR_NON_DISPLAY = 0x8;
    int ATTR_BLINK = 0x80;
    int ATTR_BOLD = 0x400;
    int ATTR_REVERSE = 0x1000;
    int ATTR_UNDERLINE = 0x2000;
    int ATTR_COLUMN_SEPARATOR = 0x10000000;
    int ATTR_INPUT = 0x20000000;

    // ---- output
    /** Moves the cursor to a line and column, both counted from 0. */
    void move(int line, int column);

    /** Writes text at the cursor with the current attributes; the cursor moves past it. */
    void print(String s);

    /**
     * Sets the attributes and colours that later print calls use. attributes is an OR of the ATTR_
     * bits, and fg and bg are palette indexes.
     */
    void setAttributes(int attributes, int fg, int bg);

    /**
     * Changes only the foreground palette index of later output.
     */
    void setFG(int fg);

    /**
     * Changes only the background palette index of later output.
     */
    void setBG(int bg);

    /** Blanks the screen in the current colours and homes the cursor. */
    void clearScreen();

    /** Shows what was written since the last refresh. */
    void refresh();

    void beep();

    // ---- cursor
    void showCursor();

    void hideCursor();

    /** The column of the cursor. */
    int getCursorX();

    // ---- geometry
    void setScreenResolution(int lines, int columns);

    int getLines();

    int getColumns();

    int getCellWidth();

    int getCellHeight();

    Font getFont();

    void setDefaultColors(Color fg, Color bg);

    Color getDefaultFG();

    Color getDefaultBG();

    // ---- input
    /**
     * Lets the user edit {@code oldValue} at the cursor (the field is as wide as the value) until
     * a key of {@code terminators} ends it ({@link #getTerminator()}), a cursor or tab key leaves
     * the field ({@link #getExitKey()}), the field fills with {@code quickExit} set (neither), or
     * {@link #forceGetStringTimeout()} ends it (null is returned).
     *
     * @param oldValue     the value shown at the start
     * @param quickExit    leave the field when its last position is typed
     * @param nonDisplay   show the secure character instead of what is typed
     * @param terminators  keys that end input
     * @param cursorOffset where in the field the cursor starts
     * @param insertMode   start in insert mode instead of overtype
     * @param fill         the character a deleted position becomes
     * @param allowChars   the only characters accepted, or null for any
     * @param upperCase    turn letters to upper case
     * @param editMask     '&amp;' marks positions the user cannot change, or null
     * @return the edited value, as wide as {@code oldValue}
     */
    String getString(String oldValue, boolean quickExit, boolean nonDisplay, KeyValue[] terminators,
            int cursorOffset, boolean insertMode, char fill, String allowChars, boolean upperCase,
            String editMask);

    /** Whether the last {@link #getString} changed the value. */
    boolean isDataModified();

    /** Whether the last {@link #getString} was ended by {@link #forceGetStringTimeout()}. */
    boolean isGetStringTimeout();

    /** Ends a pending {@link #getString} or {@link #waitForTerminatorKey} without a key. */
    void forceGetStringTimeout();

    /** Waits for one of the keys; returns it (also {@link #getTerminator()}), or null on timeout. */
    KeyValue waitForTerminatorKey(KeyValue[] terminators);

    /** The terminator that ended the last input, or null. */
    KeyValue getTerminator();

    /** The cursor or tab key that left the field in the last input, or null. */
    KeyValue getExitKey();

    /**
     * The character shown for each typed position when getString is called with nonDisplay set.
     */
    void setSecureChar(char c);

    /**
     * Listeners get an action "MOUSE_RELEASED:column,line" when a mouse button is released over
     * the screen.
     */
    void addActionListener(ActionListener l);

    void removeActionListener(ActionListener l);

    // ---- window
    /** The component that shows the screen, to be placed in a window by the caller. */
    Container getPanelForWindow();

    /** Closes the screen; pending input ends. */
    void end();
}
