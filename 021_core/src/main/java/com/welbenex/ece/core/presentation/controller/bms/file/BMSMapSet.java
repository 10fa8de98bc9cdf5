/*
 * Holds one parsed map-set macro and its maps keyed by name, passing operand queries on to the
 * macro and finding maps by name or by position.
 */
package com.welbenex.ece.core.presentation.controller.bms.file;

import java.util.HashMap;
import java.util.Iterator;

public class BMSMapSet
{
    private BMSMacro mapSetMacro;
    private HashMap<String, BMSMap> maps;

    BMSMapSet(BMSMacro msMacro, HashMap<String, BMSMap> theMaps)
    {
        mapSetMacro = msMacro;
        maps        = theMaps;
    }

    public String getName()
    {
        return mapSetMacro.getMacroName();
    }

    public boolean containsOperand(String keyword)
    {
        return mapSetMacro.containsOperand(keyword);
    }

    public String getOperandValue(String operand)
    {
        return mapSetMacro.getOperandValue(operand);
    }

    public Iterator<String> getOperands()
    {
        return mapSetMacro.getOperands();
    }

    public int getNumberOfBMSMaps()
    {
        if (maps == null) return 0;
        return maps.size();
    }

    public BMSMap getBMSMap(String mapName)
    {
        if (maps == null) return null;
        // A null name falls back to the map at index 0; any other name is trimmed and upper-cased
        // to match the stored keys.
        if (mapName == null) return getBMSMap(0);
        return maps.get(mapName.trim().toUpperCase());
    }

    public BMSMap getBMSMap(int index)
    {
        if (index < 0 || index >= maps.size()) return null;
        // Position follows HashMap iteration order, not declaration order, and the values are
        // copied into a new array on each call.
        return (BMSMap) maps.values().toArray()[index];
    }

    public Iterator<BMSMap> getBMSMaps()
    {
        return maps.values().iterator();
    }
}
