package com.welbenex.dds;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

/**
 * Types on the screen of a {@link DDSController}: key presses go to the screen component's key
 * listeners and are queued there until the next read takes them (works with or without a display).
 */
final class DdsKeys {

    private DdsKeys() {
    }

    static void press(DDSController c, int keyCode) {
        // Non-character keys such as Tab or Enter carry CHAR_UNDEFINED.
        press(c, keyCode, KeyEvent.CHAR_UNDEFINED);
    }

    static void type(DDSController c, String text) {
        for (char ch : text.toCharArray()) {
            press(c, KeyEvent.getExtendedKeyCodeForChar(ch), ch);
        }
    }

    private static void press(DDSController c, int keyCode, char ch) {
        Component screen = c.getDisplayComponent();
        // Only KEY_PRESSED is sent, with time 0 and no modifiers; no KEY_TYPED or KEY_RELEASED
        // follows.
        KeyEvent e = new KeyEvent(screen, KeyEvent.KEY_PRESSED, 0L, 0, keyCode, ch);
        for (KeyListener l : screen.getKeyListeners()) {
            l.keyPressed(e);
        }
    }
}
