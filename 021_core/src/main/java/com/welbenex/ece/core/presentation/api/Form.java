/*
 * Contract for a form that takes string symbol values and yields a display object.
 */
package com.welbenex.ece.core.presentation.api;

import java.util.Map;

public interface Form
{
    void setSymbolValues(Map<String, String> symbolValues);
    Object getDisplayObject(boolean resuming);
}
