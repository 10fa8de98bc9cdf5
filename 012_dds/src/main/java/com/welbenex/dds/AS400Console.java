/*
 * Draws a form's fields on a ScreenHandler terminal and runs the keyboard loop that moves the user
 * between input-capable fields, checks each entry and returns a number for the key that ended
 * input. device_write clears the screen and paints every non-hidden field with attributes built by
 * setCurrentAttributes. device_read calls waitForFormSubmission, which registers this object as
 * the terminal's action listener, runs inner_waitForFormSubmission and removes the listener again.
 * The loop and actionPerformed share curActiveIndex, the click flag and the click offset, so a
 * mouse release over a field ends the pending getString and the loop jumps to that field. cursorx
 * holds the column and cursory the line, and the read loop, setCursorLocation and the message
 * helpers all use them.
 */
package com.welbenex.dds;

import com.welbenex.term.KeyValue;
import com.welbenex.term.ScreenHandler;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Vector;
import java.util.logging.Logger;

/**
 * Displays a DDS based form in a terminal window.
 */
public class AS400Console extends AS400TransactionDevice implements ActionListener {
    private static final Logger LOGGER = Logger.getLogger(AS400Console.class.getName());

    /**
     * When false, no call guarded by this flag reaches debug, so nothing is printed during reads
     * or mouse handling.
     */
    public static final boolean debugMode = false;

    /**
     * Writes straight to standard output with a class prefix; it does not use the logger.
     */
    public static void debug(String s) {
        System.out.println("AS400Console: " + s);
    }

    /**
     * Every draw, read and beep goes through this handler; actionPerformed and the listener
     * helpers return early when it is null.
     */
    private ScreenHandler term = null;

    /**
     * Used by initializeWindow and clearErrorMessage, and passed on by newInstance; these defaults
     * match the 2 and 0 the shorter constructors pass.
     */
    private int defaultFG = 2;
    private int defaultBG = 0;
    /**
     * Filled from the terminal in initializeWindow, with a fallback pair when the terminal reports
     * a negative size.
     */
    private int cellWidth = -1;
    private int cellHeight = -1;

    /**
     * Constructs new {@code AS400Console}.
     * @param term ScreenHandler to use.
     */
    public AS400Console(ScreenHandler term) {
        // Every constructor funnels into the five-argument one, using foreground 2, background 0
        // and a null owner where none is given.
        this(null, term, 2, 0, null);
    }

    /**
     * Constructs new {@code AS400Console}.
     * @param deviceName Name of device.
     * @param term ScreenHandler to use.
     */
    public AS400Console(String deviceName, ScreenHandler term) {
        this(deviceName, term, 2, 0, null);
    }

    /**
     * Constructs new {@code AS400Console}.
     * @param deviceName Name of device.
     * @param term ScreenHandler to use.
     * @param fg Default foreground color.
     * @param bg Default background color.
     */
    public AS400Console(String deviceName, ScreenHandler term, int fg, int bg) {
        this(deviceName, term, fg, bg, null);
    }

    /**
     * Constructs new {@code AS400Console}.
     * @param term ScreenHandler to use.
     * @param owner Owner object passed to the device.
     */
    public AS400Console(ScreenHandler term, Object owner) {
        this(null, term, 2, 0, owner);
    }

    /**
     * Constructs new {@code AS400Console}.
     * @param deviceName Name of device.
     * @param term ScreenHandler to use.
     * @param owner Owner object passed to the device.
     */
    public AS400Console(String deviceName, ScreenHandler term, Object owner) {
        this(deviceName, term, 2, 0, owner);
    }

    /**
     * Constructs new {@code AS400Console}.
     * @param deviceName Name of device.
     * @param term ScreenHandler to use.
     * @param fg Default foreground color.
     * @param bg Default background color.
     * @param owner Owner object passed to the device.
     */
    public AS400Console(String deviceName, ScreenHandler term, int fg, int bg, Object owner) {
        // The superclass receives the name and owner first; the terminal and colours are stored
        // only after it returns.
        super(deviceName, owner);

        this.term = term;
        defaultFG = fg;
        defaultBG = bg;
    }

    /**
     * Prints at the terminal's current attributes, so callers set attributes before calling this.
     */
    private void putText(int line, int col, String s) {
        term.move(line, col);
        term.print(s);
    }

    /**
     * Column and line of the cursor; the read loop moves them into the active field and
     * prepareForFormSubmission uses them to find the nearest field.
     */
    private int cursorx = 0;
    private int cursory = 0;

    /**
     * Cached key lists for getString; each terminator setter override clears the first, and
     * rebuilding the first clears the second so both stay in step.
     */
    private KeyValue[] terminatorArray = null;
    private KeyValue[] terminatorArrayAndPlusMinusKey = null;

    /**
     * Builds the keys that end getString: Enter, Page Up and Page Down always, Clear, Help and
     * Print while enabled as terminators, then the function keys enabled in fkTerminators, plus
     * any F key set up as an alternate Help, Page Up or Page Down while that key is a terminator.
     */
    private KeyValue[] getTerminators() {
        // The cached array is reused until a setter override sets it back to null.
        if (terminatorArray != null) {
            return terminatorArray;
        }
        // The plus/minus list copies this array, so it must be rebuilt whenever this one is.
        terminatorArrayAndPlusMinusKey = null;

        Vector vTemp = new Vector();
        // Enter is matched by its carriage-return character as well as its key code.
        vTemp.addElement(new KeyValue('\r', KeyEvent.VK_ENTER, 0));

        // Page Up and Page Down
        vTemp.addElement(new KeyValue(KeyEvent.CHAR_UNDEFINED, KeyEvent.VK_PAGE_UP, 0));
        vTemp.addElement(new KeyValue(KeyEvent.CHAR_UNDEFINED, KeyEvent.VK_PAGE_DOWN, 0));

        // Clear, Help and Print when enabled as terminators
        if (clearKeyIsTerminator) {
            vTemp.addElement(new KeyValue(KeyEvent.CHAR_UNDEFINED, KeyEvent.VK_CLEAR, 0));
        }
        if (helpKeyIsTerminator) {
            vTemp.addElement(new KeyValue(KeyEvent.CHAR_UNDEFINED, KeyEvent.VK_HELP, 0));
        }
        if (printKeyIsTerminator) {
            vTemp.addElement(new KeyValue(KeyEvent.CHAR_UNDEFINED, KeyEvent.VK_PRINTSCREEN, 0));
        }

        // Bits 0 to 11 of fkTerminators stand for F1 to F12 and bits 12 to 23 for Shift+F1 to
        // Shift+F12; for example bit 14 set adds Shift+F3.
        for (int i = 0; i < 24; i++) {
            KeyValue kv = null;

            if ((fkTerminators & (1 << i)) > 0) {
                if (i < 12) {
                    kv = new KeyValue(KeyEvent.VK_F1 + i, 0);
                } else {
                    kv = new KeyValue(KeyEvent.VK_F1 + (i - 12), KeyEvent.SHIFT_MASK);
                }
                vTemp.addElement(kv);
            } else {
                // Alternate Help, Page Up and Page Down function keys
                int fkIndex = i + 1;

                // The alternate keys are numbered from 1, hence fkIndex is i + 1; an altHelpKey of
                // 13 with Help enabled adds Shift+F1 even when bit 12 is clear.
                if (fkIndex == altHelpKey && helpKeyIsTerminator) {
                    if (i < 12) {
                        kv = new KeyValue(KeyEvent.VK_F1 + i, 0);
                    } else {
                        kv = new KeyValue(KeyEvent.VK_F1 + (i - 12), KeyEvent.SHIFT_MASK);
                    }
                    vTemp.addElement(kv);
                } else if (fkIndex == altPageUpKey && pageUpKeyIsTerminator) {
                    if (i < 12) {
                        kv = new KeyValue(KeyEvent.VK_F1 + i, 0);
                    } else {
                        kv = new KeyValue(KeyEvent.VK_F1 + (i - 12), KeyEvent.SHIFT_MASK);
                    }
                    vTemp.addElement(kv);
                } else if (fkIndex == altPageDownKey && pageDownKeyIsTerminator) {
                    if (i < 12) {
                        kv = new KeyValue(KeyEvent.VK_F1 + i, 0);
                    } else {
                        kv = new KeyValue(KeyEvent.VK_F1 + (i - 12), KeyEvent.SHIFT_MASK);
                    }
                    vTemp.addElement(kv);
                }
            }
        }
        // The Vector is copied into a fixed array that later calls hand to the terminal unchanged.
        terminatorArray = new KeyValue[vTemp.size()];
        if (terminatorArray.length == 0) {
            return terminatorArray;
        }
        vTemp.copyInto(terminatorArray);
        return terminatorArray;
    }

    /**
     * Appends '-' and '+' as character terminators after the given keys; for a five-key input the
     * result has seven entries, '-' at index 5 and '+' at index 6. The result is cached regardless
     * of the argument until getTerminators rebuilds and clears it.
     */
    private KeyValue[] addPlusMinusKeyToTerminatorArray(KeyValue[] terminators) {
        if (terminatorArrayAndPlusMinusKey != null) {
            return terminatorArrayAndPlusMinusKey;
        }

        int len = 0;
        if (terminators != null) {
            len = terminators.length;
        }
        terminatorArrayAndPlusMinusKey = new KeyValue[len + 2];
        terminatorArrayAndPlusMinusKey[len] = new KeyValue('-', 0, 0);
        terminatorArrayAndPlusMinusKey[len + 1] = new KeyValue('+', 0, 0);
        if (len > 0) {
            System.arraycopy(terminators, 0, terminatorArrayAndPlusMinusKey, 0, len);
        }

        return terminatorArrayAndPlusMinusKey;
    }

    /**
     * Repaints changed or erroneous input fields, shows the first error message, and picks the
     * field where input starts: the first error field, else the first field flagged to position
     * the cursor, else the field nearest the cursor. Also moves cursorx and cursory there. Returns
     * -1 when there are no input fields or one is missing.
     */
    private int prepareForFormSubmission() {
        int fieldIndex = -1;
        int len = getNumberOfInputCapableFields();

        if (len == 0) {
            return -1;
        }

        // Prepare for form submission.
        // First determine if any error or cursor position fields exist.
        int gotErrorField = -1;
        int errorX = -1;
        int errorY = -1;
        int gotCursorPositionField = -1;
        int cursorPositionFieldX = -1;
        int cursorPositionFieldY = -1;
        int firstClosest = -1;
        int closestDistance = -1;
        int closestX = -1;
        int closestY = -1;
        int height = -1;
        AS400Field field;

        for (int i = 0; i < len; i++) {
            field = getInputCapableFieldUsingIndex(i);
            if (field == null) {
                return -1;
            }
            // A field that takes an error message here counts as a change to the form.
            if (field.handleERRMSG()) {
                setFormDirty(true);
            }
            // Here x holds the line and y the column, the reverse of the cursorx and cursory
            // naming.
            int x = field.getLine();
            int y = field.getColumn();
            String s = field.getDisplayValue();
            if (s == null) {
                s = "";
            }
            // Pads in 20-space chunks then cuts to the display length; a 25-wide field with an
            // empty value becomes 40 spaces, then 25.
            int w = field.getDisplayLength();
            if (w > 0) {
                while (s.length() < w) {
                    s += "                    ";
                }
                s = s.substring(0, w);
            }
            // Only fields in error or with changes are redrawn, so untouched fields keep what
            // device_write painted.
            if (field.isError() || field.hasChanged()) {
                setCurrentAttributes(field);
                term.move(x, y);
                term.print(s);
            }
            // Only the first error field beeps and posts its message; later error fields are
            // treated like ordinary candidates.
            if (gotErrorField < 0 && field.isError()) {
                setFormDirty(true);
                gotErrorField = i;
                errorX = x;
                errorY = y;

                String msgID = field.getErrorID();
                String file = field.getErrorFile();
                String arg = field.getErrorReplacementText();

                if (field.getMessageAlarm()) {
                    term.beep();
                }
                putErrorMessage(msgID, file, arg);
            } else if (gotCursorPositionField < 0 && field.isDisplayAttributePositionCursor()) {
                gotCursorPositionField = i;
                cursorPositionFieldX = x;
                cursorPositionFieldY = y;
            } else {
                // Not error, and not position cursor field.
                int dx = x - cursory;
                int dy = y - cursorx;

                if (dx < 0) {
                    dx = -dx;
                }
                if (dy < 0) {
                    dy = -dy;
                }
                dx *= 512;

                int distance = (dy * dy) + (dx * dx);
                // A strict less-than keeps the earliest field on ties.
                if (firstClosest < 0) {
                    firstClosest = i;
                    closestDistance = distance;
                    closestX = x;
                    closestY = y;
                    height = field.getDisplayLength();
                } else if (distance < closestDistance) {
                    closestDistance = distance;
                    firstClosest = i;
                    closestX = x;
                    closestY = y;
                    height = field.getDisplayLength();
                }
            }
        }
        // One refresh shows all the repaints and the message together.
        term.refresh();

        if (gotErrorField >= 0) {
            cursory = errorX;
            cursorx = errorY;
            fieldIndex = gotErrorField;
        } else if (gotCursorPositionField >= 0) {
            cursory = cursorPositionFieldX;
            cursorx = cursorPositionFieldY;
            fieldIndex = gotCursorPositionField;
        } else {
            fieldIndex = firstClosest;
            // When the nearest field is on the cursor's line, a cursor inside it keeps its column
            // and one outside snaps to the start; for a field at column 20, width 10, column 25
            // stays and column 35 becomes 20.
            if (closestX == cursory) {
                if (cursorx < closestY) {
                    cursorx = closestY;
                } else if (cursorx >= closestY + height) {
                    cursorx = closestY;
                }
            } else if (closestX >= 0) {
                cursory = closestX;
                cursorx = closestY;
            }
        }
        return fieldIndex;
    }

    /**
     * Called by the read loop when Print is not a terminator and a print file name is set.
     */
    private void printScreen(String pf) {
        // To be implemented
    }

    /**
     * Index of the field currently inside getString, or -1; actionPerformed ignores clicks while
     * it is -1.
     */
    private int curActiveIndex = -1;

    /**
     * Runs the field-by-field input loop until a key that submits the form. Returns 32 for Enter
     * or an end-of-record field, 1 to 24 for enabled function keys, 25 Clear, 26 Help, 27 Home, 28
     * Page Up, 29 Page Down and 30 Print, following the branches below. A disabled key sends the
     * loop back to the same field.
     */
    private int inner_waitForFormSubmission() {
        curActiveIndex = -1;

        AS400Field inputCapableField = null;
        KeyValue[] terminators = getTerminators();
        KeyValue[] terminatorsAndPlusMinusKey = addPlusMinusKeyToTerminatorArray(terminators);

        // The cursor may start negative, and the nearest-field distance needs a position on the
        // screen.
        if (cursory < 0) {
            cursory = 0;
        }
        if (cursorx < 0) {
            cursorx = 0;
        }

        // With no input fields or no candidate, input starts at index 0.
        int fieldIndex = prepareForFormSubmission();
        if (fieldIndex < 0) {
            fieldIndex = 0;
        }

        int len = getNumberOfInputCapableFields();
        // exitData is the text to repaint over a field once it is left; gotErrorRetry means the
        // last pass rejected the entry, so that text is reoffered instead of the field's value.
        boolean firstpass = true;
        boolean gotErrorRetry = false;
        int exitCharBasedCode = 0;
        boolean wasTimedOut = false;
        String exitData = null;
        String lastExitFieldName = null;
        int cursorOffset = 0;
        int exitCursorX = 0;
        int exitCursorY = 0;

        // Loop for all input fields
        while (true) {
            KeyValue endingKey;

            // With no input fields only a terminator can be awaited, and the key falls straight
            // through to terminator handling.
            if (len == 0) {
                term.waitForTerminatorKey(terminators);
                endingKey = term.getTerminator();
                if (endingKey != null) {
                    exitCharBasedCode = endingKey.getKeyCode();
                }
            } else {
                // Repaints the field just left at its normal attributes, replacing the
                // entry-attribute painting; skipped on a retry because the same field stays
                // active.
                if (exitData != null && inputCapableField != null && (!gotErrorRetry)) {
                    setCurrentAttributes(inputCapableField);
                    term.move(exitCursorX, exitCursorY);
                    term.print(exitData);
                    term.move(exitCursorX, exitCursorY);
                    term.refresh();
                }

                // Correct the index so we don't get lost
                if (fieldIndex >= len) {
                    fieldIndex = 0;
                } else if (fieldIndex < 0) {
                    fieldIndex = len - 1;
                }

                // Get the current field
                inputCapableField = getInputCapableFieldUsingIndex(fieldIndex);
                if (inputCapableField == null) {
                    return 0;
                }
                // Records the field the named next-field link came from so a later Shift+Tab or
                // Left can return to it.
                if (lastExitFieldName != null) {
                    inputCapableField.setPreviousField(lastExitFieldName);
                    lastExitFieldName = null;
                }

                int width = inputCapableField.getDisplayLength();
                String oldData = null;

                // On a retry the rejected text is offered again so the user can correct it rather
                // than retype it.
                if (gotErrorRetry && exitData != null) {
                    oldData = exitData;
                } else {
                    oldData = inputCapableField.getDisplayValue();
                    if (oldData == null) {
                        oldData = "";
                    }
                    if (width > 0) {
                        while (oldData.length() < width) {
                            oldData += "                    ";
                        }
                        oldData = oldData.substring(0, width);
                    }
                }
                exitData = null;

                int cursorRow = inputCapableField.getLine();
                int cursorCol = inputCapableField.getColumn();

                if (firstpass) {
                    firstpass = false;

                    if (cursory == cursorRow && cursorx >= cursorCol && cursorx < (cursorCol + width)) {
                        cursorOffset = cursorx - cursorCol;
                    }
                } else if (wasTimedOut) {
                    cursorOffset = mouseCursorOffset;
                }

                exitCursorX = cursorRow;
                exitCursorY = cursorCol;
                cursory = cursorRow;
                // The offset is held within the field; a width of 0 drives it to -1 and then back
                // to 0.
                if (cursorOffset >= width) {
                    cursorOffset = width - 1;
                }
                if (cursorOffset < 0) {
                    cursorOffset = 0;
                }
                cursorx = (cursorCol + cursorOffset);

                boolean forceUpperCase = inputCapableField.isForceUpperCase();
                String allowChars = inputCapableField.getAllowChars();
                String editMask = inputCapableField.getEditMask();
                String retString = null;

                // Fields without the field-exit check let getString return as soon as input leaves
                // them.
                boolean quickExit = !inputCapableField.isCheckFieldExit();
                boolean nonDisplay;

                KeyValue[] terminatorsToUse = terminators;
                boolean signedNumericInput;
                // Signed numeric fields also end on '+' or '-', which later decide the sign passed
                // to format.
                if (inputCapableField.isSignedNumeric()) {
                    signedNumericInput = true;
                    terminatorsToUse = terminatorsAndPlusMinusKey;
                } else {
                    signedNumericInput = false;
                }

                // The active flag is cleared before input so that only a click during this
                // getString can set one.
                inputCapableField.setBlankOnDisplay(false);
                curActiveIndex = fieldIndex;
                inputCapableField.setActiveField(false);

                // Fields with entry attributes are painted whole in those attributes, then
                // attributes drop back for typing; exitData is set so the field is repainted
                // normally on the next pass even if unchanged.
                if (inputCapableField.hasEntryFieldAttributes()) {
                    inputCapableField.setUseEntryFieldAttributes(true);
                    setCurrentAttributes(inputCapableField);
                    nonDisplay = inputCapableField.isNonDisplay();
                    inputCapableField.setUseEntryFieldAttributes(false);
                    term.move(cursory, cursorx - cursorOffset);
                    term.print(oldData);
                    term.refresh();
                    exitData = oldData;
                } else {
                    setCurrentAttributes(inputCapableField);
                    nonDisplay = inputCapableField.isNonDisplay();
                }
                term.move(cursory, cursorx);

                try {
                    // Any exception leaves retString null, which skips all value handling below.
                    retString = term.getString(oldData, quickExit, nonDisplay, terminatorsToUse, cursorOffset, false, ' ', allowChars, forceUpperCase, editMask);
                } catch (Exception e) {
                    // Do nothing since the thrown exception is localized.
                }
                if (debugMode) {
                    if (retString != null || (!term.isGetStringTimeout())) {
                        debug("Got string: [" + retString + "]");
                    }
                }
                curActiveIndex = -1;
                wasTimedOut = false;

                int clickIndex = -1;
                // A timeout caused by a click is told apart by the flag and by the field
                // actionPerformed marked active; other timeouts leave wasTimedOut false.
                if (term.isGetStringTimeout()) {
                    if (isMouseClickCausedTimeout()) {
                        setMouseClickCausedTimeout(false);
                        // Determine what field we clicked on...
                        for (int i = 0; i < len; i++) {
                            AS400Field inputField = getInputCapableFieldUsingIndex(i);
                            if (inputField.isActiveField()) {
                                inputField.setActiveField(false);
                                clickIndex = i;
                                wasTimedOut = true;
                                break;
                            }
                        }
                    }
                }

                char ix = KeyEvent.CHAR_UNDEFINED;
                endingKey = null;

                // The offset from the terminal's cursor is kept for movement within the same
                // field; after a click the click offset already holds.
                if (!wasTimedOut) {
                    cursorOffset = term.getCursorX() - cursorCol;
                    // Get ending key
                    endingKey = term.getTerminator();
                }
                if (endingKey != null) {
                    exitCharBasedCode = endingKey.getKeyCode();
                    ix = endingKey.getKeyChar();
                } else {
                    exitCharBasedCode = 0;
                }
                // Both the keypad key code and the typed character count, but only for signed
                // numeric fields.
                boolean gotMinusKey = (signedNumericInput && ((exitCharBasedCode == KeyEvent.VK_SUBTRACT) || ix == '-'));
                boolean gotPlusKey = (signedNumericInput && ((exitCharBasedCode == KeyEvent.VK_ADD) || ix == '+'));

                // Data modified?
                // Modification is indicated by the terminal's modified flag
                // or the "field changed" flag being set.
                boolean modified = (term.isDataModified() || inputCapableField.hasChanged());

                // Unchanged text is not reformatted or stored unless a retry or a sign key forces
                // it.
                if (retString != null && (modified || gotErrorRetry || gotMinusKey || gotPlusKey)) {
                    // Enter on a modified signed numeric or right-justified field is refused with
                    // KBD0020, and the loop reruns the same field with the typed text kept.
                    if (exitCharBasedCode == KeyEvent.VK_ENTER) {
                        if (signedNumericInput || inputCapableField.isCheckRightJustifyZeroFill() || inputCapableField.isCheckRightJustifyBlankFill()) {
                            exitData = retString;
                            if (width > 0) {
                                while (exitData.length() < width) {
                                    exitData += "                    ";
                                }
                                exitData = exitData.substring(0, width);
                            }
                            inputCapableField.setChanged(true);
                            setFormDirty(true);
                            term.beep();
                            putErrorMessage("KBD0020", "QCPFMSG", null);
                            gotErrorRetry = true;
                            if (debugMode) {
                                debug("KBD0020 in field [" + inputCapableField.getName() + "]");
                            }
                            // fieldIndex is unchanged, so the same field is entered again.
                            continue;
                        } // else Fall through is intentional
                    }

                    if (modified || gotErrorRetry) {
                        if (inputCapableField.isCheckMandatoryFill()) {
                            // The trimmed length must equal the width, so leading and trailing
                            // blanks both fail; a width of 5 holding "12" fails.
                            if (retString.trim().length() != width) {
                                exitData = retString;
                                if (width > 0) {
                                    while (exitData.length() < width) {
                                        exitData += "                    ";
                                    }
                                    exitData = exitData.substring(0, width);
                                }
                                inputCapableField.setChanged(true);
                                setFormDirty(true);
                                term.beep();
                                putErrorMessage("KBD0014", "QCPFMSG", null);
                                gotErrorRetry = true;
                                if (debugMode) {
                                    debug("KBD0014 in field [" + inputCapableField.getName() + "]");
                                }
                                continue;
                            }
                        }
                        // checkModulus gets the raw text before any formatting.
                        if (inputCapableField.isCheckModulus10F() || inputCapableField.isCheckModulus11F()) {
                            if (!inputCapableField.checkModulus(retString)) {
                                exitData = retString;
                                if (width > 0) {
                                    while (exitData.length() < width) {
                                        exitData += "                    ";
                                    }
                                    exitData = exitData.substring(0, width);
                                }
                                inputCapableField.setChanged(true);
                                setFormDirty(true);
                                term.beep();
                                putErrorMessage("CPF5226", "QCPFMSG", null);
                                gotErrorRetry = true;
                                if (debugMode) {
                                    debug("CPF5226 in field [" + inputCapableField.getName() + "]");
                                }
                                continue;
                            }
                        }
                    }

                    // An all-blank entry is flagged so the field can display as blank.
                    if (retString.trim().length() == 0) {
                        inputCapableField.setBlankOnDisplay(true);
                    }
                    // format may return null, in which case the raw text is stored.
                    exitData = inputCapableField.format(retString, gotMinusKey, gotPlusKey);
                    if (exitData == null) {
                        exitData = retString;
                    }
                    inputCapableField.setValue(exitData);
                    inputCapableField.setChanged(true);
                    setFormDirty(true);
                    if (width > 0) {
                        while (exitData.length() < width) {
                            exitData += "                    ";
                        }
                        exitData = exitData.substring(0, width);
                    }
                }
                // Reached after a successful entry or with nothing to process, so the next field
                // starts fresh.
                gotErrorRetry = false;

                // No terminator means the field was left by an exit key, by running past its end,
                // or by a click timeout.
                if (endingKey == null) {
                    // Left the field without a terminator key
                    if (wasTimedOut) {
                        fieldIndex = clickIndex;
                        continue;
                    }
                    // Without an exit key either, an end-of-record field submits like Enter and
                    // any other field moves forward.
                    KeyValue exitKey = term.getExitKey();
                    if (exitKey == null) {
                        if (inputCapableField.isCheckEndOfRecord()) {
                            term.move(cursory, cursorx);
                            return 32;
                        }
                        cursorOffset = 0;
                        fieldIndex++;

                        if (debugMode) {
                            debug("Leaving field [" + inputCapableField.getName() + "] with cursor at position=" + term.getCursorX() + ", last cursory=" + cursory + ", cursorx=" + cursorx);
                        }

                        String nextFieldName = inputCapableField.getNextField();

                        // A named next field overrides the plain next index when it can be found.
                        if (nextFieldName != null) {
                            // Nextfield exists, so must proess it...
                            int nextIndex = getIndexOfInputCapableFieldUsingName(nextFieldName);

                            if (nextIndex >= 0) {
                                lastExitFieldName = inputCapableField.getName();
                                fieldIndex = nextIndex;
                            }
                        }
                        continue;
                    }

                    // Handle editor keys
                    if (isEditMoveToNextField(exitKey)) {
                        // Get next field
                        cursorOffset = 0;
                        fieldIndex++;

                        if (debugMode) {
                            debug("Leaving field [" + inputCapableField.getName() + "] with cursor at position=" + term.getCursorX() + ", last cursory=" + cursory + ", cursorx=" + cursorx);
                        }

                        String nextFieldName = inputCapableField.getNextField();

                        if (nextFieldName != null) {
                            // Nextfield exists, so must proess it...
                            int nextIndex = getIndexOfInputCapableFieldUsingName(nextFieldName);

                            if (nextIndex >= 0) {
                                lastExitFieldName = inputCapableField.getName();
                                fieldIndex = nextIndex;
                            }
                        }
                    } else if (isEditDown(exitKey)) {
                        // Get next field
                        cursorOffset = 0;
                        fieldIndex++;

                        if (debugMode) {
                            debug("Leaving field [" + inputCapableField.getName() + "] with cursor at position=" + term.getCursorX() + ", last cursory=" + cursory + ", cursorx=" + cursorx);
                        }
                    } else if (isEditRight(exitKey)) {
                        // Get next field
                        cursorOffset = 0;
                        fieldIndex++;

                        if (debugMode) {
                            debug("Leaving field [" + inputCapableField.getName() + "] with cursor at position=" + term.getCursorX() + ", last cursory=" + cursory + ", cursorx=" + cursorx);
                        }
                    } else if (isEditUp(exitKey)) {
                        // Get previous field
                        cursorOffset = 0;
                        fieldIndex = fieldIndex - 1;

                        if (debugMode) {
                            debug("Leaving field [" + inputCapableField.getName() + "] with cursor at position=" + term.getCursorX() + ", last cursory=" + cursory + ", cursorx=" + cursorx);
                        }
                    } else if (isEditMoveToPreviousField(exitKey) || isEditLeft(exitKey)) {
                        // Get previous field
                        cursorOffset = 0;
                        fieldIndex = fieldIndex - 1;

                        if (debugMode) {
                            debug("Leaving field [" + inputCapableField.getName() + "] with cursor at position=" + term.getCursorX() + ", last cursory=" + cursory + ", cursorx=" + cursorx);
                        }
                        String nextFieldName = inputCapableField.getPreviousField();

                        if (nextFieldName != null) {
                            // Previous field exists, so must process it...
                            int nextIndex = getIndexOfInputCapableFieldUsingName(nextFieldName);

                            if (nextIndex >= 0) {
                                fieldIndex = nextIndex;
                            }
                        }
                    } else if (isEditMoveToFirstField(exitKey)) {
                        // Get first input capable field
                        if (homeKeyIsTerminator) {
                            return 27;
                        } else {
                            // Home is also first input capable field unless Home is terminator
                            cursorOffset = 0;
                            fieldIndex = 0;
                        }
                    } else if (isEditMoveToLastField(exitKey)) {
                        // Get last input capable field
                        cursorOffset = 0;
                        fieldIndex = len - 1;
                    } else {
                        // Any other exit key moves to the next field
                        cursorOffset = 0;
                        fieldIndex++;
                    }
                    // Field moves skip the terminator handling below and start the next pass.
                    continue;
                }
                // A terminator ended input; the cursor is put back before the key is checked
                // below.
                term.move(cursory, cursorx);
            }

            // Process terminator keys.
            if (exitCharBasedCode == KeyEvent.VK_ENTER) {
                return 32;
            }
            // Shift adds 12 to the index, so Shift+F3 gives rv 14 and, with bit 14 set, returns
            // 15.
            if (exitCharBasedCode >= KeyEvent.VK_F1 && exitCharBasedCode <= KeyEvent.VK_F12) {
                // Handle function keys
                int rv = exitCharBasedCode - KeyEvent.VK_F1;

                if (endingKey.getKeyModifier() == KeyEvent.SHIFT_MASK) {
                    rv += 12;
                }
                if ((fkTerminators & (1 << rv)) > 0) {
                    // This Java code uses 1-based numbering...
                    return 1 + rv;
                }
                // No matching function key found...
                // Must see if it's the alternate Help, PageUp, or PageDown
                int fkIndex = rv + 1;
                // Alternate keys return the same codes as Help, Page Up and Page Down themselves;
                // a key matching none is ignored and the field is reentered.
                if (fkIndex == altHelpKey && helpKeyIsTerminator) {
                    // Enabled as a terminator
                    return 26;
                } else if (fkIndex == altPageUpKey && pageUpKeyIsTerminator) {
                    // Enabled as a terminator
                    return 28;
                } else if (fkIndex == altPageDownKey && pageDownKeyIsTerminator) {
                    // Enabled as a terminator
                    return 29;
                }
                // Not there, so assume function key is disabled.
                continue;
            }
            if (exitCharBasedCode == KeyEvent.VK_CLEAR) {
                if (clearKeyIsTerminator) {
                    return 25;
                }
                continue;
            }
            if (exitCharBasedCode == KeyEvent.VK_HELP) {
                if (helpKeyIsTerminator) {
                    return 26;
                }
                continue;
            }
            if (exitCharBasedCode == KeyEvent.VK_HOME) {
                if (homeKeyIsTerminator) {
                    return 27;
                }
                continue;
            }
            // When Page Up is not a terminator, a subfile control record that can scroll still
            // ends the read with 28 after being stored.
            if (exitCharBasedCode == KeyEvent.VK_PAGE_UP) {
                if (pageUpKeyIsTerminator) {
                    return 28;
                }

                // Roll up
                String sflRec = findSubfileControlRecordToScroll();
                if (sflRec != null) {
                    setControlRecordToScroll(sflRec);
                    return 28;
                }
                continue;
            }
            if (exitCharBasedCode == KeyEvent.VK_PAGE_DOWN) {
                if (pageDownKeyIsTerminator) {
                    return 29;
                }

                // Roll down
                String sflRec = findSubfileControlRecordToScroll();
                if (sflRec != null) {
                    setControlRecordToScroll(sflRec);
                    return 29;
                }
                continue;
            }
            // Print without being a terminator prints when a file name is set, then input resumes
            // at the same field.
            if (exitCharBasedCode == KeyEvent.VK_PRINTSCREEN) {
                if (printKeyIsTerminator) {
                    return 30;
                }
                if (printKeyFilename != null) {
                    printScreen(printKeyFilename);
                }
            }
        }   // while(true) // Get field loop
    }

    /**
     * The listener lives only while input runs; any Throwable from the loop is swallowed, leaving
     * 0 as the result, and the listener is removed either way.
     */
    private int waitForFormSubmission() {
        int rv = 0;

        addMouseListenerToTermPanel();
        try {
            rv = inner_waitForFormSubmission();
        } catch (Throwable t) {
            // Do nothing since the thrown exception is localized.
        }

        removeMouseListenerFromTermPanel();
        return rv;
    }

    /**
     * Set by actionPerformed and read by the loop; the offset is the clicked column minus the
     * field's start column.
     */
    private boolean mouseClickTimeout = false;
    private int mouseCursorOffset = 0;

    private boolean isMouseClickCausedTimeout() {
        return mouseClickTimeout;
    }

    /**
     * Clears the click flag once the read loop has taken a click-caused timeout.
     */
    private void setMouseClickCausedTimeout(boolean val) {
        mouseClickTimeout = false;
    }

    /**
     * Handles mouse releases only while a field is in getString and the terminal reports a
     * positive cell size.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        if (e == null) {
            return;
        }
        if (term == null) {
            return;
        }
        if (curActiveIndex < 0) {
            return;
        }
        if (term.getCellWidth() <= 0) {
            return;
        }
        if (term.getCellHeight() <= 0) {
            return;
        }

        String s = e.getActionCommand();
        // The command is the prefix plus one character and then "x,y"; substring(15) removes both,
        // so "MOUSE_RELEASED 12,5" gives x 12 and y 5. A command with nothing after the prefix, no
        // comma or nothing after the comma is ignored.
        if (s != null && s.startsWith("MOUSE_RELEASED")) {
            if (s.length() <= 15) {
                return;
            }
            s = s.substring(15);
            int ix = s.indexOf(',');

            if (ix < 0) {
                return;
            }
            if ((ix + 1) >= s.length()) {
                return;
            }
            String s1 = s.substring(0, ix).trim();
            String s2 = s.substring(ix + 1).trim();
            int curMouseX = -1;
            int curMouseY = -1;

            try {
                // A coordinate that is not an integer drops the whole click.
                curMouseX = Integer.valueOf(s1);
            } catch (Exception ee) {
                return;
            }
            try {
                curMouseY = Integer.valueOf(s2);
            } catch (Exception ee) {
                return;
            }

            if (debugMode) {
                debug("MOUSE_RELEASED: mouse at (" + curMouseX + ", " + curMouseY + ")");
            }

            // Every field is cleared first, so at most one field ends up active.
            mouseClickTimeout = false;
            // Check eligibility here
            AS400Field field = null;
            int len = getNumberOfInputCapableFields();

            for (int i = 0; i < len; i++) {
                field = getInputCapableFieldUsingIndex(i);

                if (field != null) {
                    field.setActiveField(false);
                    if (debugMode) {
                        debug("Field[" + i + "] goes in as: " + field.contains(curMouseX, curMouseY));
                    }

                    // Only the first field containing the click becomes active.
                    if (!mouseClickTimeout && field.contains(curMouseX, curMouseY)) {
                        // Setting curActiveIndex to -1 makes further clicks be ignored until the
                        // loop starts the next getString.
                        curActiveIndex = -1;
                        field.setActiveField(true);
                        mouseClickTimeout = true;
                        // The x coordinate is compared with the field's column, so a click at 23
                        // in a field starting at column 20 gives offset 3.
                        mouseCursorOffset = curMouseX - field.getColumn();
                        if (debugMode) {
                            debug("Found hanging mouse click in field [" + field.getName() + "].");
                        }

                        // End the pending string input
                        term.forceGetStringTimeout();
                    }
                }
            }
        }
    }

    /**
     * Both helpers clear the click flag so a stale click cannot affect the next read.
     */
    private void addMouseListenerToTermPanel() {
        mouseClickTimeout = false;
        if (term != null) {
            term.addActionListener(this);
        }
    }

    private void removeMouseListenerFromTermPanel() {
        mouseClickTimeout = false;
        if (term != null) {
            term.removeActionListener(this);
        }
    }

    /**
     * Each terminator setter override lets the superclass store the value, then clears the cached
     * array so the next read rebuilds it.
     */
    @Override
    protected void setAltHelpKey(int i) {
        super.setAltHelpKey(i);
        terminatorArray = null;
    }

    @Override
    protected void setAltPageUpKey(int i) {
        super.setAltPageUpKey(i);
        terminatorArray = null;
    }

    @Override
    protected void setAltPageDownKey(int i) {
        super.setAltPageDownKey(i);
        terminatorArray = null;
    }

    /**
     * How the two masks fill fkTerminators is decided by the superclass; the cache is rebuilt from
     * the result.
     */
    @Override
    protected void setFunctionKeyTerminators(int mask1, int mask2) {
        super.setFunctionKeyTerminators(mask1, mask2);
        terminatorArray = null;
    }

    @Override
    protected void setEnableClearKeyAsTerminator(boolean b) {
        super.setEnableClearKeyAsTerminator(b);
        terminatorArray = null;
    }

    @Override
    protected void setEnableHelpKeyAsTerminator(boolean b) {
        super.setEnableHelpKeyAsTerminator(b);
        terminatorArray = null;
    }

    @Override
    protected void setEnableHomeKeyAsTerminator(boolean b) {
        super.setEnableHomeKeyAsTerminator(b);
        terminatorArray = null;
    }

    @Override
    protected void setEnablePageUpKeyAsTerminator(boolean b) {
        super.setEnablePageUpKeyAsTerminator(b);
        terminatorArray = null;
    }

    @Override
    protected void setEnablePageDownKeyAsTerminator(boolean b) {
        super.setEnablePageDownKeyAsTerminator(b);
        terminatorArray = null;
    }

    @Override
    protected void setEnablePrintKeyAsTerminator(boolean b) {
        super.setEnablePrintKeyAsTerminator(b);
        terminatorArray = null;
    }

    //=================================================================================
    // Display attributes
    private void setCurrentAttributes(boolean userInput, boolean nonDisplay,
            boolean reverse, boolean highIntensity,
            boolean underline, boolean blink, boolean rightEdge, int fg, int bg) {
        // Non-display sets bit 8 and suppresses reverse, underline and blink; the right-edge and
        // user-input bits are added in either case. highIntensity is accepted but sets no bit
        // here.
        int attr = 0;

        if (nonDisplay) {
            attr |= 8;
        } else {
            if (reverse) {
                attr |= 0x1000;
            }
            if (underline) {
                attr |= 0x2000;
            }
            if (blink) {
                attr |= 0x80;
            }
        }
        if (rightEdge) {
            attr |= 0x10000000;
        }
        if (userInput) {
            attr |= 0x20000000;
        }
        term.setAttributes(attr, fg, bg);
    }

    /**
     * Starts from green on background 0. A non-display field gets foreground 9 and no other
     * effects; otherwise an error or reverse image sets reverse, and the first colour flag found
     * in the order blue, pink, yellow, turquoise, red, white, green picks the foreground.
     */
    private void setCurrentAttributes(AS400Field field) {
        boolean userInput = false;
        boolean nonDisplay = false;
        boolean reverse = false;
        boolean highIntensity = false;
        boolean underline = false;
        boolean blink = false;
        boolean rightEdge = false;
        int bg = 0;
        int fg = 2;

        if (field.isNonDisplay()) {
            nonDisplay = true;
            fg = 9;
        } else {
            if (field.isUserInputCapableField()) {
                userInput = true;
            }
            if (field.isError() || field.isReversedImage()) {
                reverse = true;
            }
            if (field.isHighIntensity()) {
                highIntensity = true;
            }
            if (field.isUnderlined()) {
                underline = true;
            }
            if (field.isBlink()) {
                blink = true;
            }
            if (field.isBlueColor()) {
                fg = 9;
            } else if (field.isPinkColor()) {
                fg = 13;
            } else if (field.isYellowColor()) {
                fg = 6;
            } else if (field.isTurquoiseColor()) {
                fg = 3;
            } else if (field.isRedColor()) {
                fg = 4;
            } else if (field.isWhiteColor()) {
                fg = 7;
            } else if (field.isGreenColor()) {
                fg = 2;
            }
        }

        // With column separators, only a visible blue or pink field loses the right edge; without
        // them a non-display field has its foreground replaced by 7.
        if (field.isColumnSeparator()) {
            // Blue and pink remove the right edge
            if (field.isNonDisplay() || (fg != 9 && fg != 13)) {
                rightEdge = true;
            }
        } else {
            if (field.isNonDisplay()) {
                fg = 7;
            }
        }
        setCurrentAttributes(userInput, nonDisplay, reverse, highIntensity, underline, blink, rightEdge, fg, bg);
    }

    /**
     * Non-display fields draw as blanks. Text is padded in 30-space chunks and cut to the display
     * length when that is positive; a failure while printing is ignored.
     */
    private void drawField(AS400Field field) {
        if (field == null) {
            return;
        }
        int len = field.getDisplayLength();
        String s = field.getDisplayValue();

        if (field.isNonDisplay()) {
            s = "";
        }
        while (s.length() < len) {
            s += "                              ";
        }
        if (len > 0) {
            if (s.length() > len) {
                s = s.substring(0, len);
            }
        }
        setCurrentAttributes(field);

        try {
            putText(field.getLine(), field.getColumn(), s);
        } catch (Exception e) {
            // Do nothing since the thrown exception is localized.
        }
    }

    /**
     * Repaints the whole form: fields with the modified-data attribute are marked changed and make
     * the form dirty, all others are marked unchanged. Hidden fields still get their changed flag
     * but are not drawn.
     */
    @Override
    protected boolean device_write() {
        // Lock keyboard
        lockKeyboard();

        // Sound alarm?
        if (alarmOnWrite) {
            term.beep();
        }

        // Erase window
        clearWindow();
        // Mark form as unchanged
        setFormDirty(false);

        // Loop through all fields and write them to the screen.
        for (int i = 0; i < fields.size(); i++) {
            AS400Field field = fields.elementAt(i);

            if (field.isDisplayAttributeMDTSet()) {
                setFormDirty(true);
                field.setChanged(true);
            } else {
                field.setChanged(false);
            }

            if (field.isHiddenField()) {
                continue;
            }
            drawField(field);
        }
        if (cursorBlink) {
            term.showCursor();
        } else {
            term.hideCursor();
        }
        term.refresh();

        // When the flag asks to stay locked, the keyboard is left as locked.
        if (getKeepLockedAfterWrite() == false) {
            // Unlock keyboard
            unlockKeyboard();
        }

        return true;
    }

    /**
     * Repeats input until the form is unchanged (and not ended with Enter, which still needs every
     * mandatory-enter field keyed) or every input field passes validation. Help (26) returns at
     * once without validation; every other code is stored in lastReadResult.
     */
    @Override
    protected int device_read(boolean useInhibit) {
        int terminator;

        // The field count is read once and reused on every retry.
        int len = getNumberOfInputCapableFields();

        while (true) {
            // With useInhibit the keyboard is not unlocked before input.
            if (!useInhibit) {
                unlockKeyboard();
            }
            terminator = waitForFormSubmission();
            if (terminator == 26) {
                return terminator;
            }
            lastReadResult = terminator;
            lockKeyboard();

            // A clean form ended by any key but Enter skips validation; Enter always checks every
            // field.
            if (!isFormDirty() && terminator != 32) {
                break;
            }

            // Must retest all fields to determine whether everything is OK.
            int errorCount = 0;

            for (int i = 0; i < len; i++) {
                AS400Field field = getInputCapableFieldUsingIndex(i);

                if (field == null) {
                    break;
                }
                // Changed fields run their own validation; unchanged mandatory-enter fields are
                // marked with KBD0007.
                if (field.hasChanged()) {
                    if (!field.validate()) {
                        errorCount++;
                    }
                } else if (field.isCheckMandatoryEnter()) {
                    field.setError("QCPFMSG", "KBD0007", null);
                    errorCount++;
                }
            }

            // Errors send the loop round again, and prepareForFormSubmission then shows the first
            // error field's message and starts there.
            if (errorCount > 0) {
                continue;
            }

            // This is the absolute normal exit point.
            break;
        }

        return terminator;
    }

    @Override
    protected boolean initializeWindow() {
        try {
            term.setSecureChar(' ');
            // The terminal gets one line more than the form's display lines.
            term.setScreenResolution(getDisplayLines() + 1, getDisplayColumns());
            term.setFG(defaultFG);
            term.setBG(defaultBG);
            term.clearScreen();
            term.refresh();
            cellWidth = term.getCellWidth();
            cellHeight = term.getCellHeight();
            // A negative size from either call replaces both values with a fixed fallback pair.
            if (cellWidth < 0 || cellHeight < 0) {
                // Fall back to a default cell size
                cellWidth = 7;
                cellHeight = 17;
            }
            return true;
        } catch (Throwable t) {
            if (debugMode) {
                debug("Exception caught from AS400Console.initializeWindow(): " + t.toString());
            }
            // Any failure while setting up the terminal is reported as false rather than thrown.
            return false;
        }
    }

    @Override
    protected void clearWindow() {
        term.clearScreen();
    }

    @Override
    protected int getCursorX() {
        // Returns the column kept by the read loop.
        return cursorx;
    }

    @Override
    protected int getCursorY() {
        return cursory;
    }

    private void lockKeyboard() {
        // No need in a console situation
    }

    @Override
    protected void unlockKeyboard() {
        // No need in a console situation
    }

    @Override
    protected void setCursorLocation(int line, int column) {
        // The line goes to cursory and the column to cursorx.
        cursory = line;
        cursorx = column;
    }

    /**
     * A blank line one column shorter than the display, built on first use and then reused.
     */
    private String filler = null;

    private void clearErrorMessage() {
        int line = displayLines;
        if (messageLineLocation >= 0) {
            line = messageLineLocation - 1;
        }
        term.setAttributes(0, defaultFG, defaultBG);
        if (filler == null) {
            int len = getDisplayColumns() - 1;
            filler = "                                                                               ";
            // The 79-space seed doubles until long enough and is then cut; with 132 columns it
            // grows to 158 and is cut to 131.
            while (filler.length() < len) {
                filler += filler;
            }
            if (filler.length() > len) {
                filler = filler.substring(0, len);
            }
        }
        try {
            putText(line, 1, filler);
        } catch (Exception e) {
            // Do nothing since the thrown exception is localized.
        }
        term.move(cursory, cursorx);
        term.refresh();
    }

    /**
     * Clears the old message, then writes the text at column 1 of the same line with attribute
     * 1024 and foreground 7 before returning the cursor. The message ID does not change the
     * output.
     */
    @Override
    protected void putErrorMessage(String messageID, String message) {
        clearErrorMessage();

        int line = displayLines;

        if (messageLineLocation >= 0) {
            line = messageLineLocation - 1;
        }
        term.setAttributes(1024, 7, defaultBG);
        try {
            putText(line, 1, message);
        } catch (Exception e) {
            // Do nothing since the thrown exception is localized.
        }
        term.move(cursory, cursorx);
        term.refresh();
    }

    @Override
    protected AS400TransactionDevice newInstance(String deviceName) {
        // The new device shares this terminal and these colours; no owner is passed.
        return new AS400Console(deviceName, term, defaultFG, defaultBG);
    }

    //==========================================================================
    // Editor keys
    public static boolean isEditMoveToFirstField(KeyValue kv) {
        // Modifiers must match exactly, so Ctrl+Shift+Home is not treated as moving to the first
        // field.
        return ((kv.getKeyCode() == KeyEvent.VK_HOME) && (kv.getModifiers() == KeyEvent.CTRL_MASK));
    }

    public static boolean isEditMoveToLastField(KeyValue kv) {
        return ((kv.getKeyCode() == KeyEvent.VK_END) && (kv.getModifiers() == KeyEvent.CTRL_MASK));
    }

    /**
     * Tab with Shift is handled by isEditMoveToPreviousField; this one needs no modifiers at all.
     */
    public static boolean isEditMoveToNextField(KeyValue kv) {
        return ((kv.getKeyCode() == KeyEvent.VK_TAB) && (kv.getModifiers() == 0));
    }

    public static boolean isEditMoveToPreviousField(KeyValue kv) {
        return ((kv.getKeyCode() == KeyEvent.VK_TAB) && (kv.getModifiers() == KeyEvent.SHIFT_MASK));
    }

    /**
     * The arrow tests also need no modifiers, so any modified arrow falls to the read loop's
     * default next-field branch.
     */
    public static boolean isEditUp(KeyValue kv) {
        return ((kv.getKeyCode() == KeyEvent.VK_UP) && (kv.getModifiers() == 0));
    }

    public static boolean isEditDown(KeyValue kv) {
        return ((kv.getKeyCode() == KeyEvent.VK_DOWN) && (kv.getModifiers() == 0));
    }

    public static boolean isEditLeft(KeyValue kv) {
        return ((kv.getKeyCode() == KeyEvent.VK_LEFT) && (kv.getModifiers() == 0));
    }

    public static boolean isEditRight(KeyValue kv) {
        return ((kv.getKeyCode() == KeyEvent.VK_RIGHT) && (kv.getModifiers() == 0));
    }
}
