/*
 * Turns a list of HTML-like map lines into either a raw 3270 screen byte buffer or a Format
 * holding positioned fields plus input and output messages, and adds hex encode and decode
 * helpers. Both builders treat the first six lines as a header and scan each later line with the
 * regexes below for id, line, col, len, attribute, value, pre text and color. Character references
 * in value and pre text are decoded in the same order in every place. Text bytes come from the
 * charset that get3270CharsetEnvVariable looks up reflectively on each call.
 */
package com.welbenex.etp.transaction.tn3270.mfs;

import java.lang.reflect.InvocationTargetException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BMSUtil {
    /**
     * Nibble-to-digit table for printHexBinary; the index is always 0..15 because callers mask
     * with 0xF.
     */
    static private final char[] hexCode = "0123456789ABCDEF".toCharArray();
    
    /**
     * An id marks a line as a field: getScreenBuffer skips lines without one, and createBmsFormat
     * uses it as the field label.
     */
    private static final Pattern ID_PATTERN = Pattern.compile("id=\"([A-Za-z0-9]+)\"");
    /**
     * Captures the two characters after "attrb0x"; for example "attrb0x48" yields "48", which
     * callers parse as base 16.
     */
    private static final Pattern ATTRB_PATTERN = Pattern.compile("attrb0x([A-Za-z0-9]{2})");
    private static final Pattern LINE_PATTERN = Pattern.compile("line([0-9]+)");
    private static final Pattern COL_PATTERN = Pattern.compile("col([0-9]+)");
    private static final Pattern LEN_PATTERN = Pattern.compile("len([0-9]+)");
    private static final Pattern DEFAULTFG_PATTERN = Pattern.compile("defaultfg ([a-z]+)");
    private static final Pattern VALUE_PATTERN = Pattern.compile("value=\"(.*?)\"");
    /**
     * The opening tag is matched lazily but the content greedily, so the capture runs to the last
     * "</pre>" on the line.
     */
    private static final Pattern PRE_TEXT_PATTERN = Pattern.compile("<pre .*?>(.*)</pre>");
    /**
     * The word boundaries stop a shorter name matching inside a longer one: in "deepbluefg" no
     * boundary precedes "blue", so only "deepbluefg" matches. Only the first color class found on
     * a line is used.
     */
    private static final Pattern FG_COLOR_PATTERN = Pattern.compile("\\b(bluefg|redfg|pinkfg|greenfg|turquoisefg|yellowfg|neutral1fg|neutral2fg|blackfg|deepbluefg|orangefg|purplefg|palegreenfg|paleturquoisefg|greyfg)\\b");
    /**
     * Maps HTML foreground color class names to their
     * TN3270 field foreground byte values.
     */
    private static final Map<String, Byte> FG_COLOR_MAP = new HashMap<>();
    static {
        // The keys are exactly the fifteen alternatives of FG_COLOR_PATTERN, so a pattern match
        // always finds an entry; neutral1fg and neutral2fg share one value.
        FG_COLOR_MAP.put("bluefg",          (byte) -15);
        FG_COLOR_MAP.put("redfg",           (byte) -14);
        FG_COLOR_MAP.put("pinkfg",          (byte) -13);
        FG_COLOR_MAP.put("greenfg",         (byte) -12);
        FG_COLOR_MAP.put("turquoisefg",     (byte) -11);
        FG_COLOR_MAP.put("yellowfg",        (byte) -10);
        FG_COLOR_MAP.put("neutral1fg",      (byte) -9);
        FG_COLOR_MAP.put("neutral2fg",      (byte) -9);
        FG_COLOR_MAP.put("blackfg",         (byte) -8);
        FG_COLOR_MAP.put("deepbluefg",      (byte) -7);
        FG_COLOR_MAP.put("orangefg",        (byte) -6);
        FG_COLOR_MAP.put("purplefg",        (byte) -5);
        FG_COLOR_MAP.put("palegreenfg",     (byte) -4);
        FG_COLOR_MAP.put("paleturquoisefg", (byte) -3);
        FG_COLOR_MAP.put("greyfg",          (byte) -2);
    }
    
    /**
     * When {@code false} (set via system property {@code heirloom.tn3270.colors}),
     * field color attributes are not emitted.
     */
    private static final boolean EMIT_COLORS =
            !"false".equalsIgnoreCase(System.getProperty("heirloom.tn3270.colors", "true"));
    
    /**
     * Used only for FINEST-level traces of parsed values.
     */
    private static final Logger LOG = Logger.getLogger(BMSUtil.class.getName());

	public static void main(String[] args) {
	}
	
	// Builds a raw 3270 screen buffer from the HTML-like map lines
	public static byte[] getScreenBuffer(List<String> htmlLines) {
	    // In this method the form name is read from header index 4; an id equal to it, ignoring
	    // case, gets the start field marker, and any other id gets a zero byte.
	    String formName = htmlLines.get(4);
	    // Fixed 4096-byte buffer; bytes never written stay zero, and a write past the end throws
	    // ArrayIndexOutOfBoundsException.
	    byte[] screenBuffer = new byte[4096];
	    Matcher m = null; 
	    
	    byte tmpByte = (byte)0x00;
	    // Writing starts at offset 4, so the first four bytes always stay zero.
	    int i = 4;
	    int j = 0;

	    for (int ii=6; ii < htmlLines.size(); ii++) {
	        String curLine = htmlLines.get(ii);
	        
	        String curCol = "";
	        m = ID_PATTERN.matcher(curLine);
	        if (m.find()) {
	            if (formName.equalsIgnoreCase(m.group(1))) {
	                // Start Field Marker
	                screenBuffer[i] = (byte)0xC0; i++;
	            } else {
	                screenBuffer[i] = (byte)0x00; i++;
	            }
	        } else {
	            // Lines without an id add nothing to the buffer.
	            continue;
	        }
	        String curAttrb = "";

	        m = ATTRB_PATTERN.matcher(curLine);
	        if (m.find()) {
	            curAttrb = m.group(1);
	        } else {
	            curAttrb = "80"; // TODO: set to default
	        }
	        // The attribute is parsed and then has its high bit set: "attrb0x48" gives 0x48 | 0x80
	        // = 0xC8, and a missing attribute gives 0x80.
	        tmpByte = (byte)Integer.parseInt(curAttrb, 16); 
	        tmpByte = (byte)(tmpByte | 0x80);
	        
	        String curLen = "";
	        m = LEN_PATTERN.matcher(curLine);
	        if (m.find()) {
	            curLen = m.group(1);
	        } else {
	            // The marker byte is already written at this point, so a line with an id but no
	            // len leaves just that one byte and no attribute.
	            continue;
	        }
	        LOG.log(Level.FINEST, "curLen={0}", curLen);
            int curLenInt = Integer.valueOf(curLen);
            
            // Each field is laid out as marker, attribute, then len data bytes; for len5 and value
            // "AB" that is 1 + 1 + 5 = 7 bytes, with the three after "AB" left zero.
            screenBuffer[i] = tmpByte; i++;

            String preTextStr = null;
            m = PRE_TEXT_PATTERN.matcher(curLine);
            if (m.find()) {
                preTextStr = m.group(1);
                // Lets replace the HTML character references...
                // "&quot;" "&lt;" "&gt;" "&apos;" "&amp;"
                if (preTextStr != null) {
                    // The decoding is skipped when no '&' is present, since none of the references
                    // can then occur.
                    if (preTextStr.contains("&")) {
                        // &amp; is decoded last so that text such as "&amp;lt;" becomes "&lt;" and
                        // is not decoded twice.
                        preTextStr = preTextStr.replaceAll("&quot;", "\"");
                        preTextStr = preTextStr.replaceAll("&lt;", "<");
                        preTextStr = preTextStr.replaceAll("&gt;", ">");
                        preTextStr = preTextStr.replaceAll("&apos;", "\'");
                        preTextStr = preTextStr.replaceAll("&amp;", "&");
                    }
                }
            }
            String curValue = null;
            m = VALUE_PATTERN.matcher(curLine);
            if (m.find()) {
                curValue = m.group(1);
                LOG.log(Level.FINEST, "curValue={0}", curValue);
            } else {
                curValue = null;
            }
            // Lets replace the HTML character references...
            // "&quot;" "&lt;" "&gt;" "&apos;" "&amp;"
            if (curValue != null) {
                if (curValue.contains("&")) {
                    curValue = curValue.replaceAll("&quot;", "\"");
                    curValue = curValue.replaceAll("&lt;", "<");
                    curValue = curValue.replaceAll("&gt;", ">");
                    curValue = curValue.replaceAll("&apos;", "\'");
                    curValue = curValue.replaceAll("&amp;", "&");
                }
            }
            
            // A value attribute wins over pre text; when neither exists the field's len bytes stay
            // zero.
            if (curValue != null) {
                int curValueLen = curValue.length();
                byte[] valueBytes = curValue.getBytes(get3270CharsetEnvVariable());
                // The copy length is the character count of the value, while the write position
                // always moves by the declared len, so the next field's offset depends only on
                // len.
                System.arraycopy(valueBytes, 0, screenBuffer,  i, curValueLen);
                i = i + curLenInt;
                LOG.log(Level.FINEST, "dataLen={0}", curValueLen);
            } else if (preTextStr != null){
                int preTextLen = preTextStr.length();
                byte[] valueBytes = preTextStr.getBytes(get3270CharsetEnvVariable());
                System.arraycopy(valueBytes, 0, screenBuffer, i, preTextLen);
                i = i + curLenInt;
            } else {
                i = i + curLenInt;
                continue;
            }
	    }
	    
		return screenBuffer;
	}
	
	public static Format createBmsFormat(List<String> htmlLines, FormatStore formatStore) {
	    Format bmsFormat = null;
	    Matcher m = null;
	    
	    int mapLength = 0;
	    
	    int mapNumRows = 1;
	    int mapNumColumns = 0;
	    String formName = "";
	    
	    String curLine;
	    //TODO: Add check and do not assume six lines of html before the field lines
        mapLength = Integer.valueOf(htmlLines.get(1));
        mapNumColumns = Integer.valueOf(htmlLines.get(2));
        formName = htmlLines.get(3);
        curLine = htmlLines.get(4);
        curLine = htmlLines.get(5);
        
        // Counter for generated labels ZZ1, ZZ2 and so on; it advances for each id-less line even
        // when that field is dropped later.
        int k = 1;
        
        String curLabel = "";
        
        bmsFormat = new Format(formName);
        DField curField = null;
        DField matchField = null;
        
        int fieldCount = 1;
        
        // The input message is named formName plus "I" and the output message formName plus "O";
        // both receive the same MField objects.
        MSG mapInMsg = new MSG(formName + "I", MSG.Type.input);
        mapInMsg.setGraphic(false);
        MSG mapOutMsg = new MSG(formName + "O", MSG.Type.output);
        mapOutMsg.setGraphic(false);
        MField curMfield;

        for (int i=6; i < htmlLines.size(); i++) {
            curLine = htmlLines.get(i);
            
            String curLineNumber = "";
            m = LINE_PATTERN.matcher(curLine);
            if (m.find()) {
                curLineNumber = m.group(1);
            } 

            // Only lines carrying "lineN" become fields; the row comes from N.
            if ("".equals(curLineNumber)) {
                continue;
            }
            
            int curRow = Integer.valueOf(curLineNumber);
            
            String curCol = "";
            String tmpLabelName = "";
            
            m = ID_PATTERN.matcher(curLine);
            if (m.find()) {
                tmpLabelName = m.group(1);
            } else {
                // Lines without an id get a generated ZZ label, which later keeps them out of the
                // messages.
                tmpLabelName = "ZZ" + k++;
            }
            curField = DField.createByLabel(tmpLabelName);
            curField.setRow(curRow);
            
            m = COL_PATTERN.matcher(curLine);
            if (m.find()) {
                curCol = m.group(1);
            } else {
                curCol = "1";
            }
            
            int curColInt = Integer.valueOf(curCol);

            // A column above 80 wraps once onto the next row: col85 on row 3 becomes column 5 on
            // row 4. The limit is 80 whatever mapNumColumns says.
            if (curColInt > 80) {
                curColInt = curColInt - 80;
                curRow ++;
                curField.setRow(curRow);
            }
            
            // The column is the data's; the field (its attribute byte) starts one column before it.
            curField.setColumn(curColInt - 1);
            
            String curLen = "";
            m = LEN_PATTERN.matcher(curLine);
            if (m.find()) {
                curLen = m.group(1);
            } else {
                curLen = "0";
            }
            int curLenInt = Integer.valueOf(curLen);
            
            LOG.log(Level.FINEST, "name={0}", curField.getName());
            LOG.log(Level.FINEST, "numColumns={0}", mapNumColumns);
            // Room left on the row, counted from the data column; with 80 columns, col75 and len10
            // there are 6 columns left and an overflow of 4.
            int numAvailCols = mapNumColumns - curColInt + 1;
            LOG.log(Level.FINEST, "numAvailCols={0}", numAvailCols);
            LOG.log(Level.FINEST, "curLenInt={0}", curLenInt);
            int colOverflow = curLenInt - numAvailCols;
            LOG.log(Level.FINEST, "colOverflow={0}", colOverflow);
            
            String tmpStr = "";
            // On overflow, a following line without an id is taken as the rest of this field: its
            // value, or else its pre text, is appended, and i++ consumes that line so the loop
            // does not read it again. It is consumed even when it holds neither.
            if (colOverflow > 0) {
                if (i + 1 < htmlLines.size()) {
                    String tmpLine = htmlLines.get(i + 1);
                    m = ID_PATTERN.matcher(tmpLine);
                    if (m.find()) {
                        // next line has a field, leave it alone
                        ;
                    } else {
                        // next line does not have a field
                        String overflowData = null;
                        
                        m = PRE_TEXT_PATTERN.matcher(tmpLine);
                        if (m.find()) {
                            overflowData = m.group(1);
                        }

                        String curValue = null;
                        m = VALUE_PATTERN.matcher(tmpLine);
                        if (m.find()) {
                            curValue = m.group(1);
                        }

                        if (curValue != null) {
                            tmpStr = curValue;
                        } else if (overflowData != null) {
                            tmpStr = overflowData;
                        }
                        
                        i++;
                    }
                } else {
                    // must be last line in map
                }
            }
            // The length stays the declared len and is not cut back by the overflow.
            curField.setLength(curLenInt);
            
            // Only labelled fields get an MField, with length len + 2 (len10 gives 12), and each
            // is added with ATTR=YES to both messages.
            if (!tmpLabelName.startsWith("ZZ")) {
                curMfield = MField.createByLabel(tmpLabelName);
                curMfield.setLength(Integer.valueOf(curLen) + 2);
                mapInMsg.addField(curMfield);
                // Set ATTR=YES in DSECT
                curMfield.setAttrYes(true);
                mapOutMsg.addField(curMfield);
            }
            
            
            String preTextStr = null;
            m = PRE_TEXT_PATTERN.matcher(curLine);
            if (m.find()) {
                preTextStr = m.group(1);
                // Lets replace the HTML character references...
                // "&quot;" "&lt;" "&gt;" "&apos;" "&amp;"
                if (preTextStr != null) {
                    if (preTextStr.contains("&")) {
                        preTextStr = preTextStr.replaceAll("&quot;", "\"");
                        preTextStr = preTextStr.replaceAll("&lt;", "<");
                        preTextStr = preTextStr.replaceAll("&gt;", ">");
                        preTextStr = preTextStr.replaceAll("&apos;", "\'");
                        preTextStr = preTextStr.replaceAll("&amp;", "&");
                    }
                }
            }           
            // A generated-label field with no overflow text and empty or missing pre text is
            // dropped; a labelled field is kept even when empty.
            if (tmpLabelName.startsWith("ZZ") && tmpStr.isEmpty() && (preTextStr == null || preTextStr.isEmpty())) {
                // Do not add empty fields
                continue;
            }
            
            String curValue = null;
            m = VALUE_PATTERN.matcher(curLine);
            if (m.find()) {
                curValue = m.group(1);
                // Lets replace the HTML character references...
                // "&quot;" "&lt;" "&gt;" "&apos;" "&amp;"
                if (curValue != null) {
                    if (curValue.contains("&")) {
                        curValue = curValue.replaceAll("&quot;", "\"");
                        curValue = curValue.replaceAll("&lt;", "<");
                        curValue = curValue.replaceAll("&gt;", ">");
                        curValue = curValue.replaceAll("&apos;", "\'");
                        curValue = curValue.replaceAll("&amp;", "&");
                    }
                }
            } 
            
            // The value wins over pre text and the overflow text is appended to whichever is used;
            // if neither exists the field gets an empty string and any overflow text is lost.
            if (curValue != null) {
                curField.setStringValue(curValue + tmpStr);
            } else if (preTextStr != null) {
                curField.setStringValue(preTextStr + tmpStr);
            } else {
                curField.setStringValue("");
            }
            
            String curAttrb = "";
            m = ATTRB_PATTERN.matcher(curLine);
            if (m.find()) {
                // Here the explicit attribute byte is stored as parsed, without the high bit that
                // getScreenBuffer adds.
                curField.addAttribute((byte)Integer.parseInt(m.group(1), 16));
            } else {
                String defaultFg = null;
                m = DEFAULTFG_PATTERN.matcher(curLine);
                if (m.find()) {
                    defaultFg = m.group(1); // norm, brt, etc
                }
                // With defaultfg norm or brt, the byte chosen depends on whether the line has a
                // value attribute; any other word, or no defaultfg at all, adds no attribute.
                if (defaultFg != null) {
                    if ("norm".equalsIgnoreCase(defaultFg)) {
                        if (curValue != null) {
                            curField.addAttribute((byte) 1);
                        } else {
                            curField.addAttribute((byte) 32);
                        }
                    } else if ("brt".equalsIgnoreCase(defaultFg)) {
                        if (curValue != null) {
                            curField.addAttribute((byte) 9);
                        } else {
                            curField.addAttribute((byte) 40);
                        }
                    }
                } // TODO: if null, use some reasonable default
            }
            
            // The color is applied only when EMIT_COLORS is on.
            if (EMIT_COLORS) {
                m = FG_COLOR_PATTERN.matcher(curLine);
                if (m.find()) {
                    Byte color = FG_COLOR_MAP.get(m.group(1));
                    if (color != null) {
                        curField.setForeground(color);
                    }
                }
            }
            
            bmsFormat.addField(curField);
            fieldCount++;
        }
        // The messages are added after all fields, and the finished format is registered in the
        // store under the form name.
        bmsFormat.addMessage(mapInMsg);
        bmsFormat.addMessage(mapOutMsg);
        formatStore.addFormatToCurrentStore(formName, bmsFormat);
        
		return bmsFormat;
	}
	
  /**
   * Working on a duplicate leaves the caller's position, limit and mark unchanged; after the
   * rewind the bytes from 0 to the limit are encoded whatever the current position, so position 3
   * with limit 8 still yields 8 bytes.
   */
  public static String printHexBinary(ByteBuffer bb) {
    final ByteBuffer dup = bb.duplicate();
    dup.rewind();
    final byte[] bytes = new byte[dup.limit()];
    dup.get(bytes);
    return printHexBinary(bytes);
  }
	
  /**
   * Gives two uppercase hex digits per byte, and an empty array gives "".
   */
  public static String printHexBinary(byte[] data) {
    StringBuilder r = new StringBuilder(data.length * 2);
    for (byte b : data) {
        // The mask removes the sign extension from the shift, so byte -1 gives "FF".
        r.append(hexCode[(b >> 4) & 0xF]);
        r.append(hexCode[(b & 0xF)]);
    }
    return r.toString();
  }

  /**
   * Accepts upper- and lower-case digits; "0a" and "0A" both decode to byte 10.
   */
  public static byte[] parseHexBinary(String s) {
    final int len = s.length();

    // "111" is not a valid hex encoding.
    if (len % 2 != 0) {
        throw new IllegalArgumentException("hexBinary needs to be even-length: "+s);
    }

    byte[] out = new byte[len / 2];

    for (int i = 0; i < len; i += 2) {
        int h = hexToBin(s.charAt(i));
        int l = hexToBin(s.charAt(i + 1));
        if (h == -1 || l == -1) {
            throw new IllegalArgumentException("contains illegal character for hexBinary: "+s);
        }
        // The high nibble is weighted by 16 and the result is narrowed to a byte, so "FF" gives
        // 255, which becomes -1.
        out[i/2] = (byte)(h*16+l);
    }

    return out;
  }

  /**
   * Returns -1 for any non-hex character, which parseHexBinary turns into an
   * IllegalArgumentException.
   */
  private static int hexToBin(char ch) {
      if ('0' <= ch && ch <= '9') return ch - '0';
      if ('A' <= ch && ch <= 'F') return ch - 'A' + 10;
      if ('a' <= ch && ch <= 'f') return ch - 'a' + 10;
      return -1;
  }

  /**
   * Get 3270 charset custom environment variable
   * @return the charset named by the 3270Charset global parameter, or ISO-8859-1
   */
  public static Charset get3270CharsetEnvVariable() {
    Charset targetCharset = null;
    String charSet = null;

    Class<?> cl;
    // dynamically load com.welbenex.ecs.exec.RuntimeEnvironment

    try {
        // The class is looked up by name on every call, so when it is not on the classpath the
        // result is ISO-8859-1.
        cl = Class.forName("com.welbenex.ecs.exec.RuntimeEnvironment");
    } catch (ClassNotFoundException e) {
        return StandardCharsets.ISO_8859_1;
    }

    try {
        // getGlobalParameter is invoked as a static method (null target); any of the listed
        // reflective failures falls back to ISO-8859-1.
        charSet = (String) cl.getMethod("getGlobalParameter", String.class).invoke(null, "3270Charset");
    } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException
            | SecurityException e) {
        return StandardCharsets.ISO_8859_1;
    }

    // Use the 3270Charset parameter if it is defined and valid
    if (charSet != null) {
        // An unknown or malformed charset name also falls back to ISO-8859-1 rather than throwing.
        try {
            targetCharset = Charset.forName(charSet);
        } catch (Exception e) {
            targetCharset = StandardCharsets.ISO_8859_1;
        }

        return targetCharset;
    }

    // Current default
    return StandardCharsets.ISO_8859_1;
  }
}
