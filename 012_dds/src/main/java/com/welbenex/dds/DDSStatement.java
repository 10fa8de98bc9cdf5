package com.welbenex.dds;

import java.util.Vector;

/**
 * One keyword of DDS source with its parameters and the conditioning that applies to it.
 * Keywords are read from positions 45 to 80 of the lines; a line whose keyword text ends in '+'
 * or '-' is continued on the next line ('+' from its first non-blank, '-' from position 45).
 * Conditioning (positions 7 to 16) of lines that hold only conditioning is ANDed or ORed (position
 * 7 'A' or 'O') with the conditioning of the line holding the keyword. A quoted constant in the
 * keyword area is the keyword DFT with the constant as its parameter.
 * <p>
 * The keyword index is the position of the keyword in {@link #KEYWORDS}, the numbers that
 * {@link DDSFile#convertStatementsToMethods} works on; an unknown keyword has index -1.
 * Conditioning is given as int tokens, see {@link ConditionedProperty}.
 */
public class DDSStatement {

    /** DDS display-file keywords, in the order of their index. */
    public static final String[] KEYWORDS = {
        "ALARM", "ALIAS", "ALTHELP", "ALTNAME", "ALTPAGEDWN", "ALTPAGEUP", "ALWGPH", "ALWROL",      // 0
        "ASSUME", "AUTO", "BLANKS", "BLINK", "BLKFOLD",                                            // 8
        "CA01", "CA02", "CA03", "CA04", "CA05", "CA06", "CA07", "CA08", "CA09", "CA10", "CA11",     // 13
        "CA12", "CA13", "CA14", "CA15", "CA16", "CA17", "CA18", "CA19", "CA20", "CA21", "CA22",     // 24
        "CA23", "CA24", "CCSID",                                                                   // 35
        "CF01", "CF02", "CF03", "CF04", "CF05", "CF06", "CF07", "CF08", "CF09", "CF10", "CF11",     // 38
        "CF12", "CF13", "CF14", "CF15", "CF16", "CF17", "CF18", "CF19", "CF20", "CF21", "CF22",     // 49
        "CF23", "CF24",                                                                            // 60
        "CHANGE", "CHCACCEL", "CHCAVAIL", "CHCCTL", "CHCSLT", "CHCUNAVAIL", "CHECK", "CHGINPDFT",  // 62
        "CHKMSGID", "CHOICE", "CHRID", "CLEAR", "CLRL", "CMP", "CNTFLD", "COLOR", "COMP",          // 70
        "CSRINPONLY", "CSRLOC", "DATE", "DATFMT", "DATSEP", "DFT", "DFTVAL", "DLTCHK", "DLTEDT",   // 79
        "DSPATR", "DSPMOD", "DSPRL", "DSPSIZ", "DUP", "EDTCDE", "EDTMSK", "EDTWRD", "ENTFLDATR",   // 88
        "ERASE", "ERASEINP", "ERRMSG", "ERRMSGID", "ERRSFL", "FLDCSRPRG", "FLTFIXDEC", "FLTPCN",   // 97
        "FRCDTA", "GETRETAIN", "GRDATR", "GRDBOX", "GRDCLR", "GRDLIN", "GRDRCD",                   // 105
        "HELP", "HLPARA", "HLPBDY", "HLPCLR", "HLPCMDKEY", "HLPDOC", "HLPEXCLD", "HLPFULL",        // 112
        "HLPID", "HLPPNLGRP", "HLPRCD", "HLPRTN", "HLPSCHIDX", "HLPSEQ", "HLPSHELF", "HLPTITLE",   // 120
        "HOME", "HTML", "INDARA", "INDTXT", "INVITE", "INZINP", "INZRCD", "KEEP", "LOCK",          // 128
        "LOGINP", "LOGOUT", "LOWER", "MAPVAL", "MDTOFF", "MLTCHCFLD", "MNUBAR", "MNUBARCHC",       // 137
        "MNUBARDSP", "MNUBARSEP", "MNUBARSW", "MNUCNL", "MOUBTN", "MSGALARM", "MSGCON", "MSGID",   // 145
        "MSGLOC", "NOCCSID", "OPENPRT", "OVERLAY", "OVRATR", "OVRDTA", "PAGEDOWN", "PAGEUP",       // 153
        "PASSRCD", "PRINT", "PROTECT", "PSHBTNCHC", "PSHBTNFLD", "PULLDOWN", "PUTOVR",             // 161
        "PUTRETAIN", "RANGE", "REF", "REFFLD", "RETCMDKEY", "RETKEY", "RETLCKSTS", "RMVWDW",       // 168
        "ROLLDOWN", "ROLLUP", "RTNCSRLOC", "RTNDTA", "SETOF", "SETOFF",                            // 176
        "SFL", "SFLCHCCTL", "SFLCLR", "SFLCSRPRG", "SFLCSRRRN", "SFLCTL", "SFLDLT", "SFLDROP",     // 182
        "SFLDSP", "SFLDSPCTL", "SFLEND", "SFLENTER", "SFLFOLD", "SFLINZ", "SFLLIN", "SFLMLTCHC",   // 190
        "SFLMODE", "SFLMSG", "SFLMSGID", "SFLMSGKEY", "SFLMSGRCD", "SFLNXTCHG", "SFLPAG",          // 198
        "SFLPGMQ", "SFLRCDNBR", "SFLRNA", "SFLROLVAL", "SFLRTNSEL", "SFLSCROLL", "SFLSIZ",         // 205
        "SFLSNGCHC", "SLNO", "SNGCHCFLD", "SYSNAME", "TEXT", "TIME", "TIMFMT", "TIMSEP",           // 212
        "UNLOCK", "USER", "USRDFN", "USRDSPMGT", "USRRSTDSP", "VALNUM", "VALUES", "VLDCMDKEY",     // 220
        "WDWBORDER", "WDWTITLE", "WINDOW", "WRDWRP"                                                // 228
    };

    /** Index of DFT, the keyword a quoted constant stands for. */
    private static final int DFT = 84;

    /**
     * Structure tokens are above 99 so they never clash with indicators 1 to 99.
     */
    private static final int AND = 100;
    private static final int OR = 101;
    private static final int RESIDENT = 102;
    private static final int NOT = 103;

    private final String conditioning;
    /**
     * Stays -1 for a null keyword text or a name not in KEYWORDS.
     */
    private int keywordIndex = -1;
    private final Vector<String> parameters = new Vector<String>();

    /**
     * @param conditioning the conditioning: positions 7 to 16 of one or more lines, 10 characters
     *                     each, or null
     * @param keywordText  one keyword with its parenthesised parameters, a quoted constant, or null
     */
    public DDSStatement(String conditioning, String keywordText) {
        this.conditioning = conditioning;
        if (keywordText == null) {
            return;
        }
        keywordText = keywordText.trim();
        if (keywordText.startsWith("'")) {
            keywordIndex = DFT;
            parameters.addElement(unquote(keywordText));
            return;
        }
        int p = keywordText.indexOf('(');
        String name = (p < 0 ? keywordText : keywordText.substring(0, p)).trim().toUpperCase();
        // The index is the array position, so inserting a keyword shifts every later index, DFT
        // included.
        for (int i = 0; i < KEYWORDS.length; i++) {
            if (KEYWORDS[i].equals(name)) {
                keywordIndex = i;
                break;
            }
        }
        if (p >= 0) {
            // The text from '(' on is passed with its parentheses, which parseStringIntoTokens
            // drops: "COLOR(BLU)" gives parameters {"BLU"}.
            String[] tokens = parseStringIntoTokens(keywordText.substring(p));
            for (int i = 0; i < tokens.length; i++) {
                parameters.addElement(tokens[i]);
            }
        }
    }

    public int getKeywordIndex() {
        return keywordIndex;
    }

    public int getNumberOfParameters() {
        return parameters.size();
    }

    /** The parameters: quoted ones without their quotes, parenthesised groups as written. */
    public Vector getParametersAsStringTokens() {
        return parameters;
    }

    /**
     * The conditioning as int tokens: indicators 1 to 99, with NOT before a negated one, AND
     * between lines and OR before each ORed group; a condition name such as *DS4 is RESIDENT
     * followed by the 7 characters of the name. Null when there is no conditioning.
     */
    public int[] getConditioningAsIntTokens() {
        if (conditioning == null) {
            return null;
        }
        Vector<Integer> tokens = new Vector<Integer>();
        // Each line contributes one 10-character chunk, in source order.
        for (int at = 0; at < conditioning.length(); at += 10) {
            String part = conditioning.substring(at, Math.min(at + 10, conditioning.length()));
            // Padding keeps the slot substrings below inside the chunk.
            while (part.length() < 10) {
                part += ' ';
            }
            if (part.trim().length() == 0) {
                continue;
            }
            if (!tokens.isEmpty()) {
                // Only chunks after the first add AND or OR. The first chunk's position 7 is
                // ignored.
                tokens.addElement(Character.toUpperCase(part.charAt(0)) == 'O' ? OR : AND);
            }
            int star = part.indexOf('*');
            // A '*' at position 7 is not a name. The name is cut or padded to 7 characters: "
            // *DS4" gives RESIDENT, '*', 'D', 'S', '4' and three blanks.
            if (star > 0) {
                String name = (part.substring(star).trim() + "       ").substring(0, 7);
                tokens.addElement(RESIDENT);
                for (int i = 0; i < 7; i++) {
                    tokens.addElement((int) name.charAt(i));
                }
                continue;
            }
            boolean first = true;
            // There are three slots at chunk offsets 1, 4 and 7: an 'N' flag, then two digits. "
            // N25 30   " gives NOT, 25, AND, 30. A next chunk "O 40      " adds OR, 40.
            for (int slot = 1; slot < 10; slot += 3) {
                String number = part.substring(slot + 1, slot + 3).trim();
                if (number.length() == 0) {
                    continue;
                }
                int indicator;
                try {
                    indicator = Integer.parseInt(number);
                } catch (NumberFormatException e) {
                    // A slot that is not numeric is skipped silently.
                    continue;
                }
                if (!first) {
                    tokens.addElement(AND);
                }
                first = false;
                if (Character.toUpperCase(part.charAt(slot)) == 'N') {
                    tokens.addElement(NOT);
                }
                tokens.addElement(indicator);
            }
        }
        // Conditioning made only of blanks gives null, the same as none.
        if (tokens.isEmpty()) {
            return null;
        }
        int[] rv = new int[tokens.size()];
        for (int i = 0; i < rv.length; i++) {
            rv[i] = tokens.elementAt(i);
        }
        return rv;
    }

    /**
     * The indicators (1 to 99) that the conditioning tokens test, each once; null for null
     * tokens.
     */
    public static Vector<Integer> getOptionIndicators(int[] conditioning) {
        if (conditioning == null) {
            return null;
        }
        Vector<Integer> rv = new Vector<Integer>();
        for (int i = 0; i < conditioning.length; i++) {
            int token = conditioning[i];
            if (token == RESIDENT) {
                // Skips the 7 name characters, whose codes would otherwise be read as indicators.
                // The result is empty, not null, when nothing is tested.
                i += 7;
            } else if (token > 0 && token < 100 && !rv.contains(token)) {
                rv.addElement(token);
            }
        }
        return rv;
    }

    /** Positions 7 to 16 of a DDS line, always 10 characters. */
    public static String getConditioningFromLine(String line) {
        String s = "";
        if (line != null && line.length() > 6) {
            // Index 6 to 15 is positions 7 to 16. A null or short line gives blanks.
            s = line.substring(6, Math.min(16, line.length()));
        }
        while (s.length() < 10) {
            s += ' ';
        }
        return s;
    }

    /**
     * Splits a parameter list into its blank-separated parameters. Outer parentheses are dropped,
     * a quoted parameter loses its quotes ('' stands for one quote) and a parenthesised group stays
     * one parameter as written. "(*COLOR BLU)" gives {"*COLOR", "BLU"}.
     */
    public static String[] parseStringIntoTokens(String s) {
        if (s == null) {
            return null;
        }
        s = s.trim();
        // Outer parentheses go only when the first one closes at the end. "(A)(B)" is kept and
        // gives "(A)" and "(B)".
        if (s.startsWith("(") && closingParen(s, 0) == s.length() - 1) {
            s = s.substring(1, s.length() - 1);
        }
        Vector<String> tokens = new Vector<String>();
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (c == ' ') {
                i++;
            } else if (c == '\'') {
                int end = closingQuote(s, i);
                // An unclosed quote runs to the end of the text.
                tokens.addElement(unquote(s.substring(i, end + 1)));
                i = end + 1;
            } else if (c == '(') {
                int end = closingParen(s, i);
                tokens.addElement(s.substring(i, end + 1));
                i = end + 1;
            } else {
                int end = i;
                // A bare token ends at a blank, '(' or quote, so "X(1)" gives "X" and "(1)".
                while (end < s.length() && s.charAt(end) != ' ' && s.charAt(end) != '(' && s.charAt(end) != '\'') {
                    end++;
                }
                tokens.addElement(s.substring(i, end));
                i = end;
            }
        }
        String[] rv = new String[tokens.size()];
        tokens.copyInto(rv);
        return rv;
    }

    /**
     * Parses DDS source lines (file-, record- or field-level entries, separated by line breaks)
     * into one statement per keyword or constant.
     */
    public static DDSStatement[] parseDDSLinesIntoDDSStatements(String lines) {
        Vector<DDSStatement> statements = new Vector<DDSStatement>();
        if (lines == null) {
            return new DDSStatement[0];
        }
        String[] source = lines.split("\r?\n");
        String pending = "";
        for (int n = 0; n < source.length; n++) {
            String line = source[n];
            // Lines of 6 characters or fewer and comment lines (position 7 '*') are skipped
            // without clearing pending.
            if (line.length() <= 6 || line.charAt(6) == '*') {
                continue;
            }
            // Conditioning of the preceding condition-only lines comes first, so it is ANDed or
            // ORed with this line's conditioning.
            String conditioning = pending + getConditioningFromLine(line);
            String keywords = keywordArea(line);
            if (keywords.trim().length() == 0) {
                // A blank keyword area on a line that DDSRecord.isEmptyConditionLine accepts
                // carries its conditioning on. Any other such line drops it.
                if (DDSRecord.isEmptyConditionLine(line)) {
                    pending = conditioning;
                } else {
                    pending = "";
                }
                continue;
            }
            // Carried conditioning applies only to the next line with keywords.
            pending = "";
            // join continuation lines
            while (keywords.endsWith("+") || keywords.endsWith("-")) {
                // Continuation lines are taken as they come. They are not checked for '*' and
                // their conditioning is not read.
                boolean plus = keywords.endsWith("+");
                keywords = keywords.substring(0, keywords.length() - 1);
                // A mark on the last line is dropped with nothing to join.
                if (n + 1 >= source.length) {
                    break;
                }
                String next = keywordArea(source[++n]);
                keywords += plus ? next.replaceFirst("^ +", "") : next;
            }
            // Every keyword of the joined text gets the same conditioning.
            for (String keyword : splitKeywords(keywords)) {
                statements.addElement(new DDSStatement(conditioning, keyword));
            }
        }
        DDSStatement[] rv = new DDSStatement[statements.size()];
        statements.copyInto(rv);
        return rv;
    }

    /** Positions 45 to 80 of a line, trailing blanks removed. */
    private static String keywordArea(String line) {
        if (line.length() <= DDSFile.KEYWORD_ENTRIES_COLUMN_START) {
            return "";
        }
        // END + 1 because substring's end is exclusive.
        String s = line.substring(DDSFile.KEYWORD_ENTRIES_COLUMN_START,
                Math.min(line.length(), DDSFile.KEYWORD_ENTRIES_COLUMN_END + 1));
        // Only trailing blanks are removed, so a mark is the last character and '-' continuations
        // keep their leading blanks.
        return s.replaceFirst(" +$", "");
    }

    /** Splits keyword text into keywords with their parameters and quoted constants. */
    private static Vector<String> splitKeywords(String s) {
        Vector<String> rv = new Vector<String>();
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (c == ' ') {
                i++;
                continue;
            }
            int end;
            if (c == '\'') {
                end = closingQuote(s, i) + 1;
            } else {
                end = i;
                // The parenthesised list stays with its keyword, nesting and quotes included:
                // "COLOR(BLU) DSPATR(HI)" gives two entries.
                while (end < s.length() && s.charAt(end) != ' ' && s.charAt(end) != '(') {
                    end++;
                }
                if (end < s.length() && s.charAt(end) == '(') {
                    end = closingParen(s, end) + 1;
                }
            }
            rv.addElement(s.substring(i, end));
            i = end;
        }
        return rv;
    }

    /** Index of the quote that closes the one at start ('' inside is a quote); the last index if none. */
    private static int closingQuote(String s, int start) {
        int i = start + 1;
        while (i < s.length()) {
            if (s.charAt(i) == '\'') {
                // A doubled quote is part of the text: in 'IT''S' the last quote closes.
                if (i + 1 < s.length() && s.charAt(i + 1) == '\'') {
                    i += 2;
                    continue;
                }
                return i;
            }
            i++;
        }
        // Callers take up to end + 1, so an unclosed quote or parenthesis yields the rest of the
        // text.
        return s.length() - 1;
    }

    /** Index of the parenthesis that closes the one at start, skipping quoted text; the last index if none. */
    private static int closingParen(String s, int start) {
        int depth = 0;
        for (int i = start; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\'') {
                // Parentheses inside quoted text are not counted.
                i = closingQuote(s, i);
            } else if (c == '(') {
                depth++;
            } else if (c == ')' && --depth == 0) {
                return i;
            }
        }
        return s.length() - 1;
    }

    private static String unquote(String s) {
        // A single "'" becomes "". Doubled quotes are then undoubled.
        if (s.length() >= 2 && s.startsWith("'") && s.endsWith("'")) {
            s = s.substring(1, s.length() - 1);
        } else if (s.startsWith("'")) {
            s = s.substring(1);
        }
        return s.replace("''", "'");
    }
}
