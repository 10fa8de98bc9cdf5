package com.welbenex.pgm.sort;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.xml.bind.DatatypeConverter;

public class SortUtils  {

    private static final Logger logger = Logger.getLogger(SortUtils.class.getName());

    private static Map<Integer, byte[]> groupHeader;
    private static Map<Integer, Long> groupIdNum;
    private static Long groupSeqNum;

    /**
     * Exits the process with code 16 on any unknown parameter instead of returning an error.
     */
    public static byte[] findRepRecord(byte[] oldRecord, List<String> findRepFields, int[] newLength, Charset charset) {
        if (findRepFields == null || findRepFields.isEmpty())
            return oldRecord;
        Map<String, String> findRepMap = new HashMap<>();
        int startPos = 0;
        int endPos = 0;
        //parse params
        for (int i = 0; i < findRepFields.size(); i++) {
            String field = findRepFields.get(i).trim();
            String type = field.split("=")[0];
            String value = field.split("=")[1];
            if (type.equals("IN")) {
                //find all fields
                if (value.startsWith("("))
                    value = value.substring(value.indexOf('(') + 1, value.lastIndexOf(')'));
                // IN must be directly followed by an OUT entry; every IN value maps to that single
                // OUT value.
                i++;
                String outField = findRepFields.get(i).trim();
                if (outField.startsWith("OUT=")) {
                    String outfieldVal = outField.split("=")[1];
                    if (outfieldVal.startsWith("(")) {
                        outfieldVal = outfieldVal.substring(outfieldVal.indexOf('(') + 1, outfieldVal.lastIndexOf(')'));
                    }
                    //for field in fields put to map as key value
                    for (String inField : value.split(",(?=(?:[^']*'[^']*')*[^']*$)"))
                        findRepMap.put(inField, outfieldVal);
                } else {
                    SortMessagingService.printToSystemErr("Unknown FINDREP parameter: " + outField);
                    System.exit(16);
                }
            } else if (type.equals("INOUT")) {
                //fields are declared in same parameter
                value = value.substring(value.indexOf('(') + 1, value.lastIndexOf(')'));
                String[] inOutFields = value.split(",(?=(?:[^']*'[^']*')*[^']*$)");
                try {
                    for (int j = 0; j < inOutFields.length; j++)
                        findRepMap.put(inOutFields[j], inOutFields[++j]);
                } catch (ArrayIndexOutOfBoundsException exception) {
                    SortMessagingService.printToSystemErr("Insufficient number of fields for INOUT: " + Arrays.toString(inOutFields));
                    System.exit(16);
                }
            } else if (type.equals("STARTPOS")) {
                // STARTPOS is 1-based on input and stored 0-based; ENDPOS stays as given and is
                // used as an exclusive end, so STARTPOS=2,ENDPOS=5 covers characters 2 to 5.
                startPos = Integer.parseInt(value) - 1;
            } else if (type.equals("ENDPOS")) {
                endPos = Integer.parseInt(value);
            } else {
                SortMessagingService.printToSystemErr("Unknown FINDREP type: " + type);
                System.exit(16);
            }
        }
        String record = new String(oldRecord, charset);
        // ENDPOS of 0 or absent means up to the end of the record.
        if (endPos == 0)
            endPos = record.length();
        // Replacements run in HashMap order, so a replace value matching a later find key may be
        // replaced again in an unpredictable order.
        for (String key : findRepMap.keySet()) {
            String value = findRepMap.get(key);
            String find = getFindRepStr(key, charset);
            String replace = getFindRepStr(value, charset);
            if (find != null && replace != null) {
                String subRecord = record.substring(startPos, Math.min(endPos ,record.length()));
                String subRecordReplaced = subRecord.replace(find, replace);
                // The whole record is searched for the original slice text, so an identical
                // substring earlier in the record, outside STARTPOS..ENDPOS, is replaced instead
                // of or as well as the slice.
                record = record.replace(subRecord, subRecordReplaced);
            }
        }
        byte[] newRecord = new byte[newLength[0]];
        Arrays.fill(newRecord, (byte)' ');
        // Output is padded with spaces to newLength[0]; the copy length counts characters, so a
        // multibyte charset can truncate or overrun the encoded bytes.
        System.arraycopy(record.getBytes(charset), 0, newRecord,  0, Math.min(newLength[0] ,record.length()));
        newLength[0] = newRecord.length;
        return newRecord;
    }

    public static String getFindRepStr(String str, Charset charset) {
        // Character constants, e.g. 3C'AB' gives "ABABAB"; a count of 0 is not accepted by the
        // indexOf check, so 0C'A' gives "A".
        if (str.matches("^\\d*[C'](.)*[']")) {
            int repeat = 1;
            if (str.indexOf("C'") > 0)
                repeat = Integer.parseInt(str.split("C'")[0]);
            String val = str.split("C'")[1];
            val = val.substring(0, val.lastIndexOf("'"));
            return val.repeat(repeat);
        } else if (str.matches("^(\\d+:)?\\d*X'(.)*")) {
            String val = str.split("X'")[1];
            val = val.substring(0, val.lastIndexOf("'"));
            try {
                // Hex constants are decoded as IBM-273 bytes into a String, which is then
                // re-encoded with the caller's charset when the record is written back.
                return new String(DatatypeConverter.parseHexBinary(val), "IBM-273");
            } catch (UnsupportedEncodingException e) {
                logger.warning("There is a problem with parsing a constant hexadecimal value to ebcidic");
                return str;
            }
        }
        SortMessagingService.printToSystemErr("Unknown FINDREP field: " + str);
        System.exit(16);
        return null;
    }


    /**
     * Modifies oldRecord in place and returns the same array; positions are 1-based.
     */
    public static byte[] overLayRecord(byte[] oldRecord, List<String> overLayFields, Charset charset) {
        if (overLayFields == null)
            return oldRecord;
        int writePos = 0;

        for (int i = 0; i < overLayFields.size(); i++) {
            String field = overLayFields.get(i).trim();
            if (field.matches("\\d+")) {
                int startPosition = Integer.parseInt(field);
                i++;
                int length = Integer.parseInt(overLayFields.get(i));
                // A position-and-length pair writes at the current writePos and advances it, e.g.
                // 5,3 copies bytes 5 to 7.
                byte[] byteField = Arrays.copyOfRange(oldRecord, startPosition - 1, startPosition  + length - 1);
                overWriteRecord(writePos, oldRecord, byteField);
                //adjust the write position
                writePos += byteField.length;
            } else if (field.matches("\\d+:\\d+")) {
                // An explicit output column resets writePos before copying; later pairs without a
                // column continue from there.
                writePos = Integer.parseInt(field.split(":")[0]) - 1;
                int startPosition = Integer.parseInt(field.split(":")[1]);
                i++;
                int length = Integer.parseInt(overLayFields.get(i));
                byte[] byteField = Arrays.copyOfRange(oldRecord, startPosition - 1, startPosition + length - 1);
                //check if next position contains tran
                if (i + 1 < overLayFields.size() && overLayFields.get(i + 1).startsWith("TRAN=")) {
                    i++;
                    String tran = overLayFields.get(i);
                    if (tran.endsWith("UTOL"))
                        byteField = (new String(byteField, charset)).toLowerCase().getBytes(charset);
                    else if (tran.endsWith("LTOU"))
                        byteField = (new String(byteField, charset)).toUpperCase().getBytes(charset);
                }
                overWriteRecord(writePos, oldRecord, byteField);
                //adjust the write position
                writePos += byteField.length;
            } else if (field.matches("\\d+:C'.*'")) {
                writePos = Integer.parseInt(field.split(":")[0]) - 1;
                String charseq = field.split(":")[1].split("'")[1];
                byte[] byteField = charseq.getBytes(charset);
                overWriteRecord(writePos, oldRecord, byteField);
                //adjust position
                writePos += byteField.length;
            } else if (field.matches("^C'.*'")) {
                String  charseq = field.substring(2, field.length() - 1);
                byte[] byteField = charseq.getBytes(charset);
                overWriteRecord(writePos, oldRecord, byteField);
                writePos += byteField.length;
            } else {
                SortMessagingService.printToSystemErr("Unknown OVERLAY field :" + field);
                System.exit(16);
            }
        }

        return oldRecord;
    }

    /**
     * Must run before group processing; with addGroupId the group id for key 0 starts at 1.
     */
    public static void  initGroupData(boolean addGroupId) {
        groupHeader = new HashMap<>();
        groupIdNum = new HashMap<>();
        if (addGroupId)
            groupIdNum.put(0, 1L);
        groupSeqNum = 0L;
    }

}
