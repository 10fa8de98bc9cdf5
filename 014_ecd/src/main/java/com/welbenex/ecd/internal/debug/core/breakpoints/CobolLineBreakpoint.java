/*
 * Maps a breakpoint on a COBOL source line onto a Java line breakpoint in the generated Java code.
 * Its settings are kept as attributes on a marker of the COBOL file, and the hit count, condition
 * and condition enablement are copied onto the linked Java breakpoint. When the two are linked,
 * the Java breakpoint's line is reverse-mapped to the COBOL line. A COBOL condition is stored as
 * typed and also rewritten into a Java expression: literals are masked, COBOL operators and
 * qualified names are normalised, the text is tokenised, field names are looked up in the
 * program's SMAP variable map, and comparisons become compare() calls.
 */
package com.welbenex.ecd.internal.debug.core.breakpoints;

import com.welbenex.ecd.core.CobolCore;
import com.welbenex.ecd.core.CobolSmapProgInfo;
import com.welbenex.ecd.core.CobolVariableElement;
import com.welbenex.ecd.debug.core.CDIDebugModel;
import com.welbenex.ecd.debug.core.ICobolLineBreakpoint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.DebugException;
import org.eclipse.jdt.debug.core.IJavaBreakpoint;
import org.eclipse.jdt.debug.core.IJavaLineBreakpoint;
import org.eclipse.jdt.debug.core.JDIDebugModel;
import org.eclipse.jface.dialogs.MessageDialog;

/**
 * Getters for marker-backed settings read through ensureMarker() and fall back to a default when
 * the attribute was never set: -1 for numbers, null for the condition, false for condition
 * enablement and SUSPEND_THREAD for the suspend policy.
 */
public class CobolLineBreakpoint extends CobolBreakpoint implements ICobolLineBreakpoint {
    /**
     * Line breakpoint specific attributes
     */
    public int getHitCount() throws CoreException {
        // Yields -1 when no hit count attribute is present.
        return Integer.valueOf(ensureMarker().getAttribute(HITCOUNT, -1));
    }

    public void setHitCount( int hitCount ) throws CoreException {
        // Besides the superclass call, the count is written under HITCOUNT, which is the key
        // getHitCount reads back.
        super.setHitCount(hitCount);
        this.setAttribute(HITCOUNT, hitCount);
    }

    public void setSuspendPolicy(int policy) throws CoreException {
        super.setSuspendPolicy(policy);
        // Stored under the same key that getSuspendPolicy reads, so the policy set here is the one
        // reported there.
        this.setAttribute("com.welbenex.ecd.debug.core.suspendPolicy", policy);
    }

    public int getSuspendPolicy() throws CoreException {
        return Integer.valueOf(ensureMarker().getAttribute("com.welbenex.ecd.debug.core.suspendPolicy",
                IJavaBreakpoint.SUSPEND_THREAD));
    }

    /**
     * No-arg constructor needed for creation extensions (@see IBreakpoint)
     */
    public CobolLineBreakpoint() {
    }

    public CobolLineBreakpoint( IResource cobolFile,
                                IJavaLineBreakpoint javaLineBreakpoint ) throws DebugException {
        this ( cobolFile, javaLineBreakpoint, COBOL_LINE_BREAKPOINT);
    }

    protected CobolLineBreakpoint(final IResource cobolFile,
                                final IJavaLineBreakpoint javaLineBreakpoint,
                                final String markerType)
                                throws DebugException {
        // Marker creation, linking and registration are passed to run() as one workspace runnable.
        // setMarker must come first: it clears any linked Java breakpoint and gives ensureMarker()
        // the marker that setJavaLineBreakpoint then fills. Registration follows the Java
        // breakpoint's own registered state.
        run( new IWorkspaceRunnable() {
            public void run(IProgressMonitor monitor ) throws CoreException {
                IMarker marker = cobolFile.createMarker(markerType);
                setMarker(marker);
                setJavaLineBreakpoint(javaLineBreakpoint);
                register(javaLineBreakpoint.isRegistered());
            }
        });
    }

    /**
     * Initialize any associated IJavaBreakpoint if found
     * in the JDIDebugModel
     */
    @Override
    protected void initJavaBreakpoint(IResource cobolFile) throws CoreException {
        // Without a file, or without both stored line numbers (each defaults to -1), no lookup is
        // made and the current Java breakpoint link is left as it is.
        if (cobolFile == null) {
            return;
        }

        int cobolLineNumber = getLineNumber();
        int javaLineNumber = getJavaLineNumber();
        if (cobolLineNumber < 0 || javaLineNumber < 0) {
            return;
        }
        // Links to the JDI line breakpoint that already exists for the stored type name and Java
        // line; lineBreakpointExists gives null when there is none, which leaves the link empty.
        setJavaBreakpoint(JDIDebugModel.lineBreakpointExists(
                           getTypeName(),
                           javaLineNumber));
    }

    public IJavaLineBreakpoint getJavaLineBreakpoint() throws CoreException {
        IJavaBreakpoint javaBreakpoint = super.getJavaBreakpoint();
        // Gives null when no Java breakpoint is linked or when the linked one is not a line
        // breakpoint.
        if (javaBreakpoint instanceof IJavaLineBreakpoint) {
            return (IJavaLineBreakpoint) javaBreakpoint;
        }
        return null; 
    }

    public void setJavaLineBreakpoint(IJavaLineBreakpoint javaLineBreakpoint)
            throws CoreException {
        setJavaBreakpoint(javaLineBreakpoint);
        HashMap attributes = new HashMap();
        // The COBOL line is element 1 of the reverse mapping of the Java line. When there is no
        // mapping, the marker's line is -1. The character range is always stored as -1 to -1.
        int javaLineNumber = javaLineBreakpoint.getLineNumber();
        int[] cobolLineInfo = CDIDebugModel.getReverseMappedLine(
                javaLineBreakpoint.getMarker().getResource(),javaLineNumber);
        int cobolLineNumber = -1;
        if (cobolLineInfo != null) {
            cobolLineNumber = cobolLineInfo[1];
        }
        addLineBreakpointAttributes(attributes, getModelIdentifier(),true,
                cobolLineNumber, -1,-1);
        addTypeNameAndHitCount(attributes, javaLineBreakpoint.getTypeName(),
                javaLineBreakpoint.getHitCount());
        addJavaLineNumber(attributes, javaLineNumber);
        // All collected attributes are written in a single setAttributes call, and afterwards the
        // marker message is reset to an empty string.
        ensureMarker().setAttributes(attributes);
        setAttribute(IMarker.MESSAGE, "");
    }

    /**
     * @see com.welbenex.ecd.internal.debug.core.breakpoints.CobolBreakpoint#setMarker(org.eclipse.core.resources.IMarker)
     */
    public void setMarker(IMarker marker) throws CoreException {
        super.setMarker(marker);
        // Replacing the marker drops any linked Java breakpoint, so a new marker never keeps a
        // link made for an older one. The constructor relinks right after calling this.
        setJavaBreakpoint(null);
    }

    public int getLineNumber() throws CoreException {
        return ensureMarker().getAttribute(IMarker.LINE_NUMBER, -1);
    }

    public int getCharStart() throws CoreException {
        return ensureMarker().getAttribute(IMarker.CHAR_START, -1);
    }

    public int getCharEnd() throws CoreException {
        return ensureMarker().getAttribute(IMarker.CHAR_END, -1);
    }

    public int getJavaLineNumber() throws CoreException {
        // The line in the generated Java source, written by setJavaLineBreakpoint; -1 when absent.
        return ensureMarker().getAttribute(JAVA_LINE_NUMBER, -1);
    }

    public boolean supportsCondition() {
        return true;
    }

    public String getCondition() throws CoreException {
        // This is the COBOL text as entered, not its Java translation.
        return ensureMarker().getAttribute(CONDITION, null);
    }

    /**
     * Convert incoming COBOL condition to Java
     * @param condition
     * @throws CoreException
     */
    public void setCondition( String condition ) throws CoreException {
        // The COBOL text is saved before translation, so it stays on the marker even when
        // translation fails and returns an empty string.
        setAttribute(CONDITION, condition);
        String javaCondition = convertCOBOL2JavaConditional(condition);
        // An empty translation leaves the Java breakpoint's existing condition untouched, while
        // the COBOL text is still stored; a cleared COBOL condition clears the Java one.
        if (!javaCondition.isEmpty() || condition.isBlank()) {
            IJavaLineBreakpoint javaLineBreakpoint = getJavaLineBreakpoint();
            javaLineBreakpoint.setCondition(javaCondition);
        }
    }
    /*
     * translates incoming cobol
     */
    private String convertCOBOL2JavaConditional(String condition) {
        SortedMap<String,String> stringLiterals = null;
        try {
            /**
             * convert quoted strings
             */
            // first get the String literals and replace with patterns
            stringLiterals = new TreeMap<String,String>(Collections.reverseOrder());
            // Each double- or single-quoted literal gets a placeholder @n@, numbered in match
            // order. For example, in a = "X Y" the placeholder @0@ stands for "X Y".
            Matcher m = Pattern.compile("(\"([^\"]*)\"|'([^']*)')").matcher(condition);
            int c = 0;
            while(m.find()) {
                stringLiterals.put("@"+c+"@", m.group());
                c++;
            }
            // replace them in the condition expression
            for (Map.Entry<String, String> string : stringLiterals.entrySet()) {
                // The first occurrence of each literal is swapped for its placeholder. Later
                // lowercasing, space removal and tokenising therefore never touch the literal
                // text, including its case.
                condition = condition.replaceFirst(Pattern.quote(string.getValue()), string.getKey());
            }

            // Lowercasing lets the later space-delimited matches for and, or and of work on any
            // input case. Collapsing whitespace runs into one space makes those matches line up.
            String conditional = condition.toLowerCase().replaceAll("\\s+", " ");
            // Input that already contains Java operators or brackets is refused with an error
            // dialog and an empty result. setCondition then leaves the Java condition unchanged.
            if (conditional.matches(".*\\s*==\\s*.*")
                || conditional.matches(".*\\s*&&\\s*.*")
                || conditional.matches(".*\\s*\\|\\|\\s*.*")
                || conditional.matches(".*\\s*!=\\s*.*")
                || conditional.matches(".*\\s*\\[\\s*.*")
                || conditional.matches(".*\\s*\\]\\s*.*")) {
                MessageDialog.openError(null, "Line Breakpoint Conditionals", 
                        "Invalid Operators for COBOL conditional: ||, &&, ==, !=, [, ] ");
                return "";
            }

            // need to keep field references with of together as qualifiedName
            // eg fieldRef of fieldRef becomes fieldRef_OF_fieldRef
            String qualifiedCond = conditional.replaceAll("\\s+of\\s+", "_OF_");

            // replace COBOL variable patterns with ref() Java data structure methods
            int scanIndex = -1;
            String firstpart = "";
            String lastpart = "";
            // For each ':' the code walks back past balanced parentheses to the '(' that opens the
            // group and inserts .ref before it, so x(1:2) becomes x.ref(1:2).
            scanIndex = qualifiedCond.indexOf(':', scanIndex + 1);
            while (scanIndex != -1 && scanIndex < qualifiedCond.length()) {
                // go back to the enclosing ( and insert .ref before it
                int s = scanIndex;
                int level = 0;
                // A nested ')' raises level and its '(' lowers it again, so only the unmatched '('
                // around the colon is used. The walk stops above index 0, so a '(' at the very
                // start is never taken.
                while (s > 0) {
                    char c0 = qualifiedCond.charAt(s);
                    if (c0 == '(') {
                        if (level == 0) {
                            firstpart = qualifiedCond.substring(0, s);
                            lastpart  = qualifiedCond.substring(s);
                            // .ref( in between
                            qualifiedCond = firstpart.trim() + ".ref" + lastpart;
                            break;
                        } else {
                            level--;
                        }
                    }
                    if (c0 == ')') {
                        level++;
                    }
                    s--;
                }
                // An insertion shifts the current colon right by four characters, so scanning
                // resumes just past it. For example, the colon at 3 in x(1:2) sits at 7 in
                // x.ref(1:2), and the search starts at 8.
                scanIndex = qualifiedCond.indexOf(':', scanIndex+5);
            }

            // and,or and !,=... compared with replaces
            qualifiedCond = qualifiedCond.replaceAll(" and ", " && ")
                .replaceAll(" or ", " || ")
                .replaceAll("([^><])=", "$1==") // just = to ==
                .replaceAll("<>", "!=")         // not equals
                .replaceAll(" ", "");

            // try splitting by operators
            String[] splitAt = { 
                "&&", "\\|\\|", "\\=\\=", "\\!\\=", // the slash needed for regex
                "\\>\\=","\\<\\=", // order matters(<,>)
                "\\>", "\\<",
                "\\(", "\\)",
                ",", ":", "\\.ref" };
            // javaOperators holds the literal form of each splitAt regex at the same index, so
            // javaOperators.get(i) is the token put back wherever splitAt[i] cut the text.
            // Two-character operators come before their one-character prefixes so that >= is not
            // cut into > and =.
            List<String> javaOperators = new ArrayList<String>(Arrays.asList(
                    "&&", "||", "==", "!=", ">=", "<=", ">", "<", "(", ")", 
                    ",", ":", ".ref"));
            // Tokenising starts from the whole expression and makes one pass per separator. Tokens
            // that are already operators pass through unchanged; others are split, with the
            // separator put back between the pieces. For example, a>=1&&b<2 becomes [a>=1, &&,
            // b<2], then [a, >=, 1, &&, b<2], then [a, >=, 1, &&, b, <, 2].
            List<String> splitBY = new ArrayList<String>();
            splitBY.add(qualifiedCond);
            for (int i = 0; i < splitAt.length; i++) {
                String separators = splitAt[i];
                List<String> splitBY1 = new ArrayList<String>();
                for (int ii = 0; ii < splitBY.size(); ii++) {
                    if (javaOperators.contains(splitBY.get(ii))) {
                        splitBY1.add(splitBY.get(ii));
                    } else {
                        String[] split  = splitBY.get(ii).split(separators);
                        for (int j = 0; j < split.length; j++) {
                            // when 2 seps are adjacent there is empty string and
                            // leading or trailing
                            if ( split[j] == null || split[j].isEmpty()) {
                                // An empty piece comes from a leading separator or from two
                                // adjacent ones, and it stands for one separator, as in (a giving
                                // ( then a. A lone empty piece means the text itself was empty, so
                                // nothing is added.
                                if (split.length > 1) {
                                    splitBY1.add(javaOperators.get(i));
                                }
                            } else {
                                splitBY1.add(split[j]);
                                if (j != split.length-1) { // not the last part (follows a seperator)
                                    splitBY1.add(javaOperators.get(i));
                                }
                            }
                        }
                        // put trailing seps
                        String suffix = splitBY.get(ii);
                        // String.split drops trailing empty strings, so separators at the end are
                        // recovered here by peeling them off from the right. For example, a))
                        // splits to just [a], and this loop adds both ')' tokens.
                        String s = suffix;
                        int lastIndex = s.length();
                        while (s.substring(0, lastIndex).endsWith(javaOperators.get(i))) {
                            splitBY1.add(javaOperators.get(i));
                            lastIndex = s.substring(0,lastIndex)
                                        .lastIndexOf(javaOperators.get(i));
                        }
                    }
                }
                splitBY = splitBY1;
            }

            // Turn subscript parentheses after a field into [] and
            // tag the field with its subscript count, eg fld(1,2) becomes fld__2[1][2]
            int level = 0;
            // level is the parenthesis depth, counted only while inside a subscripted field.
            // subscriptlevels holds the depth at which each open subscript began, exprStart the
            // token index of its field, and arryLevels its subscript count so far; the last entry
            // of each belongs to the innermost subscript.
            boolean hasSubscripts = false;
            List<Integer> subscriptlevels = new ArrayList<Integer>();
            List<Integer> exprStart = new ArrayList<Integer>();
            List<Integer> arryLevels = new ArrayList<Integer>();
            for (int s = 0; s < splitBY.size(); s++) {
                String op = splitBY.get(s);
                if (javaOperators.contains(op)) {
                    if (op.equals(",")) {
                        // A comma separates subscripts: it becomes ][ and the innermost
                        // subscript's count goes up by one.
                        splitBY.set(s,"][");
                        int i = arryLevels.get(arryLevels.size()-1);
                        arryLevels.set(arryLevels.size()-1,++i );
                    }
                    if (hasSubscripts) {
                        if (op.equals("(")) {
                            level++;
                        } else if (op.equals(")") ) {
                            // A ')' that brings the depth back to a recorded start closes that
                            // subscript: it becomes ] and the field token gets __ plus the count.
                            // Because numbers are also wrapped, x(1,2) ends as the mapped name of
                            // x followed by __2[new Numeric("1").toInt()][new
                            // Numeric("2").toInt()].
                            level--;
                            if (subscriptlevels.contains(level)) {
                                splitBY.set(s,"]");
                                subscriptlevels.remove(Integer.valueOf(level));
                                int start = exprStart.get(exprStart.size() -1);
                                splitBY.set(start, splitBY.get(start)+"__"+arryLevels.get(arryLevels.size()-1));
                                exprStart.remove(exprStart.size()-1);
                                arryLevels.remove(arryLevels.size()-1);
                            }
                            // Depth 0 ends parenthesis tracking until the next subscripted field.
                            if (level == 0) {
                                hasSubscripts = false;
                            }
                        }
                    }
                } else if( isNumeric( op )) {

                    // wrap integer literals in a Numeric
                    splitBY.set(s, "new Numeric(\""+op+"\").toInt()");
                } else {
                    // Placeholders for quoted literals are kept as they are instead of being
                    // looked up as field names.
                    if (op.matches("@\\d+@") || op.equals(".ref")) {
                        continue;
                    }

                    // Any other token is treated as a COBOL field and mapped to its Java name. A
                    // failed lookup has already shown a dialog, and the whole translation is then
                    // abandoned with an empty result.
                    String fld = identifier(op );
                    if (fld.isEmpty()) {
                        return "";
                    }
                    // A field followed by '(' is subscripted: the '(' becomes '[', and its depth
                    // and token index are recorded with a count of 1. The s++ skips that '(' so it
                    // is not counted again as a nested parenthesis.
                    if ( s+1 < splitBY.size() && splitBY.get(s+1).equals("(")) {
                        hasSubscripts = true;
                        exprStart.add(s);
                        arryLevels.add(Integer.valueOf(1));
                        splitBY.set(s+1,"[");
                        subscriptlevels.add(level);
                        level++; // next level lparen is one level up
                        splitBY.set(s++,fld);
                        continue;
                    } else {
                        splitBY.set(s,fld);
                    }
                }
            }
            // rewrite comparisons as compare() calls,
            // eg a == b becomes a.compare(b)==0
            List<String> compareops = new ArrayList<String>(Arrays.asList(
                    "==", "!=", ">=", "<=", ">", "<"));
            List<String> andor = new ArrayList<String>(Arrays.asList("&&", "||" ));
            // Each comparison operator becomes .compare(. Its closing part, ')' plus the operator
            // and 0, goes before the next && or ||, or before the ')' that closes the enclosing
            // group; stackCount skips parentheses opened after the operator. For example, a == 1
            // && b > 2 becomes a.compare(1)==0 && b.compare(2)>0.
            boolean replacingComparison = false;
            int stackCount = 0;
            String comparisonString = "";
            for (int s = 0; s < splitBY.size(); s++) {
                String op = splitBY.get(s);
                if (compareops.contains(op)) {
                    comparisonString = op;
                    splitBY.set(s, ".compare(");
                    replacingComparison = true;
                } else if (replacingComparison) {
                    if (andor.contains(op)) {
                        splitBY.set(s,")"+comparisonString+"0 "+op);
                        replacingComparison = false;
                        continue;
                    }
                    if (op.equals("(")) {
                        stackCount++;
                    } else if (op.equals(")")) {
                        if (stackCount == 0) {
                            splitBY.set(s,")"+comparisonString+"0)");
                            replacingComparison = false;
                        } else {
                            stackCount--;
                        }
                    }
                }
            }
            // A comparison still open at the end, as in a plain a = 1, is closed by appending the
            // tail.
            if (replacingComparison) {
                splitBY.add(")"+comparisonString+"0");
            }
            // Tokens are joined directly, except that && and || tokens, and closing tokens ending
            // with them, get a space on each side. The comparison operators were all replaced
            // above, so they no longer match here.
            StringBuilder sb = new StringBuilder(30);
            for (int s = 0; s < splitBY.size(); s++) {
                if (compareops.contains(splitBY.get(s))
                    || andor.contains(splitBY.get(s)) 
                    || splitBY.get(s).endsWith("&&")
                    || splitBY.get(s).endsWith("||")) {
                    sb.append(" ");
                    sb.append(splitBY.get(s));
                    sb.append(" ");
                } else {
                    sb.append(splitBY.get(s));
                }
            }
             conditional = sb.toString();

             // put literal strings back in
             for (Map.Entry<String, String> string : stringLiterals.entrySet()) {
                 // Each placeholder is swapped back for its original quoted text. quoteReplacement
                 // keeps any $ or backslash inside a literal from being read as a group reference.
                 conditional = conditional.replaceFirst(string.getKey(), Matcher.quoteReplacement(string.getValue()));
             }
            return conditional;
        } catch (Exception e) {
            // Any runtime failure during translation, such as an index error from malformed input,
            // is shown in a dialog, and the method falls through to the empty result.
            MessageDialog.openError(null, 
                    "Line Breakpoint Conditionals", e.getMessage());
        }
        return "";
    }

    /**
     * Accepts exactly what Integer.parseInt accepts, so decimals and values outside int range are
     * not treated as numbers and go to field lookup.
     */
    private static boolean isNumeric(String value) {
        try {
            Integer.parseInt(value);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }


    // mapping the cobol field indentifier to java name
    private String identifier(String ops) throws CoreException {
        // The SMAP path comes from the resource of the linked Java breakpoint's marker, so a Java
        // line breakpoint must be linked before any field can be mapped.
        IMarker marker = this.getJavaLineBreakpoint().getMarker();
        IResource resource = marker.getResource();
        String PROGRAM_ID = CDIDebugModel.getSMAPSourcePath(resource);
        if (PROGRAM_ID == null) {
            MessageDialog.openError(null, 
                    "Line Breakpoint Conditionals", 
                    "Unable to locate .smap for source. Make sure program has been compiled for debugging");
            return "";
        }
        // A single-digit part number before .java.smap is removed so that numbered parts share one
        // program info. For example, PROG_Prc_3.java.smap becomes PROG_Prc_.java.smap.
        PROGRAM_ID = PROGRAM_ID.replaceAll("_Prc_\\d\\.java\\.smap$", "_Prc_.java.smap");
        CobolSmapProgInfo smapInfo = CobolCore.getSmapProgInfo(PROGRAM_ID);
        if (smapInfo == null) {
            MessageDialog.openError(null, 
                    "Line Breakpoint Conditionals", 
                    "smap prog info not avaiable");
        	return "";
        }
        // A null result means getCobol2JavaVarName has already shown its own dialog. An empty name
        // gets its dialog just below, and either way the caller receives an empty string.
        String javaName = getCobol2JavaVarName(ops, smapInfo);
        if (javaName == null) {
         	return "";
        }
        if (javaName.isEmpty()) {
           MessageDialog.openError(null, 
                "Line Breakpoint Conditionals", 
                "Unable to map COBOL variable to java. Try fully qualified cobol names");
        }
        return javaName;
    }

    /**
     * Looks up a COBOL name in the program's sorted SMAP variable map and returns the Java name of
     * the first acceptable entry. It returns null, after an error dialog, when loading never
     * finishes, the name is ambiguous or nothing matches.
     */
    public String getCobol2JavaVarName(String cobolName, CobolSmapProgInfo smapInfo) {
        CobolVariableElement ce;
        TreeMap<String, CobolVariableElement> map;
        map = smapInfo.getVariableMap();
        // Blocks the calling thread, polling every three seconds until the program info finishes
        // loading. An interrupt ends the wait early, and a load still in progress then fails with
        // a dialog.
        while (smapInfo.isLoading()) {
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                break;
            }
        }
        if (smapInfo.isLoading()) {
            MessageDialog.openError(null,"Line Breakpoint Conditionals",
                    "COBOL smap prog info load not completed");
            return null;
        }
        if (map == null) {
            // could have been updated since and while
            map = smapInfo.getVariableMap();
        }
        // Hyphens are compared as underscores, so ws-total is looked up as ws_total.
        String cName = cobolName.replaceAll("-", "_");
        // tailMap starts at the first key not less than the name, so keys that begin with it
        // follow in order, and the loop stops at the first key that does not.
        SortedMap<String, CobolVariableElement> subMap = map.tailMap(cName);

        for (Iterator<Map.Entry<String, CobolVariableElement>> it = subMap.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, CobolVariableElement> next = it.next();
            String cKey = next.getKey();
            if (!cKey.startsWith(cName)) {
                break;
            }
            // A key that continues with '.' after the name is a direct match. One that continues
            // with _OF_ is a qualified match, accepted unless the very next key also starts with
            // name_OF_, which makes the name ambiguous. Any other continuation, such as a longer
            // name, is skipped. For example, with keys amt_OF_a.x and amt_OF_b.y, amt is
            // ambiguous, while amt_OF_a picks amt_OF_a.x.
            if (cKey.charAt(cName.length()) != '.') {
                if (cKey.substring(cName.length()).startsWith("_OF_")) {
                    // could be subfield with correct prefix
                    if (it.hasNext()) {
                        String nextKey = it.next().getKey();
                        if (nextKey.startsWith(cName+"_OF_")) {
                            // found ambigous match
                            MessageDialog.openError(null,
                                    "Line Breakpoint Conditionals",
                                    "Ambigous COBOL variable used in expression:" + cobolName);
                            return null;
                        }
                    }
                } else {
                    continue;
                }
            }
            ce = next.getValue();
            return String.valueOf(ce.getjavaName());
        }
        MessageDialog.openError(null, 
                "Line Breakpoint Conditionals", 
                "Unable to map COBOL variable [" +cobolName
                        +"] to java. Try fully qualified cobol names");
        return null;
    }

    public boolean isConditionEnabled() throws CoreException {
        return ensureMarker().getAttribute(CONDITION_ENABLED, false);
    }

    // mirror the enabled flag on the javaLineBreakpoint
    public void setConditionEnabled( boolean enabled ) throws CoreException {
        // The flag is saved on the COBOL marker and also set on the linked Java breakpoint.
        setAttributes( new String[] { CONDITION_ENABLED },
                       new Object[] {Boolean.valueOf(enabled) } );
        IJavaLineBreakpoint javaLineBreakpoint = getJavaLineBreakpoint();
        javaLineBreakpoint.setConditionEnabled(enabled);
    }

    public static String getMarkerType() {
        return COBOL_LINE_BREAKPOINT;
    }

    protected static final String JAVA_LINE_NUMBER = "com.welbenex.ecd.debug.core.javaLineNumber";

    /**
     * Holds the COBOL text as entered; the Java form is kept only on the Java breakpoint.
     * CobolLineBreakpointListener reads this key directly from the marker.
     */
    public static final String CONDITION = "com.welbenex.ecd.debug.core.condition";
    public static final String HITCOUNT = "com.welbenex.ecd.debug.core.hitcount";
    protected static final String CONDITION_ENABLED = "com.welbenex.ecd.debug.core.conditionEnabled";
    protected static final String SOURCE_NAME = "com.welbenex.ecd.debug.core.sourceName";
    /**
     * Marker type created by the public constructor and reported by getMarkerType.
     */
    private static final String COBOL_LINE_BREAKPOINT = "com.welbenex.ecd.debug.cobolLineBreakpointMarker";

    /**
     * Add line breakpoint attributes
     */
    public void addLineBreakpointAttributes(Map<String,Object> attributes,
                                            String modelIdentifier,
                                            boolean enabled,
                                            int lineNumber,
                                            int charStart,
                                            int charEnd)
    {
        // Standard IBreakpoint and IMarker keys, from which the platform reads the model id,
        // enabled state, line and character range.
        attributes.put(org.eclipse.debug.core.model.IBreakpoint.ID, modelIdentifier);
        attributes.put(org.eclipse.debug.core.model.IBreakpoint.ENABLED, enabled);
        attributes.put(IMarker.LINE_NUMBER, lineNumber);
        attributes.put(IMarker.CHAR_START, charStart);
        attributes.put(IMarker.CHAR_END, charEnd);
    }

    /**
    * add type name and hitCount
    */
    public void addTypeNameAndHitCount(Map<String,Object> attributes,
                                    String name,
                                    int hitCount)
    {
        attributes.put("com.welbenex.ecd.debug.core.typeName", name);
        // The hit count is stored only when positive; getHitCount defaults to -1.
        if (hitCount > 0) {
            attributes.put(HITCOUNT, hitCount);
        }
    }

    public void addJavaLineNumber(Map<String,Object> attributes, int javaLineNumber) {
        attributes.put(JAVA_LINE_NUMBER, javaLineNumber );
    }
}
