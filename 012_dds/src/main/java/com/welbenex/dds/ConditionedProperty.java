package com.welbenex.dds;

import java.util.Vector;

/**
 * Keeps a list of properties associated to a given set of Indicator conditions.
 * This class can be used to keep, let's say, color information for a 
 * field or field group. <br/>
 * The condition is an array of int tokens: <br/>
 * 0 to 99 = indicator numbers 00 to 99; the condition is true if the indicator is on <br/>
 * 100 = AND -- the conditions that follow are 'AND'ed <br/>
 * 101 = OR -- the conditions that follow start a new 'OR'ed group <br/>
 * 102 = RESIDENT -- the following 7 tokens hold a record name (one char
 * each) which is compared with the resident record name <br/>
 * 103 = NOT -- the conditioning operator that follows is negated. <br/>
 * Use the static functions to use as an utility class inside your code.
 */
public class ConditionedProperty {
    
    /**
     * Compile-time constant; the debug helper below is never called in the shown code, so this
     * flag gates nothing here.
     */
    public static final boolean debugMode = false;
    /**
     * Sentinel stored in place of null so a Vector slot can tell "added as null" from "no slot";
     * compared by identity in getProperty.
     */
    public static final Object NULL_PROPERTY = new Object(); // this signifies a null value
    protected int[] condition = null;
    /**
     * Created lazily on the first addProperty, so it stays null for a property built with the
     * condition-only constructor.
     */
    protected Vector<Object> v = null;   // list of properties read
    
    private static final void debug(String s) { // for debugging only
        System.out.println("ConditionedProperty: " + s);
    }

    /** Creates a conditioned property object without properties. */
    public ConditionedProperty(int[] condition) {
        // The array is kept by reference, so later changes to it by the caller change how this
        // property evaluates.
        this.condition = condition;
    }

    /**
     * Creates a conditioned property object with one property.
     * See the class description for the condition tokens.
     */
    public ConditionedProperty(int[] condition, Object property) {
        this.condition = condition;
        addProperty(property);
    }

    /**
     * Creates a conditioned property object with two properties.
     * See the class description for the condition tokens.
     */
    public ConditionedProperty(int[] condition, Object prop1, Object prop2) {
        this.condition = condition;
        addProperty(prop1);
        addProperty(prop2);
    }

    /**
     * Creates a conditioned property object with three properties.
     * See the class description for the condition tokens.
     */
    public ConditionedProperty(int[] condition, Object prop1, Object prop2, Object prop3) {
        this.condition = condition;
        addProperty(prop1);
        addProperty(prop2);
        addProperty(prop3);
    }

    /**
     * Creates a conditioned property object with four properties.
     * See the class description for the condition tokens.
     */
    public ConditionedProperty(int[] condition, Object prop1, Object prop2, Object prop3, Object prop4) {
        this.condition = condition;
        addProperty(prop1);
        addProperty(prop2);
        addProperty(prop3);
        addProperty(prop4);
    }

    /**
     * Creates a conditioned property object with five properties.
     * See the class description for the condition tokens.
     */
    public ConditionedProperty(int[] condition, Object prop1, Object prop2, Object prop3, Object prop4, Object prop5) {
        this.condition = condition;
        addProperty(prop1);
        addProperty(prop2);
        addProperty(prop3);
        addProperty(prop4);
        addProperty(prop5);
    }

    /** Adds an integer property */
    public boolean addProperty(int property) {
        return addProperty(Integer.valueOf(property));
    }

    /** Adds a property. <code>null</code> values are converted to <code>NULL_PROPERTY</code> */
    public boolean addProperty(Object property) {
        // Null is stored as NULL_PROPERTY and getProperty turns it back into null, so callers
        // never see the sentinel.
        if (property == null) property = NULL_PROPERTY;
        if (v == null) v = new Vector<>();
        v.addElement(property);
        return true;
    }

    /** Adds properties from an array of properties */
    public boolean addProperties(Object[] properties) {
        // A null array adds nothing and is the only case that returns false; an empty array
        // returns true.
        if (properties == null) return false;
        for(int lcv=0; lcv<properties.length; lcv++) addProperty(properties[lcv]);
        return true;
    }

    /** Returns all properties */
    public Vector<Object> getProperties() {
        return v;
    }

    /** Returns the first property only */
    public Object getFirstProperty() {
        return getProperty(0);
    }
    
    /** 
     * Returns a property at the particular index. Properties are numbered 0, 1, 2, 3, etc. 
     * If the property is NULL_PROPERTY, it returns null instead.
     */
    public Object getProperty(int index) {
        // A negative index is not guarded here and reaches elementAt, which throws
        // ArrayIndexOutOfBoundsException.
        if (v != null && v.size() > index) {
            Object prop = v.elementAt(index);
            if (prop == NULL_PROPERTY) return null;
            return prop;
        } else return null;
    }

    /** Checks if the condition matched the given state boolean[]. */
    public boolean meetsCondition(boolean[] state, String resident) {
        // No condition, or no indicator state, always counts as met.
        if (condition == null) return true;
        if (state == null) return true;
        return meetsCondition(condition, state, resident);
    }

    /** 
     * Returns the record name of a RESIDENT condition (the 7 tokens, one char each, after the
     * RESIDENT token at start).
     */
    private static String getConditionName(int[] condition, int start) {
        String name = "";
        for(int lcv=1; lcv<8; lcv++) {
            // Fewer than 7 tokens left throws ArrayIndexOutOfBoundsException.
            name = name + (char) condition[start + lcv];
        }
        return name.trim();
    }

    /**
     * Debugs the current indicator array. Does nothing for a null array.
     */
    private static void debugIndicators(boolean[] indicators) {
        if (indicators == null) return;
        for(int lcv=0; lcv<indicators.length; lcv++) {
            debug("indicators[" + lcv + "]=" + indicators[lcv]);
        }
    }

    /**
     * Utility method. Returns the decision (boolean) of a conditioning
     * interpreted by the current state of the indicator array,
     * using the interpreting engine of this class. The int[] condition 
     * represents a conditioning (see the class description for its tokens);
     * boolean[] indicators represents the current state of the indicator array.
     */
    public static boolean meetsCondition(int[] condition, boolean[] indicators, String resident) {
        return meetsCondition(condition, indicators, resident, 0);
    }

    /**
     * Utility method. Returns the decision (boolean) of a conditioning
     * interpreted by the current state of the indicator array,
     * starting at token <code>start</code>. The int[] condition 
     * represents a conditioning (see the class description for its tokens);
     * boolean[] indicators represents the current state of the indicator array.
     */
    public static boolean meetsCondition(int[] condition, boolean[] indicators, String resident, int start) {
        if (condition == null) return true;
        if (indicators == null) return true;
        // Only the resident name is trimmed here; the name built from the tokens is trimmed in
        // getConditionName, and both are compared ignoring case.
        if (resident != null) resident = resident.trim();
        int lcv=start;
        boolean result = true;
        // Evaluates a sum of products: tokens between OR markers are ANDed into result, and the
        // first OR group found true ends the scan early.
        while(lcv<condition.length) {
            int token = condition[lcv];
            if (token == 100) { // AND
                lcv++;
                continue;
            } else if (token == 101)  { // OR
                // Short-circuit: the OR group just closed was true, so the whole condition is
                // true.
                if (result) return true;
                // go on to next OR
                result = true;
                lcv++;
                continue;
            }
            // evaluate current condition
            boolean andFlag = true;
            // Consumes at most three indicator terms per pass, possibly each with a NOT; later
            // terms are picked up by the next pass of the outer loop and ANDed in the same way.
            for(int boolLcv=0; boolLcv<3; boolLcv++) {
                boolean not = false;
                if (token == 103) {// NOT
                    not = true;
                    // A trailing NOT with no operand ends the pass without changing andFlag.
                    if (++lcv >= condition.length) {
                        break;
                    }
                    token = condition[lcv];
                }
                if (token == 102) { // RESIDENT
                    boolean test = getConditionName(condition, lcv).equalsIgnoreCase(resident);
                    if (not) test = !test;
                    andFlag = andFlag && test;
                    // Skips the RESIDENT token and its record name, 8 tokens in all, matching what
                    // getConditionName read.
                    lcv = lcv + 8;
                    break;
                }
                if ((token < 0) || (token >= 100)) {
                    // Any other token (AND, OR, or out of range) ends this pass without advancing;
                    // the outer loop then handles it, so AND and OR are only consumed there.
                    break;
                }
                // Indicator n is read at index n, so the array must have at least token+1 entries
                // or this throws ArrayIndexOutOfBoundsException.
                boolean test2 = indicators[token - 0];
                if (not) test2 = !test2;
                andFlag = andFlag && test2;
                if (++lcv >= condition.length) {
                    break;
                }
                token = condition[lcv];
            }
            // Results of successive passes are ANDed, so a sequence longer than three terms still
            // needs every term true.
            result = result && andFlag;
        }
        // Reached when the last OR group ends the token list; its AND result is the answer, and an
        // empty list gives true.
        return result;
    }
}
