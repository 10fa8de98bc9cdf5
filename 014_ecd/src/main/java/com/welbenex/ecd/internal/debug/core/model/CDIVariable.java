/*
 * Wraps a JDT IJavaVariable so the debugger can show it as a COBOL variable, delegating value
 * access, modification and modifiers to the wrapped Java variable. Values are wrapped by
 * createCobolValue, and getValue keeps one wrapper until the Java value object changes. The static
 * createCobolVariable factories decide which Java variables become COBOL variables: they return
 * null for locals typed as section holders and for names that are empty, start with an underscore
 * or contain a dollar sign. getCobolValueString turns the Java name into COBOL display form,
 * nesting array element subscripts under their parent arrays, and caches the result per
 * bracket-handling flag.
 */
package com.welbenex.ecd.internal.debug.core.model;

import com.welbenex.ecd.core.CobolCore;
import com.welbenex.ecd.debug.core.CDIDebugModel;
import com.welbenex.ecd.debug.core.ICobolArray;
import com.welbenex.ecd.debug.core.ICobolStackFrame;
import com.welbenex.ecd.debug.core.ICobolValue;
import com.welbenex.ecd.debug.core.ICobolVariable;

import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.DebugElement;
import org.eclipse.debug.core.model.IDebugElement;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IValue;
import org.eclipse.jdt.debug.core.IJavaArray;
import org.eclipse.jdt.debug.core.IJavaFieldVariable;
import org.eclipse.jdt.debug.core.IJavaModifiers;
import org.eclipse.jdt.debug.core.IJavaObject;
import org.eclipse.jdt.debug.core.IJavaPrimitiveValue;
import org.eclipse.jdt.debug.core.IJavaType;
import org.eclipse.jdt.debug.core.IJavaValue;
import org.eclipse.jdt.debug.core.IJavaVariable;

/**
 * A COBOL representation of a variable contained within a stack frame. A variable has a name, declared type and a
 * current value.
 * <p>
 * This debugger models variables as an (optional) parent variable with a list of child variables. A variable's value
 * may be modified if the underlying VM supports such operations.
 * </p>
 *
 */
public class CDIVariable extends DebugElement implements ICobolVariable {

    /**
     * Prefix for every debug log message written by this class.
     */
    private static final String PGM = "CDIVariable";

    /**
     * Special COBOL CDI Section names, used as suffixes of nested class names (e.g. V01TEST$wrk).
     */
    private static final String WORKING_STORAGE = "wrk";
    private static final String LOCAL_STORAGE = "lcl";
    private static final String SHARED_STORAGE = "shr";
    private static final String FILE = "fil";
    private static final String SCREEN = "scr";
    private static final String LINKAGE = "lnk";
    private static final String COMMUNICATION = "cmn";
    private static final String REPORT = "rpt";
    private static final String CONSTANT = "cns";

    /**
     * Display names returned by getCobolSectionName; each one pairs with the three-letter suffix
     * constant of the same stem above.
     */
    private static final String WORKING_STORAGE_TEXT = "WORKING-STORAGE SECTION";
    private static final String LOCAL_STORAGE_TEXT = "LOCAL-STORAGE SECTION";
    private static final String SHARED_STORAGE_TEXT = "SHARED-STORAGE SECTION";
    private static final String FILE_TEXT = "FILE SECTION";
    private static final String SCREEN_TEXT = "SCREEN SECTION";
    private static final String LINKAGE_TEXT = "LINKAGE SECTION";
    private static final String COMMUNICATION_TEXT = "COMMUNICATION SECTION";
    private static final String REPORT_TEXT = "REPORT SECTION";
    private static final String CONSTANT_TEXT = "CONSTANT SECTION";

    /**
     * Shadows the target kept by DebugElement; both constructors overwrite it with the COBOL
     * target of the frame or parent value, so getDebugTarget reports that target rather than the
     * Java one passed to super.
     */
    private IDebugTarget fDebugTarget;  // Debug target for this variable

    /**
     * Only one of cobolStackFrame and cobolValue is set, depending on the constructor: the frame
     * for frame-level variables, the parent value for children of a value; the other stays null.
     */
    private ICobolStackFrame cobolStackFrame;
    private ICobolValue cobolValue;
    private IJavaVariable javaVariable;
    /**
     * Cached wrapper for the current Java value, rebuilt by getValue whenever the Java variable
     * returns a different value object.
     */
    private ICobolValue fValue;

    /**
     * Cached COBOL form of the name and the bracket flag it was built with; the cache is reused
     * only when the next call passes the same flag, and it starts empty because the string is
     * null.
     */
    private String cobolValueString;
    private boolean cobolHandleArrayBrackets = true;

    /**
     * Lazy cache for isCobolPackage; the first flag records that the check has already run.
     */
    private boolean checkedIfCobolPackage;
    private boolean isCobolPackage;

    /**
     * Constructor for a variable that belongs directly to a stack frame; the frame's debug target
     * must be a CDIDebugTarget or the cast throws ClassCastException.
     */
    public CDIVariable(CDIStackFrame cobolStackFrame, IJavaVariable javaVariable) {
        super(javaVariable.getDebugTarget());
        // The debug logging catches its own DebugException from getName, so logging can never stop
        // construction.
        if (CobolCore.debugMode) {
            try {
                CobolCore.debug(
                        PGM + ".CDIVariable(CDIStackFrame stackFrame, IJavaVariable javaVariable) constructor: hello."
                        + " javaVariable=" + javaVariable + ". javaVariable.getName()=" + javaVariable.getName() + ". ");
            } catch (DebugException ex) {
                ex.printStackTrace();
            }
        }
        setDebugTarget((CDIDebugTarget) cobolStackFrame.getDebugTarget());
        setCobolStackFrame(cobolStackFrame);
        setJavaVariable(javaVariable);
    }

    /**
     * Constructor for a child variable found inside a parent COBOL value; the parent is kept as
     * cobolValue and the frame stays null.
     */
    public CDIVariable(CDIValue cobolValue, IJavaVariable javaVariable) {
        super(javaVariable.getDebugTarget());
        if (CobolCore.debugMode) {
            try {
                CobolCore.debug(
                        PGM + ".CDIVariable(CDIValue value, IJavaVariable javaVariable) constructor: hello."
                        + " javaVariable=" + javaVariable + ". javaVariable.getName()=" + javaVariable.getName() + "."
                        + " value=" + cobolValue + ". value.getValueString()=" + cobolValue.getValueString() + ". ");
            } catch (DebugException ex) {
                ex.printStackTrace();
            }
        }
        // Same cast as the other constructor, so the parent value's target must also be a
        // CDIDebugTarget.
        setDebugTarget((CDIDebugTarget) cobolValue.getDebugTarget());
        setCobolValue(cobolValue);
        setJavaVariable(javaVariable);
    }

    private void setCobolStackFrame(ICobolStackFrame cobolStackFrame) {
        this.cobolStackFrame = cobolStackFrame;
    }

    @Override
    public ICobolStackFrame getCobolStackFrame() {
        return cobolStackFrame;
    }

    private void setCobolValue(ICobolValue cobolValue) {
        this.cobolValue = cobolValue;
    }

    @Override
    public ICobolValue getCobolValue() {
        return cobolValue;
    }

    private void setJavaVariable(IJavaVariable javaVariable) {
        this.javaVariable = javaVariable;
    }

    @Override
    public IJavaVariable getJavaVariable() {
        return javaVariable;
    }

    private void setDebugTarget(IDebugTarget debugTarget) {
        fDebugTarget = debugTarget;
    }

    @Override
    public IDebugTarget getDebugTarget() {
        return fDebugTarget;
    }

    /**
     * @see IDebugElement#getModelIdentifier()
     */
    public String getModelIdentifier() {
        return CDIDebugModel.getPluginIdentifier();
    }

    /**
     * @see IDebugElement#getLaunch()
     */
    public ILaunch getLaunch() {
        return getDebugTarget().getLaunch();
    }

    @Override
    public void setValue(String expression) throws DebugException {
        // The expression is passed unchanged to the Java variable, which does its own parsing and
        // assignment.
        javaVariable.setValue(expression);
    }

    @Override
    public void setValue(IValue value) throws DebugException {
        // A COBOL wrapper is unwrapped to its underlying Java value before it is handed to the
        // Java variable; any other value is passed through unchanged.
        if (value instanceof ICobolValue) {
            javaVariable.setValue(((ICobolValue)value).getJavaValue());
        }
        else {
            javaVariable.setValue(value);
        }
    }

    @Override
    public boolean supportsValueModification() {
        return javaVariable.supportsValueModification();
    }

    @Override
    public boolean verifyValue(String expression) throws DebugException {
        return javaVariable.verifyValue(expression);
    }

    @Override
    public boolean verifyValue(IValue value) throws DebugException {
        // Uses the same unwrapping as setValue(IValue), so verification and assignment see the
        // same Java value.
        if (value instanceof ICobolValue) {
            return javaVariable.verifyValue(((ICobolValue)value).getJavaValue());
        }
        else {
            return javaVariable.verifyValue(value);
        }
    }

    @Override
    public boolean isSynthetic() throws DebugException {
        return javaVariable.isSynthetic();
    }

    @Override
    public boolean isPublic() throws DebugException {
        return javaVariable.isPublic();
    }

    @Override
    public boolean isPrivate() throws DebugException {
        return javaVariable.isPrivate();
    }

    @Override
    public boolean isProtected() throws DebugException {
        return javaVariable.isProtected();
    }

    @Override
    public boolean isPackagePrivate() throws DebugException {
        return javaVariable.isPackagePrivate();
    }

    /**
     * Unlike the other modifier queries, static and final are not delegated and always report
     * false; isLocal further down does the same.
     */
    public boolean isStatic() throws DebugException {
        return false;
    }

    public boolean isFinal() throws DebugException {
        return false;
    }


    /**
     * Returns a wrapper value for the given variable's value
     *
     * @param jvalue IJavaValue
     * @return ICobolValue
     */
    @Override
    public ICobolValue createCobolValue(IJavaValue jvalue) {
        // IJavaArray is tested before IJavaObject because a JDT array value is also an
        // IJavaObject; reversing the order would wrap arrays as plain objects. Any value that
        // matches none of the three types gets the plain CDIValue wrapper.
        if (jvalue instanceof IJavaArray) {
            return new CDIArrayValue(this, (IJavaArray)jvalue);
        }
        if (jvalue instanceof IJavaObject) {
            return new CDIObjectValue(this, (IJavaObject)jvalue);
        }
        if (jvalue instanceof IJavaPrimitiveValue) {
            return new CDIPrimitiveValue(this, (IJavaPrimitiveValue)jvalue);
        }
        return new CDIValue(this, jvalue);
    }

    @Override
    public IValue getValue() throws DebugException {
        // The comparison is by reference, so a wrapper is kept only while the Java variable
        // returns the very same value object; a new value object gives a new wrapper even if its
        // contents are equal.
        IJavaValue jvalue = (IJavaValue) javaVariable.getValue();
        if (fValue == null || (fValue.getJavaValue() != jvalue)) {
            fValue = createCobolValue(jvalue);
        }
        return fValue;
    }

    @Override
    public boolean hasValueChanged() throws DebugException {
        return javaVariable.hasValueChanged();
    }

    @Override
    public String getName() throws DebugException {
        // Returns the raw Java name; the COBOL spelling with hyphens, OF and subscripts comes from
        // getCobolValueString.
        String name = javaVariable.getName();
        // The debug output also calls getValue, so in debug mode this method can throw
        // DebugException from that call as well.
        if (CobolCore.debugMode) {
            CobolCore.debug(PGM + ".getName():"
                    + " javaVariable=" + javaVariable.getClass().getName()
                    + ". javaVariable.getName()=" + javaVariable.getName()
                    + ". javaVariable.getReferenceTypeName()=" + javaVariable.getReferenceTypeName()
                    + ". javaVariable.getSignature()=" + javaVariable.getSignature()
                    + ". javaVariable.getGenericSignature()=" + javaVariable.getGenericSignature()
                    + ". javaVariable.getValue().getValueString()=" + javaVariable.getValue().getValueString()
                    );
        }
        return name;
    }

    @Override
    public String getReferenceTypeName() throws DebugException {
        return javaVariable.getReferenceTypeName();
    }

    @Override
    public boolean isLocal() throws DebugException {
    	return false;
    }

    @Override
    public IJavaType getJavaType() throws DebugException {
        return javaVariable.getJavaType();
    }

    @Override
    public String getSignature() throws DebugException {
        return javaVariable.getSignature();
    }

    @Override
    public String getGenericSignature() throws DebugException {
        return javaVariable.getGenericSignature();
    }


    @Override
    public Object getAdapter(Class adapter) {
        // The wrapper answers for the Java variable and modifier adapters itself; every other
        // adapter request goes to DebugElement.
        if (adapter == ICobolVariable.class
                || adapter == IJavaVariable.class
                || adapter == IJavaModifiers.class
                || adapter == IDebugElement.class) {
            return this;
        }
        return super.getAdapter(adapter);
    }

    @Override
    public boolean equals(Object object) {
        // We are equal to our underlying variables
        if (object == this) {
            return true;
        }
        // Two wrappers are equal when they wrap equal Java variables, regardless of which frame or
        // parent value created them. hashCode follows the Java variable to match.
        if (object instanceof CDIVariable) {
            return javaVariable.equals(((CDIVariable)object).getJavaVariable());
        }
        return super.equals(object);
    }

    @Override
    public int hashCode() {
        // Hashes the wrapped Java variable so that it stays consistent with equals.
        return javaVariable.hashCode();
    }

    /**
     * Factory for a child of a parent value; it passes a null frame to the private factory and may
     * return null.
     */
    static ICobolVariable createCobolVariable(CDIValue cobolParentValue, IJavaVariable javaVariable) throws DebugException {
        return createCobolVariable(cobolParentValue, null, javaVariable);
    }

    /**
     * Factory for a frame-level variable; it passes a null parent value to the private factory and
     * may return null.
     */
    static ICobolVariable createCobolVariable(CDIStackFrame cobolStackFrame, IJavaVariable javaVariable) throws DebugException {
        return createCobolVariable(null, cobolStackFrame, javaVariable);
    }

    /**
     * Returns true if this is a COBOL section/structure definition variable (e.g. V01TEST$wrk, V01TEST$fil, etc.).
     */
    @Override
    public boolean isCobolSection() throws DebugException {
        // True exactly when getCobolSectionName finds a known suffix on the declared type name.
        return getCobolSectionName() != null;
    }

    /**
     * Returns the name of the COBOL section to which this is a section/structure definition variable belongs to.
     * Or, if this is a real user PIC X variable, then it returns null.
     *
     * @see isCobolSection for definition of COBOL section/structure definition variable (e.g. V01TEST$wrk, V01TEST$fil, etc.).
     */
    @Override
    public String getCobolSectionName() throws DebugException {
        // Works on the declared type name, not the variable name: "com.x.V01TEST$wrk" yields "wrk"
        // and returns "WORKING-STORAGE SECTION", while "V01TEST$wrk1" (four characters after the
        // dollar sign) and "V01TEST$" both return null.
        String name = getReferenceTypeName();
        if (CobolCore.debugMode) {
            CobolCore.debug(PGM + ".getCobolSectionName(): name=" + name + ". ");
        }
        // Only the text after the last dollar sign counts, so in "A$wrk$x" the suffix is "x" and
        // the result is null.
        int dnix = name.lastIndexOf('$');
        if (dnix >= 0) {
            // Got $.
            if (dnix == name.length() - 1) {
                return null;
            } else {
                String section = name.substring(dnix + 1);
                if (section.length() != 3) {
                    return null;
                } else {
                    // Got 3 character section name.
                    if (WORKING_STORAGE.equalsIgnoreCase(section)) {
                        return WORKING_STORAGE_TEXT;
                    } else if (FILE.equalsIgnoreCase(section)) {
                        return FILE_TEXT;
                    } else if (SCREEN.equalsIgnoreCase(section)) {
                        return SCREEN_TEXT;
                    } else if (LINKAGE.equalsIgnoreCase(section)) {
                        return LINKAGE_TEXT;
                    } else if (LOCAL_STORAGE.equalsIgnoreCase(section)) {
                        return LOCAL_STORAGE_TEXT;
                    } else if (COMMUNICATION.equalsIgnoreCase(section)) {
                        return COMMUNICATION_TEXT;
                    } else if (REPORT.equalsIgnoreCase(section)) {
                        return REPORT_TEXT;
                    } else if (CONSTANT.equalsIgnoreCase(section)) {
                        return CONSTANT_TEXT;
                    } else if (SHARED_STORAGE.equalsIgnoreCase(section)) {
                        return SHARED_STORAGE_TEXT;
                    } else {
                        return null;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns true if the name ends with $ followed by a known 3 character COBOL section name
     * (e.g. <varName>$<sectionName>).
     */
    static boolean isCobolVariableSectionName(String name) {
        // Logs the outcome in debug mode; the decision itself is made in
        // isCobolVariableSectionName2.
        boolean isCobol = isCobolVariableSectionName2(name);
        if (CobolCore.debugMode) {
            CobolCore.debug(PGM + ".isCobolVariableSectionName():"
                    + " start. name=" + name
                    + ". isCobol=" + isCobol
                    + ". ");
        }
        return isCobol;
    }

    /**
     * Returns true if the name ends with $ followed by a known 3 character COBOL section name
     * (e.g. <varName>$<sectionName>).
     */
    static boolean isCobolVariableSectionName2(String name) {
        // Uses the same parsing and suffix list as getCobolSectionName but returns a boolean; a
        // section suffix added to one method must also be added to the other, or the two will
        // disagree.
        int dnix = name.lastIndexOf('$');
        if (dnix >= 0) {
            // Got $.
            if (dnix == name.length() - 1) {
                return false;
            } else {
                String section = name.substring(dnix + 1);
                if (section.length() != 3) {
                    return false;
                } else {
                    // Got 3 character section name.
                    if (WORKING_STORAGE.equalsIgnoreCase(section)) {
                        return true;
                    } else if (FILE.equalsIgnoreCase(section)) {
                        return true;
                    } else if (SCREEN.equalsIgnoreCase(section)) {
                        return true;
                    } else if (LINKAGE.equalsIgnoreCase(section)) {
                        return true;
                    } else if (LOCAL_STORAGE.equalsIgnoreCase(section)) {
                        return true;
                    } else if (COMMUNICATION.equalsIgnoreCase(section)) {
                        return true;
                    } else if (REPORT.equalsIgnoreCase(section)) {
                        return true;
                    } else if (CONSTANT.equalsIgnoreCase(section)) {
                        return true;
                    } else if (SHARED_STORAGE.equalsIgnoreCase(section)) {
                        return true;
                    } else {
                        return false;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Logs the outcome in debug mode; the rules themselves are in isValidCobolVariableName2.
     */
    static boolean isValidCobolVariableName(String name) {
        boolean isValid = isValidCobolVariableName2(name);
        if (CobolCore.debugMode) {
            CobolCore.debug(PGM + ".isValidCobolVariableName():"
                    + " start. name=" + name
                    + ". isValid=" + isValid
                    + ". ");
        }
        return isValid;
    }

    /**
     * Must not be empty, must not contain $ and must not start with _.
     */
    static boolean isValidCobolVariableName2(String name) {

        // For example "_tmp" and "" are rejected here, and "WS_TOTAL" continues to the dollar-sign
        // check.
        if (name == null || name.length() == 0 || name.charAt(0) == '_') {
            return false;
        }

        // A dollar sign anywhere rejects the name, so "X$wrk" or "this$0" is not shown as a COBOL
        // variable.
        if (name.indexOf('$') >= 0) {
            return false;
        }

        return true;
    }

    /**
     * Returns null for every variable that should stay hidden, so callers must skip null results;
     * exactly one of cobolParentValue and cobolStackFrame is expected to be non-null.
     */
    private static ICobolVariable createCobolVariable(CDIValue cobolParentValue, CDIStackFrame cobolStackFrame, IJavaVariable javaVariable) throws DebugException {
        if (CobolCore.debugMode) {
            CobolCore.debug(PGM + ".createCobolVariable():"
                    + " start."
                    + " cobolValue=" + cobolParentValue
                    + ". javaVariable=" + javaVariable
                    + ". ");
            if (cobolParentValue != null) {
                CobolCore.debug(PGM + ".createCobolVariable():"
                    + " 1."
                    + " cobolValue=" + cobolParentValue
                    + ". cobolValue.getValueString=" + cobolParentValue.getValueString()
                    + ". ");
            }
            if (javaVariable != null) {
                CobolCore.debug(PGM + ".createCobolVariable():"
                    + " 2."
                    + " javaVariable=" + javaVariable
                    + ". javaVariable.getName()=" + javaVariable.getName()
                    + ". ");
            }
        }
        ICobolVariable var = null;

        // Skip local method variables whose type is a COBOL section definition, e.g. com.mystuff.App$wrk.
        if (javaVariable.isLocal()) {
            String signature;
            if (cobolStackFrame != null && ((CDIDebugTarget)cobolStackFrame.getDebugTarget()).smokeAndMirrors) {
                signature = javaVariable.getReferenceTypeName();
            } else {
                signature = javaVariable.getValue().getReferenceTypeName();
            }
            // For example a local whose type is "com.mystuff.App$wrk" is dropped here, before its
            // name is checked at all.
            if (isCobolVariableSectionName(signature)) {
                return null;
            }
        }

        // Now check the variable name itself.
        if (isValidCobolVariableName(javaVariable.getName())) {
            // Field variables get the field subclass; the constructor chosen matches whichever
            // context was supplied, using the frame when one is given.
            if (javaVariable instanceof IJavaFieldVariable) {
                if (cobolStackFrame == null) {
                    var = new CDIFieldVariable(cobolParentValue, (IJavaFieldVariable)javaVariable);
                } else {
                    var = new CDIFieldVariable(cobolStackFrame, (IJavaFieldVariable)javaVariable);
                }
            } else {
                if (cobolStackFrame == null) {
                    var = new CDIVariable(cobolParentValue, javaVariable);
                } else {
                    var = new CDIVariable(cobolStackFrame, javaVariable);
                }
            }
        }

        if (CobolCore.debugMode) {
            CobolCore.debug(PGM + ".createCobolVariable():"
                    + " 4."
                    + " cobolVariable=" + var
                    + ". cobolValue=" + cobolParentValue
                    + ". javaVariable=" + javaVariable
                    + ". ");
            if (cobolParentValue != null) {
                CobolCore.debug(PGM + ".createCobolVariable():"
                    + " 5."
                    + " cobolValue=" + cobolParentValue
                    + ". cobolValue.getValueString=" + cobolParentValue.getValueString()
                    + ". ");
            }
            if (javaVariable != null) {
                CobolCore.debug(PGM + ".createCobolVariable():"
                    + " 6."
                    + " javaVariable=" + javaVariable
                    + ". javaVariable.getName()=" + javaVariable.getName()
                    + ". ");
            }
        }

        return var;
    }

    /**
     * Builds the open subscript text for an array element, such as "TABLE (4" or "TABLE (4, 2", by
     * walking up through parent array values; it returns null when the parent value is not an
     * array, which includes frame-level variables whose getCobolValue is null.
     */
    private String getArrayIndexString(ICobolValue value) throws DebugException {
        if (CobolCore.debugMode) {
            CobolCore.debug(PGM + ".getArrayIndexString():"
                    + " start."
                    + " cobolValue=" + value
                    + ". cobolValue.getValueString=" + value.getValueString()
                    + ". ");
            if (value != null) {
                CobolCore.debug(PGM + ".getArrayIndexString():"
                    + " 1."
                    + " cobolValue=" + value
                    + ". cobolValue.getValueString=" + value.getValueString()
                    + ". ");
            }
        }
        ICobolVariable var = value.getCobolVariable();
        ICobolValue value2 = var.getCobolValue();
        // The recursion stops at the first parent that is not an array, so each level of nesting
        // adds one subscript.
        if (value2 instanceof ICobolArray) {
            String v = getArrayIndexString(value2);
            if (v == null) {
                // Outermost array level: s starts as the array variable's COBOL name, built
                // without bracket handling so it cannot recurse back into subscripts, and then
                // gets " (" plus this element's index.
                String s = value2.getCobolVariable().getCobolValueString(false);
                String name = var.getName();
                int namelen = name.length();
                // Only names of the form "[n]" with at least one character inside are treated as
                // subscripts; a non-numeric inside is ignored, and s then stays as the bare array
                // name.
                if (namelen > 2 && name.charAt(0) == '[' && name.charAt(namelen - 1) == ']') {
                    try {
                        int ndx = Integer.parseInt(name.substring(1, namelen - 1).trim());
                        s += " (" + ndx;
                    } catch (NumberFormatException ex) {
                    }
                }
                if (CobolCore.debugMode) {
                    CobolCore.debug(PGM + ".getArrayIndexString():"
                        + " 2."
                        + " arrayString=" + s
                        + ". ");
                }
                return s;
            } else {
                String s = null;
                String name = var.getName();
                int namelen = name.length();
                if (namelen > 2 && name.charAt(0) == '[' && name.charAt(namelen - 1) == ']') {
                    try {
                        int ndx = Integer.parseInt(name.substring(1, namelen - 1).trim());
                        // Inner level: appends this index to the parent's text, for example "TABLE
                        // (4" with "[2]" becomes "TABLE (4, 2". If the index cannot be parsed,
                        // null is returned and the caller falls back to a lone "(n)".
                        s = v + ", " + ndx;
                    } catch (NumberFormatException ex) {
                    }
                }
                if (CobolCore.debugMode) {
                    CobolCore.debug(PGM + ".getArrayIndexString():"
                        + " 4."
                        + " arrayString=" + s
                        + ". ");
                }
                return s;
            }
        } else {
            return null;
        }
    }

    @Override
    public String getCobolValueString(boolean handleArrayBrackets) throws DebugException {
        if (CobolCore.debugMode) {
            CobolCore.debug(PGM + ".getCobolValueString():"
                    + " start."
                    + " handleArrayBrackets=" + handleArrayBrackets
                    + ". cobolValueString=" + cobolValueString
                    + ". ");
            // Shows where getCobolValueString() calls are coming from.
            new Throwable("Just print stack trace.").printStackTrace(System.out);
            new Throwable("Just print stack trace.").printStackTrace(CobolCore.debugPrintWriter);
        }
        // Return the cached string if it was built with the same bracket handling.
        if (cobolValueString != null && cobolHandleArrayBrackets == handleArrayBrackets) {
            if (CobolCore.debugMode) {
                CobolCore.debug(PGM + ".getCobolValueString():"
                        + " 2."
                        + " handleArrayBrackets=" + handleArrayBrackets
                        + ". cobolValueString=" + cobolValueString
                        + ". ");
            }
            return cobolValueString;
        }

        // Start from the variable name and turn it into the COBOL form.
        String name = getName();
        if (CobolCore.debugMode) {
            CobolCore.debug(PGM + ".getCobolValueString():"
                    + " 3."
                    + " valueString=" + name
                    + ". cobolValueString=" + cobolValueString
                    + ( (name == null) ? ". valueString is NULL! " : "")
                    + ". ");
        }
        // A null name returns null without touching the cache.
        if (name == null) {
            return null;
        }

        // Element names such as "[4]" become "(4)", or "TABLE (4)" when a parent array chain is
        // found; the caller closes the parenthesis opened by getArrayIndexString.
        if (handleArrayBrackets) {
            int namelen = name.length();
            if (namelen > 2 && name.charAt(0) == '[' && name.charAt(namelen - 1) == ']') {

                String v = getArrayIndexString((ICobolValue)getValue());
                if (v != null) {
                    // Embed this name as part of the array parent index string.
                    name = v + ")";
                } else {
                    // Just put the index inside parentheses, e.g. (4)
                    name = "(" + name.substring(1, namelen - 1) + ")";
                }
            }
        }

        // Turn each _OF_ into OF surrounded by spaces.
        String nameUpper = name.toUpperCase();
        char[] nameChars = nameUpper.toCharArray();
        int defNameIx = 0;
        while (true) {
            // Each match blanks the underscores at both ends of "_OF_" and resumes after it, so
            // "ITEM_OF_REC" becomes "ITEM OF REC" rather than "ITEM-OF-REC". The indexes come from
            // nameUpper and the edits go into its character copy, so both must stay in the same
            // case.
            defNameIx = nameUpper.indexOf("_OF_", defNameIx);
            if (defNameIx >= 0) {
                nameChars[defNameIx] = ' ';
                nameChars[defNameIx + 3] = ' ';
                defNameIx += 4;
            } else {
                break;
            }
        }

        // The remaining underscores become hyphens; for example "ws_total_of_rec_1" ends as
        // "WS-TOTAL OF REC-1".
        cobolValueString = new String(nameChars).replace('_', '-');
        // Records which bracket mode produced the cached string, so a call with the other flag
        // rebuilds it.
        cobolHandleArrayBrackets = handleArrayBrackets;
        if (CobolCore.debugMode) {
            CobolCore.debug(PGM + ".getCobolValueString():"
                    + " 4."
                    + " handleArrayBrackets=" + handleArrayBrackets
                    + ". cobolValueString=" + cobolValueString
                    + ". ");
        }
        return cobolValueString;
    }

    @Override
    public boolean isCobolPackage() throws DebugException {
        // The prefix test on the declared type name runs only once; later calls return the stored
        // answer.
        if (checkedIfCobolPackage) {
            return isCobolPackage;
        }
        checkedIfCobolPackage = true;
        isCobolPackage = getReferenceTypeName().startsWith("com.welbenex.");
        return isCobolPackage;
    }

}
