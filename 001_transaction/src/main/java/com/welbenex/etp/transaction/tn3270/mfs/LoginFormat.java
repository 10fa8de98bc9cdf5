/*
 * Builds the sign-on screen as the format SPGTM_LOGIN: a bright protected title on row 1, a bright
 * "User ID" label and an unprotected 8-column user field on row 5, and the system message line
 * across row 24. It also registers an input message carrying the user field and an output message
 * with no fields.
 */
package com.welbenex.etp.transaction.tn3270.mfs;

/**
 * The sign-on screen shown after the telnet negotiation: a user field and the system message line.
 */
public class LoginFormat extends Format {
    public static final String NAME = "SPGTM_LOGIN";

    /** The input fields of the sign-on screen. */
    public enum LoginFormField {
        USER
    }

    private static final int PROTECTED_BRIGHT = 0x28;
    private static final int UNPROTECTED = 0x00;

    public LoginFormat(LoginFormField cursorField) {
        super(NAME);
        addField(null, 1, 1, 40, PROTECTED_BRIGHT, "TN3270 transaction server - sign on");
        addField(null, 5, 1, 14, PROTECTED_BRIGHT, "User ID . . .");
        DField user = addField(LoginFormField.USER.name(), 5, 16, 8, UNPROTECTED, "");
        addField(SYSMSG, 24, 1, 79, PROTECTED_BRIGHT, "");
        if (cursorField == LoginFormField.USER) {
            // The cursor goes one column past the user field's start column; a LoginFormField
            // other than USER leaves the cursor unset here.
            setCursor(CursorPosition.fromFMT(user.getRow(), user.getColumn() + 1));
        }
        MSG in = new MSG(NAME + "I", MSG.Type.input);
        MField userField = MField.createByLabel(LoginFormField.USER.name());
        // The message field is two bytes longer than the screen field, the room MField reserves
        // for two attribute bytes: 8 + 2 = 10.
        userField.setLength(user.getLength() + 2);
        in.addField(userField);
        addMessage(in);
        addMessage(new MSG(NAME + "O", MSG.Type.output));
    }
}
