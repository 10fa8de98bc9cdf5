package com.welbenex.jcl;

/**
 * Marks DD cards that were not coded in the JCL (e.g. created from a standard label).
 */
public enum SpecialDDCardState {STANDARD_LABEL, NONE}
