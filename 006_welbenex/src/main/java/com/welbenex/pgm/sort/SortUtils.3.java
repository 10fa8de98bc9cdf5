package com.welbenex.pgm.sort;

import com.welbenex.pgm.sort.enums.ExpressionFormat;
import java.nio.charset.Charset;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.bind.DatatypeConverter;

public class SortUtils {

    private final static Logger logger = Logger.getLogger(SortUtils.class.getName());
    private final static Pattern BLANKS;
    private final static Pattern NONBLANK;
    private final static Pattern NUM;

    /**
     * Applies the specified INREC/OUTREC field specifications to the oldRecord. Result will be a newRecord.
     * This function will parse and save any input fields specified in INREC PARSE fields.
     * @param oldRecord The old record
     * @param inRecOutRecFields The INREC/OUTREC fields to be applied
     * @param InrecparseFields The INREC PARSE fields if any.
     * @param newLength The new length of the record if expanded/narrowed
     * @param charset The character set of the old record
     * @return The new record with all operations applied.
     */
    public static byte[] manipulateRecord(byte[] oldRecord, List<String> inRecOutRecFields, List<String> InrecparseFields, int[] newLength, Charset charset) {

        // With no INREC/OUTREC items, the same array is returned and newLength is left untouched.
        if (inRecOutRecFields == null) {
            return oldRecord;
        }

        //These are for IFTHEN WHEN optional hit=next parameter
        boolean hitNext = true;

        //Init length to 0. The various functions below will add to this to determine final record size
        newLength[0] = 0;

        // The output is built as a growable byte list because items may insert at explicit columns
        // as well as append.
        List<Byte> newRecord = new ArrayList<>();

        // if the fields array has a value at a position, that means that the position
        // has been parsed or processed. If the field array has a null value at a position,
        // that input field wasn't encountered during the PARSE routine.
        // e.g. fields[0] = "HELLO3" tells us that field 1 was parsed to contain "HELLO3"
        List<byte[]> parsedFields = new ArrayList<>();

        if (InrecparseFields != null) {
            if (InrecparseFields.size() != 0) {
                for (int i = 0; i < inRecOutRecFields.size(); i++) {

                    // Parsing runs only if some OUTREC item uses a parsed field, either bare
                    // ("%3") or with a column prefix, where '%' sits at index 3 (e.g. "10:%3").
                    if (inRecOutRecFields.get(i).trim().charAt(0) == '%'||(inRecOutRecFields.get(i).trim().length() > 3 && inRecOutRecFields.get(i).trim().charAt(3) == '%')) {
                        //Figure out all the parse positions of the fields so we can interpret the string correctly later

                        //The index of where to begin reading the old record
                        int startRead = 0;


                        // Searches run on the decoded string, so positions are in characters.
                        // Field bytes are re-encoded with the same charset.
                        String oldRecStr = new String(oldRecord, charset);

                        //Iterate through the parsed fields in order and figure their positions.
                        //Once a field can't be located, all following fields default to spaces.
                        boolean defToSpaces = false;
                        for (int j = 0; j < InrecparseFields.size(); j++) {
                            String[] fldVals = InrecparseFields.get(j).split("=", 2);

                            int pIdx = -1;
                            try{
                                // The part before '=' is "%n", so n is the slot in parsedFields.
                                // If it is not numeric, pIdx stays -1: positions are still
                                // consumed but nothing is stored.
                                pIdx = Integer.parseInt(fldVals[0].substring(1));
                            }catch (NumberFormatException err){
                                pIdx = -1;
                            }

                            // This drops the enclosing parentheses of the definition, e.g.
                            // "(ENDBEFR=C',',FIXLEN=5)" becomes "ENDBEFR=C',',FIXLEN=5".
                            String pAttrs = fldVals[1].substring(1, fldVals[1].length() - 1);
                            boolean inquote = false;
                            int attrBeg = 0;
                            List<String> attrList = new ArrayList<>();

                            // This splits on commas only outside quotes, so C',' stays one
                            // attribute instead of breaking the list.
                            for (int k = 0; k < pAttrs.length(); k++) {
                                if (pAttrs.charAt(k) == '\'') {
                                    inquote = !inquote;
                                }

                                if (!inquote && (pAttrs.charAt(k) == ',')) {
                                    attrList.add(pAttrs.substring(attrBeg, k));
                                    attrBeg = k + 1;
                                }
                            }
                            attrList.add(pAttrs.substring(attrBeg));


                            int endRead = -1;
                            int pFieldLen = -1;
                            byte[] pfield = null;

                            //Search for the phrase or next blanks, non-blanks, or numeric value after start pos
                            int startMatch = -1;
                            int startMatchPos = -1;

                            //Search for the phrase or next blanks, non-blanks, or numeric value after last end pos
                            int endMatch = -1;
                            int endMatchPos = -1;
                            int endIncrPos = -1;
                            int rePosIncr = 0;

                            // An earlier field lost its start or end, so this field and all later
                            // ones become FIXLEN blanks. The read position is no longer advanced.
                            if (defToSpaces) {
                                for (String attr : attrList) {
                                    if (attr.startsWith("FIXLEN=")) {
                                        pFieldLen = Integer.parseInt(attr.substring(7));
                                        pfield = new byte[pFieldLen];
                                        Arrays.fill(pfield, (byte)' ');
                                    }
                                }

                                // The list grows with nulls up to pIdx, because fields may be
                                // numbered sparsely or out of order.
                                if (pIdx != -1) {
                                    while (pIdx >= parsedFields.size()) {
                                        parsedFields.add(null);
                                    }
                                    parsedFields.set(pIdx, pfield);
                                }

                            } else {

                                //Parse all of the attributes for a field and save the result as a byte array at the correct index in the fields array
                                for (String attr : attrList) {
                                    if (attr.startsWith("FIXLEN=")) {
                                        pFieldLen = Integer.parseInt(attr.substring(7));
                                        pfield = new byte[pFieldLen];
                                        Arrays.fill(pfield, (byte)' ');
                                    } else if (attr.startsWith("ADDPOS=")) {
                                        startRead += Integer.parseInt(attr.substring(7));
                                    } else if (attr.startsWith("SUBPOS=")) {
                                        startRead -= Integer.parseInt(attr.substring(7));
                                    } else if (attr.startsWith("ABSPOS=")) {
                                        startRead = Integer.parseInt(attr.substring(7)) - 1; //-1 for 0-index array
                                    } else if (attr.startsWith("STARTAT=") || attr.startsWith("STARTAFT=")) {
                                        // startMatch is tri-state. -1 means no STARTAT/STARTAFT
                                        // was given, 0 means one was given but not yet found, and
                                        // 1 means found. A later attribute that misses cannot undo
                                        // an earlier hit.
                                        if (startMatch != 1) {
                                            startMatch = 0;
                                        }

                                        if (attr.contains("=BLANKS")) {
                                            // Matching runs on the remainder after startRead, so
                                            // matcher offsets are relative and are added to
                                            // startRead.
                                            Matcher matcher = BLANKS.matcher(oldRecStr.substring(startRead));
                                            if (matcher.find()) {
                                                //We found the match for the STARTAT or STARTAFT
                                                startMatch = 1;
                                                if (attr.contains("STARTAT=")) {
                                                    // STARTAT keeps the matched text in the field.
                                                    // STARTAFT starts just past it.
                                                    startRead += matcher.start();
                                                } else {
                                                    startRead += matcher.end();
                                                }

                                                // When several start targets are listed, the
                                                // earliest position found wins. Later hits further
                                                // right are discarded.
                                                if(startMatchPos != -1 && startMatchPos < startRead){
                                                        //If the start match already found something, take the earlier one.
                                                    startRead = startMatchPos;
                                                    continue;
                                                }
                                                startMatchPos = startRead;
                                            }

                                        } else if (attr.contains("=NONBLANK")) {
                                            Matcher matcher = NONBLANK.matcher(oldRecStr.substring(startRead));
                                            if (matcher.find()) {
                                                //We found the match for the STARTAT or STARTAFT
                                                startMatch = 1;
                                                if (attr.contains("STARTAT=")) {
                                                    startRead += matcher.start();
                                                } else {
                                                    startRead += matcher.end();
                                                }
                                                if(startMatchPos != -1 && startMatchPos < startRead){
                                                    //If the start match already found something, take the earlier one.
                                                    startRead = startMatchPos;
                                                    continue;
                                                }
                                                startMatchPos = startRead;
                                            }
                                        } else if (attr.contains("=C'")) {
                                            String srch = attr.substring(attr.indexOf('\'') + 1, attr.lastIndexOf('\''));
                                            // Literal search, also relative to startRead. For
                                            // "ABC,DEF" with startRead 0 and STARTAFT=C',',
                                            // startRead becomes 0+1+1=2.
                                            int idx = oldRecStr.substring(startRead).indexOf(srch);
                                            if (idx != -1) {
                                                //We found the match for the STARTAT or STARTAFT
                                                startMatch = 1;
                                                if (attr.contains("STARTAT=")) {
                                                    startRead += idx;
                                                } else {
                                                    startRead += (idx + srch.length());
                                                }
                                                if(startMatchPos != -1 && startMatchPos < startRead){
                                                    //If the start match already found something, take the earlier one.
                                                    startRead = startMatchPos;
                                                    continue;
                                                }
                                                startMatchPos = startRead;
                                            }
                                        } else if (attr.contains("=NUM")) {
                                            Matcher matcher = NUM.matcher(oldRecStr.substring(startRead));
                                            if (matcher.find()) {
                                                //We found the match for the STARTAT or STARTAFT
                                                startMatch = 1;
                                                if (attr.contains("STARTAT=")) {
                                                    startRead += matcher.start();
                                                } else {
                                                    startRead += matcher.end();
                                                }
                                                if(startMatchPos != -1 && startMatchPos < startRead){
                                                    //If the start match already found something, take the earlier one.
                                                    startRead = startMatchPos;
                                                    continue;
                                                }
                                                startMatchPos = startRead;
                                            }
                                        }

                                    } else if (attr.startsWith("ENDBEFR=") || attr.startsWith("ENDAT=")) {
                                        // endMatch follows the same -1/0/1 scheme as startMatch.
                                        if (endMatch != 1) {
                                            endMatch = 0;
                                        }

                                        if (attr.contains("=C'")) {
                                            String srch = attr.substring(attr.indexOf('\'') + 1, attr.lastIndexOf('\''));
                                            int idx = oldRecStr.substring(startRead).indexOf(srch);
                                            if (idx != -1) {
                                                //We found the match for the ENDBEFR or ENDAT
                                                endMatch = 1;
                                                if (attr.contains("ENDBEFR=")) {
                                                    // ENDBEFR stops before the delimiter. ENDAT includes
                                                    // exactly one character of it, even for a
                                                    // multi-character string.
                                                    endRead = startRead + idx;
                                                } else {
                                                    endRead = startRead + idx + 1;
                                                }
                                                // rePosIncr is the offset from startRead to just
                                                // past the delimiter, so the next field begins after
                                                // it. For "AB,CD", ENDBEFR=C',' gives endRead 2 and
                                                // rePosIncr 3.
                                                rePosIncr = idx + srch.length();
                                                // With several end targets, the nearest end wins,
                                                // and its matching advance is restored with it.
                                                if(endMatchPos != -1 && endMatchPos < endRead){
                                                    //If we already found something that was better use that.
                                                    endRead = endMatchPos;
                                                    rePosIncr = endIncrPos;
                                                    continue;
                                                }
                                                endMatchPos = endRead;
                                                endIncrPos = rePosIncr;
                                            }
                                        } else if (attr.contains("=BLANKS")) {
                                            Matcher matcher = BLANKS.matcher(oldRecStr.substring(startRead));
                                            if (matcher.find()) {
                                                //We found the match for the ENDBEFR or ENDAT
                                                endMatch = 1;
                                                if (attr.contains("ENDBEFR=")) {
                                                    endRead = startRead + matcher.start();
                                                } else {
                                                    endRead = startRead + matcher.start() + 1;
                                                }
                                                // For blanks the next field starts after the whole
                                                // run of blanks, not after one blank.
                                                rePosIncr = matcher.end();
                                                if(endMatchPos != -1 && endMatchPos < endRead){
                                                    //If we already found something that was better use that.
                                                    endRead = endMatchPos;
                                                    rePosIncr = endIncrPos;
                                                    continue;
                                                }
                                                endMatchPos = endRead;
                                                endIncrPos = rePosIncr;
                                            }
                                        } else if (attr.contains("=NUM")) {
                                            Matcher matcher = NUM.matcher(oldRecStr.substring(startRead));
                                            if (matcher.find()) {
                                                //We found the match for the ENDBEFR or ENDAT
                                                endMatch = 1;
                                                if (attr.contains("ENDBEFR=")) {
                                                    endRead = startRead + matcher.start();
                                                } else {
                                                    endRead = startRead + matcher.start() + 1;
                                                }
                                                // For NUM the advance is start+1, so the next field
                                                // resumes one character into the matched number.
                                                rePosIncr = matcher.start() + 1;
                                                if(endMatchPos != -1 && endMatchPos < endRead){
                                                    //If we already found something that was better use that.
                                                    endRead = endMatchPos;
                                                    rePosIncr = endIncrPos;
                                                    continue;
                                                }
                                                endMatchPos = endRead;
                                                endIncrPos = rePosIncr;
                                            }
                                        }
                                    }
                                }

                                // A start target that was given but not found blanks this field
                                // and every field after it.
                                if (startMatch == 0) { //We didn't find the starting point of the parse field so we have to leave it blank
                                    defToSpaces = true;
                                } else {
                                    // When the end target was not found, the field is cut at
                                    // FIXLEN from the start, clamped to the record. Later fields
                                    // are still forced to blanks.
                                    if (endMatch == 0) { //We didn't find the end point of the parse field so the following fields are left blank
                                        defToSpaces = true;
                                        //Assume the FIXLEN length was set
                                        endRead = startRead + pFieldLen;
                                        // The clamp keeps substring in range when FIXLEN runs past
                                        // the end of the record.
                                        if (endRead > oldRecStr.length()) {
                                            endRead = oldRecStr.length();
                                        }
                                        if (pIdx != -1) {
                                            byte[] srcBytes = oldRecStr.substring(startRead, endRead).getBytes(charset);
                                            if (pfield == null) {
                                                pfield = new byte[srcBytes.length];
                                            } else {
                                                // The copy is capped at the FIXLEN buffer. Any blank
                                                // padding already in pfield stays after shorter
                                                // data.
                                                System.arraycopy(srcBytes, 0, pfield, 0, pfield.length<srcBytes.length?pfield.length:srcBytes.length);
                                            }
                                        }
                                    } else {
                                        // No end target was given, so the field length comes from
                                        // FIXLEN alone.
                                        if (endRead == -1) {
                                            endRead = startRead + pFieldLen;
                                        }
                                        if (endRead > oldRecStr.length()) {
                                            endRead = oldRecStr.length();
                                        }

                                        if (pIdx != -1) {
                                            byte[] srcBytes = oldRecStr.substring(startRead, endRead).getBytes(charset);
                                            // Shorter data shrinks the field rather than padding
                                            // it, so the output length follows the data actually
                                            // read.
                                            if (pfield == null || srcBytes.length <pfield.length) {
                                                //If fewer bytes were read than pfield holds, shrink the field to the bytes read
                                                pfield = new byte[srcBytes.length];
                                            }
                                            System.arraycopy(srcBytes, 0, pfield, 0, pfield.length<srcBytes.length?pfield.length:srcBytes.length);
                                        }
                                    }
                                }


                                if (pIdx != -1) {
                                    String thefield = new String(pfield, charset);
                                    System.out.println(thefield);
                                }

                                // The next field starts after the delimiter when one was matched,
                                // otherwise at the end of this field.
                                if (rePosIncr != 0) {
                                    startRead += rePosIncr;
                                } else {
                                    startRead = endRead;
                                }

                                if (pIdx != -1) {
                                    while (pIdx >= parsedFields.size()) {
                                        parsedFields.add(null);
                                    }
                                    parsedFields.set(pIdx, pfield);
                                }
                            }
                        }
                        // The PARSE pass runs once, triggered by the first item that refers to a
                        // parsed field. Every PARSE definition is resolved in that one pass, so
                        // the outer loop stops here.
                        break;
                    }
                }
            }
        }

        //For the IFTHEN OUTREC fields
        int groupIndex = -1;
        boolean matchedBefore = false;

        for (int i = 0; i < inRecOutRecFields.size(); i++) {
            String field = inRecOutRecFields.get(i).trim();


            // A bare "%n" appends the parsed field. It is only recognised when PARSE definitions
            // were supplied.
            if (InrecparseFields != null && field.matches("%\\d+")) {
                //We are using a parsed input field from the INREC PARSE in OUTREC

                int idx = Integer.parseInt(field.substring(1)); //Remove % sign and get idx

                // Slots are indexed directly by the "%n" number. A field never parsed leaves null
                // or is out of range here.
                byte[] byteField = parsedFields.get(idx);
                // A bare parsed field is appended at the current end, so the length grows only by
                // the field itself.
                newLength[0] += byteField.length;

                addToNewRecord(null, newRecord, byteField);
            } else if (InrecparseFields != null && field.matches("^\\d+:%\\d+")) {
                //We are using a parsed input field from the INREC PARSE in OUTREC only with setting the position


                int insertPosition = Integer.parseInt(field.split(":")[0]) - 1;
                int idx = Integer.parseInt(field.split(":")[1].substring(1)); //Remove % sign and get idx

                byte[] byteField = parsedFields.get(idx);

                try {
                    //Handle JFY= mentions here
                    if (i + 1 < inRecOutRecFields.size() && inRecOutRecFields.get(i + 1).matches("^JFY=\\(.*\\)")) {
                        String params = inRecOutRecFields.get(i + 1);
                        i++; //Advance to skip the parameters here

                        params = params.substring(params.indexOf('(') + 1, params.lastIndexOf(')'));

                        // SHIFT= must be present. If it is missing, the split throws, and the
                        // catch below keeps the field unjustified.
                        boolean shiftRight = params.split("SHIFT=")[1].split(",")[0].trim().equalsIgnoreCase("RIGHT");
                        // The default LENGTH is the parsed field's own length, and the default
                        // LEAD is blanks of that length.
                        int length = params.contains("LENGTH=") ? Integer.valueOf(params.split("LENGTH=")[1].split(",")[0].trim()) : byteField.length;
                        String lead = params.contains("LEAD=") ? params.split("LEAD=")[1].split(",")[0].trim() : " ".repeat(length);

                        if (lead.startsWith("C\'")) {
                            lead = lead.substring(lead.indexOf("\'") + 1, lead.lastIndexOf("\'"));
                        } else if (lead.startsWith("X\'")) {
                            // Hex LEAD bytes are decoded as IBM-273 text and then re-encoded in
                            // the record charset.
                            lead = new String(DatatypeConverter.parseHexBinary(lead.substring(lead.indexOf("\'") + 1, lead.lastIndexOf("\'"))), "IBM-273");
                        }

                        byte[] leadBytes = lead.getBytes(charset);

                        byte[] newField = new byte[length];
                        // The field is pre-filled with ASCII spaces (32), then overlaid with LEAD
                        // and the data.
                        Arrays.fill(newField, (byte) 32);

                        System.arraycopy(leadBytes, 0, newField, 0, Math.min(length, leadBytes.length));

                        if (shiftRight) {
                            // Right shift aligns the data's end with the field's end. For LENGTH 8
                            // and 3 data bytes the offset is 5; abs covers the case where the data
                            // is longer.
                            System.arraycopy(byteField, 0, newField, Math.abs(newField.length - byteField.length), Math.min(newField.length, byteField.length));
                        } else {
                            System.arraycopy(byteField, 0, newField, 0, Math.min(newField.length, byteField.length));
                        }
                        byteField = newField;
                    }
                } catch (Exception exc) {
                    logger.warning("Error encountered parsing field: " + field);
                    logger.warning(exc.getMessage());
                }

                // This adds insertPosition plus the field length to the running total. It does not
                // set an absolute record end.
                newLength[0] += (insertPosition + byteField.length);

                addToNewRecord(insertPosition, newRecord, byteField);
            } else if (field.matches("\\d+")) {
                //Handle if user enters a static position like 1,5 meaning start position 1 and length 5
                //if theres no PD or BI after the end of the length here
                int startPosition = Integer.parseInt(field);
                // A bare number is a start column, and the next list item must be its length.
                i++;
                int length = Integer.parseInt(inRecOutRecFields.get(i));

                newLength[0] += length;

                //SORT is 1 indexed, so subtracting 1 from index
                byte[] byteField = Arrays.copyOfRange(oldRecord, (startPosition - 1), ((startPosition + length) - 1));

                // PD or BI after position/length means the bytes are numeric and may be followed
                // by EDIT or an M0 to M26 mask.
                if (inRecOutRecFields.size() > (i + 1) && (inRecOutRecFields.get(i + 1).trim().equalsIgnoreCase("PD") || inRecOutRecFields.get(i + 1).trim().equalsIgnoreCase("BI"))) {
                    i++;
                    ExpressionFormat exprFormat = inRecOutRecFields.get(i).trim().equals("BI") ? ExpressionFormat.BI : ExpressionFormat.PD;
                    if (inRecOutRecFields.size() > (i + 1)) {
                        // A user EDIT mask may be followed by its own SIGNS= item. Both items are
                        // consumed.
                        if (inRecOutRecFields.get(i + 1).trim().startsWith("EDIT")) {
                            i++;
                            String edit = inRecOutRecFields.get(i);
                            String signs = "";
                            if (inRecOutRecFields.size() > (i + 1) && inRecOutRecFields.get(i + 1).trim().startsWith("SIGNS=")) {
                                i++;
                                signs = inRecOutRecFields.get(i);
                            }
                            byteField = applyEdit(byteField, edit, charset, exprFormat, signs, false);
                            // An edit changes the field width, so the length already added is
                            // corrected by the difference.
                            newLength[0] += (byteField.length - length);
                        } else if (inRecOutRecFields.get(i + 1).trim().equals("M0")) {
                            // Each Mn keyword maps to a fixed edit mask and sign set. The final
                            // true marks a predefined mask as opposed to a user EDIT.
                            String edit = "(IIIIIIIIIIIIIITS)";
                            String signs = ",, ,-";
                            byteField = applyEdit(byteField, edit, charset, exprFormat, signs, true);
                            newLength[0] += (byteField.length - length);
                            i++;
                        } else if (inRecOutRecFields.get(i + 1).trim().equals("M1")) {
                            String edit = "(TTTTTTTTTTTTTTTS)";
                            String signs = ",, ,-";
                            byteField = applyEdit(byteField, edit, charset, exprFormat, signs, true);
                            newLength[0] += (byteField.length - length);
                            i++;
                        } else if (inRecOutRecFields.get(i + 1).trim().equals("M2")) {
                            String edit = "(I,III,III,III,IIT.TTS)";
                            String signs = ",, ,-";
                            byteField = applyEdit(byteField, edit, charset, exprFormat, signs, true);
                            newLength[0] += (byteField.length - length);
                            i++;
                        } else if (inRecOutRecFields.get(i + 1).trim().equals("M3")) {
                            String edit = "(I,III,III,III,IIT.TTCR)";
                            byteField = applyEdit(byteField, edit, charset, exprFormat, null, true);
                            newLength[0] += (byteField.length - length);
                            i++;
                        } else if (inRecOutRecFields.get(i + 1).trim().equals("M4")) {
                            String edit = "(SI,III,III,III,IIT.TT)";
                            String signs = "+,-";
                            byteField = applyEdit(byteField, edit, charset, exprFormat, signs, true);
                            newLength[0] += (byteField.length - length);
                            i++;
                        } else if (inRecOutRecFields.get(i + 1).trim().equals("M5")) {
                            String edit = "(SI,III,III,III,IIT.TTS)";
                            String signs = " ,(, ,)";
                            byteField = applyEdit(byteField, edit, charset, exprFormat, signs, true);
                            newLength[0] += (byteField.length - length);
                            i++;
                        } else if (inRecOutRecFields.get(i + 1).trim().equals("M6")) {
                            String edit = "(III-TTT-TTTT)";
                            byteField = applyEdit(byteField, edit, charset, exprFormat, null, true);
                            newLength[0] += (byteField.length - length);
                            i++;
                        } else if (inRecOutRecFields.get(i + 1).trim().equals("M7")) {
                            String edit = "(TTT-TT-TTTT)";
                            byteField = applyEdit(byteField, edit, charset, exprFormat, null, true);
                            newLength[0] += (byteField.length - length);
                            i++;
                        } else if (inRecOutRecFields.get(i + 1).trim().equals("M8")) {
                            String edit = "(IT:TT:TT)";
                            byteField = applyEdit(byteField, edit, charset, exprFormat, null, true);
                            newLength[0] += (byteField.length - length);
                            i++;
                        } else if (inRecOutRecFields.get(i + 1).trim().equals("M9")) {
                            String edit = "(IT/TT/TT)";
                            byteField = applyEdit(byteField, edit, charset, exprFormat, null, true);
                            newLength[0] += (byteField.length - length);
                            i++;
                        } else if (inRecOutRecFields.get(i + 1).trim().equals("M10")) {
                            String edit = "(IIIIIIIIIIIIIIT)";
                            byteField = applyEdit(byteField, edit, charset, exprFormat, null, true);
                            newLength[0] += (byteField.length - length);
                            i++;
                        } else if (inRecOutRecFields.get(i + 1).trim().equals("M11")) {
                            String edit = "(TTTTTTTTTTTTTTT)";
                            byteField = applyEdit(byteField, edit, charset, exprFormat, null, true);
                            newLength[0] += (byteField.length - length);
                            i++;
                        } else if (inRecOutRecFields.get(i + 1).trim().equals("M12")) {
                            String edit = "(SIII,III,III,III,IIT)";
                            String signs = " ,-";
                            byteField = applyEdit(byteField, edit, charset, exprFormat, signs, true);
                            newLength[0] += (byteField.length - length);
                            i++;
                        } else if (inRecOutRecFields.get(i + 1).trim().equals("M13")) {
                            String edit = "(SIII.III.III.III.IIT)";
                            String signs = " ,-";
                            byteField = applyEdit(byteField, edit, charset, exprFormat, signs, true);
                            newLength[0] += (byteField.length - length);
                            i++;
                        } else if (inRecOutRecFields.get(i + 1).trim().equals("M14")) {
                            String edit = "(SIII III III III IITS)";
                            String signs = " ,(, ,)";
                            byteField = applyEdit(byteField, edit, charset, exprFormat, signs, true);
                            newLength[0] += (byteField.length - length);
                            i++;
                        } else if (inRecOutRecFields.get(i + 1).trim().equals("M15")) {
                            String edit = "(III III III III IITS)";
                            String signs = ",, ,-";
                            byteField = applyEdit(byteField, edit, charset, exprFormat, signs, true);
                            newLength[0] += (byteField.length - length);
                            i++;
                        } else if (inRecOutRecFields.get(i + 1).trim().equals("M16")) {
                            String edit = "(SIII III III III IIT)";
                            String signs = " ,-";
                            byteField = applyEdit(byteField, edit, charset, exprFormat, signs, true);
                            newLength[0] += (byteField.length - length);
                            i++;
                        } else if (inRecOutRecFields.get(i + 1).trim().equals("M17")) {
                            String edit = "(SIII'III'III'III'IIT)";
                            String signs = " ,-";
                            byteField = applyEdit(byteField, edit, charset, exprFormat, signs, true);
                            newLength[0] += (byteField.length - length);
                            i++;
                        } else if (inRecOutRecFields.get(i + 1).trim().equals("M18")) {
                            String edit = "(SI,III,III,III,IIT.TT)";
                            String signs = " ,-";
                            byteField = applyEdit(byteField, edit, charset, exprFormat, signs, true);
                            newLength[0] += (byteField.length - length);
                            i++;
                        } else if (inRecOutRecFields.get(i + 1).trim().equals("M19")) {
                            String edit = "(SI.III.III.III.IIT,TT)";
                            String signs = " ,-";
                            byteField = applyEdit(byteField, edit, charset, exprFormat, signs, true);
                            newLength[0] += (byteField.length - length);
                            i++;
                        } else if (inRecOutRecFields.get(i + 1).trim().equals("M20")) {
                            String edit = "(SI III III III IIT,TTS)";
                            String signs = " ,(, ,)";
                            byteField = applyEdit(byteField, edit, charset, exprFormat, signs, true);
                            newLength[0] += (byteField.length - length);
                            i++;
                        } else if (inRecOutRecFields.get(i + 1).trim().equals("M21")) {
                            String edit = "(I III III III IIT,TTS)";
                            String signs = ",, ,-";
                            byteField = applyEdit(byteField, edit, charset, exprFormat, signs, true);
                            newLength[0] += (byteField.length - length);
                            i++;
                        } else if (inRecOutRecFields.get(i + 1).trim().equals("M22")) {
                            String edit = "(SI III III III IIT,TT)";
                            String signs = " ,-";
                            byteField = applyEdit(byteField, edit, charset, exprFormat, signs, true);
                            newLength[0] += (byteField.length - length);
                            i++;
                        } else if (inRecOutRecFields.get(i + 1).trim().equals("M23")) {
                            String edit = "(SI'III'III'III'IIT.TT)";
                            String signs = " ,-";
                            byteField = applyEdit(byteField, edit, charset, exprFormat, signs, true);
                            newLength[0] += (byteField.length - length);
                            i++;
                        } else if (inRecOutRecFields.get(i + 1).trim().equals("M24")) {
                            String edit = "(SI'III'III'III'IIT,TT)";
                            String signs = " ,-";
                            byteField = applyEdit(byteField, edit, charset, exprFormat, signs, true);
                            newLength[0] += (byteField.length - length);
                            i++;
                        } else if (inRecOutRecFields.get(i + 1).trim().equals("M25")) {
                            String edit = "(SIIIIIIIIIIIIIIT)";
                            String signs = " ,-,,";
                            byteField = applyEdit(byteField, edit, charset, exprFormat, signs, true);
                            newLength[0] += (byteField.length - length);
                            i++;
                        } else if (inRecOutRecFields.get(i + 1).trim().equals("M26")) {
                            String edit = "(STTTTTTTTTTTTTTT)";
                            String signs = "+,-";
                            byteField = applyEdit(byteField, edit, charset, exprFormat, signs, true);
                            newLength[0] += (byteField.length - length);
                            i++;
                        }
                    }
                } else if (inRecOutRecFields.size() > (i + 1) && inRecOutRecFields.get(i + 1).trim().equalsIgnoreCase("Y4T")) {
                    i++; //advance past y4t
                    DateTimeFormatter formatter = null;

                    // Length 7 is year plus day-of-year, and length 8 is year/month/day. Any other
                    // length ends the program with code 16.
                    if (length == 7) {
                        formatter = DateTimeFormatter.ofPattern("yyyyddd");
                    } else if (length == 8) {
                        formatter = DateTimeFormatter.ofPattern("yyyyMMdd");
                    } else {
                        SortMessagingService.printToSystemErr("Unsupported Y4T length: " + length);
                        System.exit(16);
                    }

                    // Parsing throws if the bytes do not fit the chosen layout.
                    LocalDate date = LocalDate.parse(new String(byteField, charset), formatter);

                    //Support ADDDAYS or ADDMONS here
                    if (inRecOutRecFields.size() > (i + 1) && inRecOutRecFields.get(i + 1).trim().equalsIgnoreCase("ADDDAYS")) {
                        // Two increments skip the ADDDAYS keyword and land on its value.
                        i++;
                        i++;

                        long addDays = Long.parseLong(inRecOutRecFields.get(i).trim());
                        date = date.plusDays(addDays);
                    } else if (inRecOutRecFields.size() > (i + 1) && inRecOutRecFields.get(i + 1).trim().equalsIgnoreCase("ADDMONS")) {
                        // The same skip applies for ADDMONS. Month arithmetic clamps to the last
                        // valid day of the month.
                        i++;
                        i++;

                        long addMons = Long.parseLong(inRecOutRecFields.get(i).trim());
                        date = date.plusMonths(addMons);
                    }

                    //Support TOGREG=
                    if (inRecOutRecFields.size() > (i + 1) && inRecOutRecFields.get(i + 1).trim().startsWith("TOGREG")) {
                        i++;
                        //TOGREG=Y4W(-) or TOGREG=Y4T etc
                        String toGreg = inRecOutRecFields.get(i);
                        // "TOGREG=Y4W(-)" gives the format "Y4W" and the separator "-". Without
                        // parentheses the separator is empty.
                        String gregFormat = toGreg.split("=")[1].split("\\(")[0];
                        String separator = "";

                        if (toGreg.contains("(")) {
                            separator = toGreg.split("\\(")[1].split("\\)")[0];
                        }

                        if (gregFormat.equals("Y4W")) {
                            if (length == 7) {
                                formatter = DateTimeFormatter.ofPattern("ddd" + separator + "yyyy");
                                // The separators widen the output beyond the input length, which
                                // was already counted. Two separators are added for the 8-byte
                                // form.
                                newLength[0] += separator.length();
                            } else if (length == 8) {
                                formatter = DateTimeFormatter.ofPattern("MM" + separator + "dd" + separator + "yyyy");
                                newLength[0] += (separator.length() * 2);
                            }
                        } else if (gregFormat.equals("Y4T")) {
                            if (length == 7) {
                                formatter = DateTimeFormatter.ofPattern("yyyy" + separator + "ddd");
                                newLength[0] += separator.length();
                            } else if (length == 8) {
                                formatter = DateTimeFormatter.ofPattern("yyyy" + separator + "MM" + separator + "dd");
                                newLength[0] += (separator.length() * 2);
                            }
                        } else {
                            // Any other TOGREG format ends the program with code 16.
                            SortMessagingService.printToSystemErr("Unsupported TOGREG format: " + gregFormat);
                            System.exit(16);
                        }
                    }
                    // The date is re-emitted with the output formatter, or the input one if no
                    // TOGREG was given, so ADDDAYS alone keeps the original layout.
                    byteField = date.format(formatter).getBytes(charset);
                }

                addToNewRecord(null, newRecord, byteField);
            }
            // Add support for position constant (i.e 1:Charaaaaa) and for X on the beginning
            else if (field.matches("(^\\d*[C](.)*)|(^\\d+:\\d*[C](.)*)")) {
                // A C constant followed by a separate "X" item is treated as hex instead, and the
                // "X" item is consumed.
                char constant = 'C';

                if (i + 1 < inRecOutRecFields.size() && (inRecOutRecFields.get(i + 1).equalsIgnoreCase("X"))) {
                    constant = 'X';
                    i++;
                }

                newLength[0] += addCharactersConstantToNewRecord(newRecord, field, constant, false, charset, null, false);
            } else if (field.matches("^(\\d+:)?\\d*X'(.)*")) {
                newLength[0] += addCharactersConstantToNewRecord(newRecord, field, 'X', false, charset, null, false);
            } else if (field.matches("^(\\d+:)?&?DATE(\\d+((-|\\+)+\\d+)?|=.*|NS=.*)?")) {
                newLength[0] += addDateToNewRecord(newRecord, field, charset, null);
            } else if (field.matches("\\d+:\\d+")) {

                int insertPosition = Integer.parseInt(field.split(":")[0]) - 1; //Sort is 1 indexed
                int startPosition = Integer.parseInt(field.split(":")[1]);
                i++;
                int length = Integer.parseInt(inRecOutRecFields.get(i));

                // This assigns rather than adds. A positioned copy sets the record length to
                // insert column plus length, discarding the earlier total.
                newLength[0] = insertPosition + length;

                //SORT is 1 indexed, so subtracting 1 from index
                byte[] byteField = Arrays.copyOfRange(oldRecord, (startPosition - 1), ((startPosition + length) - 1));



                // The numeric edits here match the bare-column branch, except that PD/BI are
                // case-sensitive and EDIT is not offered.
                if (i + 1 < inRecOutRecFields.size() && (inRecOutRecFields.get(i + 1).trim().equals("BI") || inRecOutRecFields.get(i + 1).trim().equals("PD"))) {
                    i++;
                    ExpressionFormat exprFormat = inRecOutRecFields.get(i).trim().equals("BI") ? ExpressionFormat.BI : ExpressionFormat.PD;
                    if (i + 1 < inRecOutRecFields.size()) {
                        if (inRecOutRecFields.get(i + 1).trim().equals("M0")) {
                            String edit = "(IIIIIIIIIIIIIITS)";
                            String signs = ",, ,-";
                            byteField = applyEdit(byteField, edit, charset, exprFormat, signs, true);
                            newLength[0] += (byteField.length - length);
                            i++;
                        } else if (inRecOutRecFields.get(i + 1).trim().equals("M1")) {
                            String edit = "(TTTTTTTTTTTTTTTS)";
                            String signs = ",, ,-";
                            byteField = applyEdit(byteField, edit, charset, exprFormat, signs, true);
                            newLength[0] += (byteField.length - length);
                            i++;
                        } else if (inRecOutRecFields.get(i + 1).trim().equals("M2")) {
                            String edit = "(I,III,III,III,IIT.TTS)";
                            String signs = ",, ,-";
                            byteField = applyEdit(byteField, edit, charset, exprFormat, signs, true);
                            newLength[0] += (byteField.length - length);
                            i++;
                        } else if (inRecOutRecFields.get(i + 1).trim().equals("M3")) {
                            String edit = "(I,III,III,III,IIT.TTCR)";
                            byteField = applyEdit(byteField, edit, charset, exprFormat, null, true);
                            newLength[0] += (byteField.length - length);
                            i++;
                        } else if (inRecOutRecFields.get(i + 1).trim().equals("M4")) {
                            String edit = "(SI,III,III,III,IIT.TT)";
                            String signs = "+,-";
                            byteField = applyEdit(byteField, edit, charset, exprFormat, signs, true);
                            newLength[0] += (byteField.length - length);
                            i++;
                        } else if (inRecOutRecFields.get(i + 1).trim().equals("M5")) {
                            String edit = "(SI,III,III,III,IIT.TTS)";
                            String signs = " ,(, ,)";
                            byteField = applyEdit(byteField, edit, charset, exprFormat, signs, true);
                            newLength[0] += (byteField.length - length);
                            i++;
                        } else if (inRecOutRecFields.get(i + 1).trim().equals("M6")) {
                            String edit = "(III-TTT-TTTT)";
                            byteField = applyEdit(byteField, edit, charset, exprFormat, null, true);
                            newLength[0] += (byteField.length - length);
                            i++;
                        } else if (inRecOutRecFields.get(i + 1).trim().equals("M7")) {
                            String edit = "(TTT-TT-TTTT)";
                            byteField = applyEdit(byteField, edit, charset, exprFormat, null, true);
                            newLength[0] += (byteField.length - length);
                            i++;
                        } else if (inRecOutRecFields.get(i + 1).trim().equals("M8")) {
                            String edit = "(IT:TT:TT)";
                            byteField = applyEdit(byteField, edit, charset, exprFormat, null, true);
                            newLength[0] += (byteField.length - length);
                            i++;
                        } else if (inRecOutRecFields.get(i + 1).trim().equals("M9")) {
                            String edit = "(IT/TT/TT)";
                            byteField = applyEdit(byteField, edit, charset, exprFormat, null, true);
                            newLength[0] += (byteField.length - length);
                            i++;
                        } else if (inRecOutRecFields.get(i + 1).trim().equals("M10")) {
                            String edit = "(IIIIIIIIIIIIIIT)";
                            byteField = applyEdit(byteField, edit, charset, exprFormat, null, true);
                            newLength[0] += (byteField.length - length);
                            i++;
                        } else if (inRecOutRecFields.get(i + 1).trim().equals("M11")) {
                            String edit = "(TTTTTTTTTTTTTTT)";
                            byteField = applyEdit(byteField, edit, charset, exprFormat, null, true);
                            newLength[0] += (byteField.length - length);
                            i++;
                        } else if (inRecOutRecFields.get(i + 1).trim().equals("M12")) {
                            String edit = "(SIII,III,III,III,IIT)";
                            String signs = " ,-";
                            byteField = applyEdit(byteField, edit, charset, exprFormat, signs, true);
                            newLength[0] += (byteField.length - length);
                            i++;
                        } else if (inRecOutRecFields.get(i + 1).trim().equals("M13")) {
                            String edit = "(SIII.III.III.III.IIT)";
                            String signs = " ,-";
                            byteField = applyEdit(byteField, edit, charset, exprFormat, signs, true);
                            newLength[0] += (byteField.length - length);
                            i++;
                        } else if (inRecOutRecFields.get(i + 1).trim().equals("M14")) {
                            String edit = "(SIII III III III IITS)";
                            String signs = " ,(, ,)";
                            byteField = applyEdit(byteField, edit, charset, exprFormat, signs, true);
                            newLength[0] += (byteField.length - length);
                            i++;
                        } else if (inRecOutRecFields.get(i + 1).trim().equals("M15")) {
                            String edit = "(III III III III IITS)";
                            String signs = ",, ,-";
                            byteField = applyEdit(byteField, edit, charset, exprFormat, signs, true);
                            newLength[0] += (byteField.length - length);
                            i++;
                        } else if (inRecOutRecFields.get(i + 1).trim().equals("M16")) {
                            String edit = "(SIII III III III IIT)";
                            String signs = " ,-";
                            byteField = applyEdit(byteField, edit, charset, exprFormat, signs, true);
                            newLength[0] += (byteField.length - length);
                            i++;
                        } else if (inRecOutRecFields.get(i + 1).trim().equals("M17")) {
                            String edit = "(SIII'III'III'III'IIT)";
                            String signs = " ,-";
                            byteField = applyEdit(byteField, edit, charset, exprFormat, signs, true);
                            newLength[0] += (byteField.length - length);
                            i++;
                        } else if (inRecOutRecFields.get(i + 1).trim().equals("M18")) {
                            String edit = "(SI,III,III,III,IIT.TT)";
                            String signs = " ,-";
                            byteField = applyEdit(byteField, edit, charset, exprFormat, signs, true);
                            newLength[0] += (byteField.length - length);
                            i++;
                        } else if (inRecOutRecFields.get(i + 1).trim().equals("M19")) {
                            String edit = "(SI.III.III.III.IIT,TT)";
                            String signs = " ,-";
                            byteField = applyEdit(byteField, edit, charset, exprFormat, signs, true);
                            newLength[0] += (byteField.length - length);
                            i++;
                        } else if (inRecOutRecFields.get(i + 1).trim().equals("M20")) {
                            String edit = "(SI III III III IIT,TTS)";
                            String signs = " ,(, ,)";
                            byteField = applyEdit(byteField, edit, charset, exprFormat, signs, true);
                            newLength[0] += (byteField.length - length);
                            i++;
                        } else if (inRecOutRecFields.get(i + 1).trim().equals("M21")) {
                            String edit = "(I III III III IIT,TTS)";
                            String signs = ",, ,-";
                            byteField = applyEdit(byteField, edit, charset, exprFormat, signs, true);
                            newLength[0] += (byteField.length - length);
                            i++;
                        } else if (inRecOutRecFields.get(i + 1).trim().equals("M22")) {
                            String edit = "(SI III III III IIT,TT)";
                            String signs = " ,-";
                            byteField = applyEdit(byteField, edit, charset, exprFormat, signs, true);
                            newLength[0] += (byteField.length - length);
                            i++;
                        } else if (inRecOutRecFields.get(i + 1).trim().equals("M23")) {
                            String edit = "(SI'III'III'III'IIT.TT)";
                            String signs = " ,-";
                            byteField = applyEdit(byteField, edit, charset, exprFormat, signs, true);
                            newLength[0] += (byteField.length - length);
                            i++;
                        } else if (inRecOutRecFields.get(i + 1).trim().equals("M24")) {
                            String edit = "(SI'III'III'III'IIT,TT)";
                            String signs = " ,-";
                            byteField = applyEdit(byteField, edit, charset, exprFormat, signs, true);
                            newLength[0] += (byteField.length - length);
                            i++;
                        } else if (inRecOutRecFields.get(i + 1).trim().equals("M25")) {
                            String edit = "(SIIIIIIIIIIIIIIT)";
                            String signs = " ,-,,";
                            byteField = applyEdit(byteField, edit, charset, exprFormat, signs, true);
                            newLength[0] += (byteField.length - length);
                            i++;
                        } else if (inRecOutRecFields.get(i + 1).trim().equals("M26")) {
                            String edit = "(STTTTTTTTTTTTTTT)";
                            String signs = "+,-";
                            byteField = applyEdit(byteField, edit, charset, exprFormat, signs, true);
                            newLength[0] += (byteField.length - length);
                            i++;
                        }
                    }
                }

                addToNewRecord(insertPosition, newRecord, byteField);
            } else if (field.matches("(IFTHEN=\\()?WHEN=\\(?(.)*")) {
                //We check for WHEN in case the user didn't put the IFTHEN=( because it's optional

                newLength[0] = oldRecord.length;

                // The handler returns its updated state in a map: hitNext, groupIndex, newRecord,
                // the advanced list index i, and whether any WHEN matched.
                Map<String, Object> response = handleIfThenPattern(oldRecord, inRecOutRecFields, InrecparseFields, newLength, charset, field, newRecord, groupIndex, hitNext, i, newLength[0], matchedBefore);

                hitNext = (boolean)response.get("hitNext");
                groupIndex = (int)response.get("groupIndex");
                newRecord = (List<Byte>)response.get("newRecord");
                i = (int)response.get("i");
                matchedBefore = (boolean)response.get("matched");

                // The result becomes the input for later items, so a subsequent WHEN tests the
                // already rebuilt record.
                oldRecord = toPrimitiveByteArray(newRecord);
            } else if(field.matches("\\d+:SEQNUM")){
                // "p:SEQNUM" takes two following items, the length and then the format, both
                // consumed here.
                int startPosition = Integer.parseInt(field.split(":")[0]) - 1; //Sort is 1 indexed
                i++;
                int length = Integer.parseInt(inRecOutRecFields.get(i));
                i++;
                String format = inRecOutRecFields.get(i);

                newLength[0] += length;
                // addSeqNum returns the list to use from here on, so the reference is replaced.
                newRecord = addSeqNum(newRecord, startPosition, length, format, charset);
            } else if(field.matches("HIT=NEXT")){
                //Ignore if it's not connected to any WHEN statements
            } else {
                // Anything unrecognised is treated as a hex-style constant, with the true flag
                // passed for this fallback case.
                newLength[0] += addCharactersConstantToNewRecord(newRecord, field, 'X', true, charset, null, false);
            }
        }

        // The list is flattened once at the end. newLength[0] may differ from this array's length.
        return toPrimitiveByteArray(newRecord);
    }

}
