/*
 * Parses one macro statement line into a name, a numeric macro id and a map of upper-cased operand
 * keywords to values, and carries an alias and occurrence count set by the two-argument factory.
 * createBMSMacro splits off a leading label, checks the identifier against five supported ids,
 * then walks the operand text keyword by keyword, handling parenthesised, quoted, plain and bare
 * operands. Lines it cannot use yield null rather than an exception. The field, map, map-set and
 * partition wrapper classes each hold one instance and pass their operand queries on to it.
 */
package com.welbenex.ece.core.presentation.controller.bms.file;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class BMSMacro
{
    /**
     * These private ids are the positions of each identifier in supportedMacroIds, so indexOf on
     * that list yields them directly.
     */
    private static final int             DFHMDF             = 0;
    private static final int             DFHMDI             = 1;
    private static final int             DFHMSD             = 2;
    private static final int             DFHPDI             = 3;
    private static final int             DFHPSD             = 4;

    /**
     * The public kinds share those same values, so getMacroId() can be compared with FIELD, MAP
     * and the rest.
     */
    public static final  int             FIELD              = 0;
    public static final  int             MAP                = 1;
    public static final  int             MAP_SET            = 2;
    public static final  int             PARTITION          = 3;
    public static final  int             PARTITION_SET      = 4;

    private static final List<String>    supportedMacroIds  = Arrays.asList("DFHMDF", "DFHMDI", "DFHMSD", "DFHPDI", "DFHPSD");

    private              String          macroName;
    private              String          macroAlias;
    private              int             macroId;
    private              int             macroOccurs;
    /**
     * Keys are upper-cased at parse time; a value is null for a bare keyword and a single space
     * for an empty assignment.
     */
    private              HashMap<String, String> macroKeywords;
    /**
     * Set only for an unlabelled map-set or partition-set statement with TYPE=FINAL.
     */
    private              boolean         isFinal;

    private BMSMacro(String mName, int mId, HashMap<String, String> mKeywords)
    {
        macroName     = mName;
        macroId       = mId;
        macroKeywords = mKeywords;
    }
    
    /**
     * Parses as the one-argument form does, then turns a null alias into the empty string and sets
     * the occurrence count to zero; a null macro is returned unchanged.
     */
    static BMSMacro createBMSMacro(String line, String alias)
    {
    	BMSMacro bmsMacro = createBMSMacro(line);
    	if (bmsMacro != null){
    		bmsMacro.setMacroAlias(alias != null?alias:"");
    		bmsMacro.setMacroOccurs(0);
    	}
    	return bmsMacro;
    }

    static BMSMacro createBMSMacro(String line)
    {
        if (line == null) return null;
        int    lastPosOfAssignOp = 0;
        int    posOfAssignOp     = 0;
        int    posOfKey          = 0;
        String macroKey          = null;
        String macroValue        = null;
        String macroName         = null;

        // a label starting in the first column names the macro
        int posOfBlank = line.indexOf(' ');
        // posOfBlank is 0 when the line starts with a blank, meaning no label, and -1 when it has
        // no blank at all; both leave macroName null.
        if (posOfBlank > 0)
        {
            macroName = line.substring(0, posOfBlank).trim();
            line = line.substring(posOfBlank).trim();
        }
        else
        {
            line = line.trim();
        }
        int idLength = line.length();
        if (idLength == 0) return null;
        lastPosOfAssignOp = line.indexOf(' ');
        // An identifier with no blank after it, such as a bare "DFHMSD" or "LABEL DFHMDF", has no
        // operands and is rejected.
        if (lastPosOfAssignOp < 0) return null;
        String macroId = line.substring(posOfKey, lastPosOfAssignOp);
        int    intID   = supportedMacroIds.indexOf(macroId);
        if (intID < 0) return null;

        HashMap<String,String> macroKeywords = new HashMap<String,String>();

        // Each pass starts one past the previous separator and ends when a branch finds no further
        // comma or newline, which sets lastPosOfAssignOp to -1. Example: for "NAME DFHMDF
        // POS=(1,2),LENGTH=5,INITIAL='IT''S'" the passes store POS=(1,2), LENGTH=5 and
        // INITIAL=IT'S, and the last search returns -1.
        while (lastPosOfAssignOp >= 0 && ++lastPosOfAssignOp < idLength)
        {
            posOfAssignOp = line.indexOf('=', lastPosOfAssignOp);
            int posOfComma = line.indexOf(',', lastPosOfAssignOp);
            int endOfKeyword;
            if (posOfAssignOp >= 0 && posOfComma >= 0 && posOfComma < posOfAssignOp)
            {
                // A bare keyword followed by a comma before the next equals sign ends at that comma.
                macroKey = line.substring(lastPosOfAssignOp, posOfComma).trim();
                macroValue = null;
                endOfKeyword = posOfComma;
            }
            else if (posOfAssignOp < 0)
            {
                // No equals sign remains, so the text up to the next newline or the end is one
                // bare keyword; a trailing comma is stripped and the value is null.
                endOfKeyword = line.indexOf('\n', lastPosOfAssignOp);
                if (endOfKeyword >= 0)
                {
                    macroKey = line.substring(lastPosOfAssignOp, endOfKeyword - 1).trim();
                }
                else
                {
                    macroKey = line.substring(lastPosOfAssignOp).trim();
                }
                int macroKeyLength = macroKey.length();
                if (macroKeyLength > 0 && macroKey.charAt(macroKeyLength - 1) == ',')
                {
                    macroKey = macroKey.substring(0, macroKeyLength - 1);
                }
                macroValue     = null;
            }
            else
            {
                macroKey = line.substring(lastPosOfAssignOp, posOfAssignOp).trim();
                String tmp = line.substring(posOfAssignOp + 1).trim();
                if (tmp.length() == 0)
                {
                    // Nothing follows the equals sign; the value becomes a single space, and
                    // because the line was trimmed the next pass starts past its end and the loop
                    // stops.
                    macroValue = " ";
                    endOfKeyword = posOfAssignOp;
                }
                else if (tmp.charAt(0) == '(')
                {
/*     
  * This else if clause looks for a pair of matching embraces.  Some values can 
  * be nested. This first assigns the value to startIndexOfValue as the position of the
  * first embrace and then assigns endIndexOfValue to the first closing embrace
  * It then finds whether there is an open parenthesis before the closing parenthesis.
  * If there is, the while loop updates the  endIndexOfValue to the next close embrace
  * The while loop continues as long as it finds an open parenthesis before a closing parenthesis. 
  * The while loop updates both the endIndexOfValue and openEmbace value until the open
  * parentheses appears after the closing embrace or is not found
 */               	
                    int startIndexOfValue =line.indexOf('(', posOfAssignOp + 1);
                    int endIndexOfValue=line.indexOf(')', startIndexOfValue+1);
                    int openEmbrace=line.indexOf('(', startIndexOfValue+1);
                    while ((openEmbrace!=-1)&&(openEmbrace<endIndexOfValue))
                    {
                    	openEmbrace=line.indexOf('(', openEmbrace+1);
                    	endIndexOfValue=line.indexOf(')', endIndexOfValue+1);
                    }
                    // The value keeps its enclosing parentheses, so POS=(1,2) stores "(1,2)", and
                    // the next keyword is searched for from the closing parenthesis.
                    macroValue=line.substring(startIndexOfValue, endIndexOfValue+1);
                    endOfKeyword = line.indexOf(',', endIndexOfValue);
                    if (endOfKeyword < 0)
                    {
                        endOfKeyword = line.indexOf('\n', endIndexOfValue);
                    }                   
                }
                else if (tmp.charAt(0) == '\'')
                {
                    // posOfAssignOp is reused to hold the opening quote; a doubled quote inside
                    // the value is an escaped quote and does not end it.
                    posOfAssignOp        = line.indexOf('\'', posOfAssignOp + 1);
                    endOfKeyword = line.indexOf('\'', posOfAssignOp + 1);
                    while (
                            (endOfKeyword + 1 < line.length())
                            &&
                            (line.charAt(endOfKeyword + 1)) == '\''
                          )
                    {
                        endOfKeyword = line.indexOf('\'',endOfKeyword + 2);
                    }
                    macroValue       = line.substring(posOfAssignOp + 1, endOfKeyword);
                    int posOfPair;
                    // Each doubled quote collapses to one, so 'IT''S' becomes IT'S.
                    while ((posOfPair = macroValue.indexOf("''")) >= 0)
                    {
                        macroValue = macroValue.substring(0, posOfPair) + macroValue.substring(posOfPair + 1);
                    }

                    int endOfValue = endOfKeyword;
                    endOfKeyword = line.indexOf(',', endOfValue);
                    if (endOfKeyword < 0)
                    {
                        endOfKeyword = line.indexOf('\n', endOfValue);
                    }
                }
                else
                {
                    // A plain value runs to the next comma, else to the next newline, else to the
                    // end of the line, and is trimmed.
                    endOfKeyword = line.indexOf(',', posOfAssignOp);
                    if (endOfKeyword < 0)
                    {
                        endOfKeyword = line.indexOf('\n', posOfAssignOp);
                    }

                    if (endOfKeyword < 0)
                    {
                        macroValue = line.substring(posOfAssignOp + 1).trim();
                    }
                    else
                    {
                        macroValue = line.substring(posOfAssignOp + 1, endOfKeyword).trim();
                    }

                }
            }
            // A repeated keyword overwrites the earlier value.
            macroKeywords.put(macroKey.toUpperCase(), macroValue);
            lastPosOfAssignOp = endOfKeyword;
        }
        boolean isFinal = false;
        // An unlabelled map statement is rejected, while unlabelled field and partition statements
        // are kept with a null name.
        if (macroName == null && intID == DFHMDI)
        {
            return null;
        }
        // An unlabelled set statement is accepted only as the TYPE=FINAL terminator, which is
        // flagged through isFinal.
        if (macroName == null && (intID == DFHMSD || intID == DFHPSD))
        {
            if ("FINAL".equalsIgnoreCase(macroKeywords.get("TYPE"))) isFinal = true;
            else return null;
        }

        // Labels are upper-cased so that set lookups, which upper-case the requested name, can
        // find them.
        BMSMacro bmsMacro = new BMSMacro(macroName != null?macroName.toUpperCase():macroName, intID, macroKeywords);
        bmsMacro.setFinal(isFinal);
        return bmsMacro;
    }
    
    public boolean isFinal()
    {
        return isFinal;
    }

    public void setFinal(boolean aFinal)
    {
        isFinal = aFinal;
    }

    public int getMacroId()
    {
        return macroId;
    }

    public String getMacroName()
    {
        return macroName;
    }

    public boolean containsOperand(String operand)
    {
        // Lookup is case-sensitive against the upper-cased keys, so callers must pass upper-case
        // operand names.
        return macroKeywords.containsKey(operand);
    }

    public String getOperandValue(String operand)
    {
        return macroKeywords.get(operand);
    }

    public Iterator<String> getOperands()
    {
        // Iterates a view of the operand map's key set.
        return macroKeywords.keySet().iterator();
    }

    @Override
    public String toString()
    {
        String endLine;
        try
        {
            // System.getProperty can throw a SecurityException; the fallback keeps toString
            // working with a plain newline.
            endLine = System.getProperty("line.separator");
        }
        catch (Exception e)
        {
            endLine = "\n";
        }
        String tmp = "" + "Macro name='" + getMacroName() + "', ";
        tmp = tmp + "id='" + supportedMacroIds.get(getMacroId()) + "'" + endLine ;
        tmp = tmp + "keywords=" + macroKeywords.toString() + endLine;
        return tmp;
    }

    protected void setMacroName(String macroName)
    {
        this.macroName = macroName;
    }

	public String getMacroAlias() {
		return macroAlias;
	}

	private void setMacroAlias(String macroAlias) {
		this.macroAlias = macroAlias;
	}

	/**
	 * Within this class the count is only ever set to zero, by the two-argument factory.
	 */
	public int getMacroOccurs() {
		return macroOccurs;
	}

	protected void setMacroOccurs(Integer macroOccurs) {
		this.macroOccurs = macroOccurs;
	}
}
