/*
 * Builds and sends the server's own screens through the TerminalSession: a sign-on format, a home
 * format with one input field for a transaction code, and a shutdown notice. Every screen goes
 * through show, which puts an optional message into the format's SYSMSG field, makes the format
 * the session's current mask and sends its output message. Input is handled only on the sign-on
 * screen, where a non-empty user id is logged on and leads to the home screen.
 */
package com.welbenex.etp.transaction.tn3270.ims;

import com.welbenex.etp.transaction.tn3270.mfs.Format;
import com.welbenex.etp.transaction.tn3270.mfs.LoginFormat;
import com.welbenex.etp.transaction.tn3270.mfs.MField;
import com.welbenex.etp.transaction.tn3270.mfs.MSG;
import com.welbenex.etp.transaction.tn3270.mfs.CursorPosition;
import com.welbenex.etp.transaction.tn3270.security.SecurityController;
import com.welbenex.etp.transaction.tn3270.server.SendException;
import com.welbenex.etp.transaction.tn3270.server.mps.Dispatcher;
import com.welbenex.etp.transaction.tn3270.server.terminal.TerminalSendException;
import com.welbenex.etp.transaction.tn3270.server.terminal.TerminalSession;

/**
 * The screens a terminal gets from the server itself: sign-on, the home screen to type a
 * transaction code on, and the shutdown notice; and the sign-on of the user.
 */
public class IMSHandler {
    public static final String HOME_FORMAT = "SPGTM_ETP_START";
    private static final String TRANSACTION_FIELD = "TRANCODE";
    private static final int PROTECTED_BRIGHT = 0x28;

    private final TerminalSession session;
    /**
     * Kept between calls so keepInput can resend the same format with the values typed on it.
     */
    private Format home;

    public IMSHandler(TerminalSession session) {
        this.session = session;
        // The session is registered with the dispatcher as soon as its handler exists.
        Dispatcher.getInstance().terminalConnected(session);
    }

    public void showLoginMask(String message, LoginFormat.LoginFormField field) throws TerminalSendException {
        show(new LoginFormat(field), message);
    }

    /** Shows the home screen; keepInput keeps what was typed on it before. */
    public void showHomeMask(String message, boolean keepInput) throws TerminalSendException {
        // Rebuilt when never built or when keepInput is false; a rebuild drops earlier typed text
        // and messages.
        if (home == null || !keepInput) {
            home = new Format(HOME_FORMAT);
            home.addField(null, 1, 1, 40, PROTECTED_BRIGHT, "TN3270 transaction server");
            home.addField(null, 3, 1, 17, PROTECTED_BRIGHT, "Transaction . . .");
            // The attribute byte sits in column 19, so data starts in column 20, where the cursor
            // is placed below.
            home.addField(TRANSACTION_FIELD, 3, 19, 60, 0x00, "");
            home.addField(Format.SYSMSG, 24, 1, 79, PROTECTED_BRIGHT, "");
            home.setCursor(CursorPosition.fromFMT(3, 20));
            MSG in = new MSG(HOME_FORMAT + "I", MSG.Type.input);
            MField code = MField.createByLabel(TRANSACTION_FIELD);
            // The input message field is two bytes longer than the 60-column device field.
            code.setLength(60 + 2);
            in.addField(code);
            home.addMessage(in);
            // show sends getOutputMsg, the first output message, and this is the format's only
            // one.
            home.addMessage(new MSG(HOME_FORMAT + "O", MSG.Type.output));
        }
        show(home, message);
    }

    public void showShutDownNotification() throws TerminalSendException {
        Format current = session.getCurrentMask();
        // The current mask is resent with the notice; before any mask exists, the sign-on screen
        // is used.
        show(current != null ? current : new LoginFormat(LoginFormat.LoginFormField.USER), "The server is shutting down");
    }

    /** CLEAR on the server's own screens: they are shown again, empty. */
    public void clearScreen() throws TerminalSendException {
        // Only the home screen is redrawn as home; any other current format returns to sign-on
        // with the user field.
        if (HOME_FORMAT.equals(session.getCurrentFormatName())) {
            showHomeMask("", false);
        } else {
            showLoginMask("", LoginFormat.LoginFormField.USER);
        }
    }

    /** Signs the user on from the sign-on screen; other input has no message region here. */
    public void processTerminalMessage(MSG msg) throws SendException {
        // Any screen other than sign-on gets an error message, and no user is signed on.
        if (!LoginFormat.NAME.equals(session.getCurrentFormatName())) {
            session.sendErrorMsg("No message processing region for " + session.getCurrentFormatName());
            return;
        }
        String user = msg.getMField(LoginFormat.LoginFormField.USER.name()).getStringValue().trim();
        // A user id that is blank or only spaces brings the sign-on prompt back.
        if (user.isEmpty()) {
            showLoginMask("Please enter your user ID", LoginFormat.LoginFormField.USER);
            return;
        }
        // Logon comes before the session records the user, and a fresh home screen follows.
        SecurityController.getInstance().logon(user);
        session.setUser(user);
        showHomeMask("", false);
    }

    private void show(Format format, String message) throws TerminalSendException {
        // A null or empty message leaves SYSMSG as it was, so a reused home keeps its earlier
        // message; formats without a SYSMSG field show none.
        if (message != null && !message.isEmpty() && format.getFieldSysMsg() != null) {
            format.getFieldSysMsg().setStringValue(message);
        }
        session.setCurrentMask(format);
        session.sendMsgToTerminal(format.getOutputMsg());
    }
}
