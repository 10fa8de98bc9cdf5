package com.welbenex.ecd.core;

/**
 * Marker of the classes that stand for the COBOL runtime inside the IDE.
 */
public interface ICobolRuntime {
}
