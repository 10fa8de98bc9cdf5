package com.welbenex.term;

import java.awt.event.KeyEvent;

/**
 * A key as the terminal sees it: the character typed (or {@link KeyEvent#CHAR_UNDEFINED}), the
 * AWT key code (or 0) and the AWT modifier mask ({@link KeyEvent#SHIFT_MASK}, ...). A key code of 0
 * means the key is known by its character alone, as for '+' and '-'.
 */
public class KeyValue {

    private final char keyChar;
    private final int keyCode;
    private final int modifiers;

    public KeyValue(int keyCode, int modifiers) {
        this(KeyEvent.CHAR_UNDEFINED, keyCode, modifiers);
    }

    public KeyValue(char keyChar, int keyCode, int modifiers) {
        this.keyChar = keyChar;
        this.keyCode = keyCode;
        this.modifiers = modifiers;
    }

    public char getKeyChar() {
        return keyChar;
    }

    public int getKeyCode() {
        return keyCode;
    }

    public int getModifiers() {
        return modifiers;
    }

    /** Same as {@link #getModifiers()}. */
    public int getKeyModifier() {
        return modifiers;
    }

    /**
     * Compares all three parts exactly, unlike matches. This does not override Object.equals, so
     * collections never use it.
     */
    public boolean equals(char keyChar, int keyCode, int modifiers) {
        return this.keyChar == keyChar && this.keyCode == keyCode && this.modifiers == modifiers;
    }

    /**
     * True when a key pressed or typed with this code, character and modifiers is this key: by
     * code and modifiers, or by character when this key has no code.
     */
    public boolean matches(char keyChar, int keyCode, int modifiers) {
        // With a key code, the character is ignored and the modifiers must match exactly, so
        // Shift-F1 is not F1.
        if (this.keyCode != 0) {
            return this.keyCode == keyCode && this.modifiers == modifiers;
        }
        // Without a code, modifiers are ignored. A key with neither a code nor a character never
        // matches.
        return this.keyChar != KeyEvent.CHAR_UNDEFINED && this.keyChar == keyChar;
    }
}
