package com.welbenex.pgm.sort;
import com.welbenex.ecs.exec.BignumType;
import com.welbenex.ecs.exec.Binary;
import com.welbenex.ecs.exec.DisplayH;
import com.welbenex.ecs.exec.DisplayP;
import com.welbenex.ecs.exec.Memory;
import com.welbenex.pgm.HSORT;
import com.welbenex.pgm.sort.comparators.FieldComparator;
import com.welbenex.pgm.sort.enums.ExpressionFormat;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.xml.bind.DatatypeConverter;

public class SortUtils {

    private static final Logger logger = Logger.getLogger(SortUtils.class.getName());

    public enum OutRecType {
        Numeric, Character, Hexadecimal, Date, Time, ColPos, IfThen, SeqNum, NewLine, Other
    }

    // Builds the new record from the INREC/OUTREC field specifications
    public static byte[] manipulateRecord(byte[] oldRecord, List<String> inRecOutRecFields,
            Map<Integer, OutRecType> outRecTypes, List<String> parseFields, int[] newLength, Charset charset, Integer lrecl, boolean keepHexValues)
            throws UnsupportedEncodingException {

        // A null field list means no reformatting, and the same array is returned.
        if (inRecOutRecFields == null)
            return oldRecord;

        boolean useOutRecTypesList = true;
        // Without a type map, each field is classified by the patterns below and its type recorded
        // by index.
        if (outRecTypes == null || outRecTypes.isEmpty()) {
            outRecTypes = new HashMap<>();
            useOutRecTypesList = false;
        }

        boolean hitNext=true;
        newLength[0] = 0;
        List<Byte> newRecord = new ArrayList<>();

        int groupIndex = -1;

        Integer multipleLinesPosition = null;
        boolean matchedBefore = false;

        for (int i = 0; i < inRecOutRecFields.size(); i++) {
            String field = inRecOutRecFields.get(i).trim();
            OutRecType fieldType = null;
            if (useOutRecTypesList) {
                fieldType = outRecTypes.get(i);
            }
            // Found field : XXX or POS : XXX
            if ((fieldType == OutRecType.Numeric) || field.matches("(\\d+)|(\\d+:\\d+)")) {
                if (!useOutRecTypesList) {
                    outRecTypes.put(i, OutRecType.Numeric);
                }
                int startPosition = 0;
                Integer writePosition = null;

                if (field.indexOf(":") != -1) {
                    startPosition = Integer.parseInt(field.substring(field.indexOf(":") + 1));
                    writePosition = Integer.parseInt(field.substring(0, field.indexOf(":"))) - 1;
                    // With the "p:s" form the running length restarts at the 0-based write column.
                    // For example, "10:5" with length 3 gives writePosition 9 and newLength 12.
                    newLength[0] = writePosition;
                } else startPosition = Integer.parseInt(field);
                // Fields are a flat token list, so this moves past the start token to its length
                // token. Any format or modifier tokens that follow are consumed by further
                // increments.
                i++;

                int length = Integer.parseInt(inRecOutRecFields.get(i));
                newLength[0] += length;

                // Positions are 1-based. Start 5 with length 3 copies bytes 4 to 6 of the old
                // record.
                byte[] byteField = Arrays.copyOfRange(oldRecord, startPosition - 1, startPosition + length - 1);

                ExpressionFormat exprFormat = ExpressionFormat.CH;

                if (inRecOutRecFields.size() > i + 1 && inRecOutRecFields.get(i + 1).trim().equalsIgnoreCase("ZD")) {
                    exprFormat = ExpressionFormat.ZD;
                    i++;
                } else if (inRecOutRecFields.size() > i + 1 && inRecOutRecFields.get(i + 1).trim().equalsIgnoreCase("PD")) {
                    exprFormat = ExpressionFormat.PD;
                    i++;
                } else if (inRecOutRecFields.size() > i + 1 && inRecOutRecFields.get(i + 1).trim().equalsIgnoreCase("BI")) {
                    exprFormat = ExpressionFormat.BI;
                    i++;
                } else if (inRecOutRecFields.size() > i + 1 && inRecOutRecFields.get(i + 1).trim().equalsIgnoreCase("SFF")) {
                    String byteFieldStr = new String(byteField, charset);

                    // Any '-' or ')' marks the value negative, and every non-digit is stripped.
                    // For example, "(1,234)" becomes -1234. A field with no digits makes
                    // Long.valueOf throw.
                    boolean isNegative = byteFieldStr.contains("-") || byteFieldStr.contains(")");
                    Long byteFieldVal = isNegative ? -Long.valueOf(byteFieldStr.replaceAll("[^\\d]", ""))
                            : Long.valueOf(byteFieldStr.replaceAll("[^\\d]", ""));

                    // The default SFF output is the digits followed by a trailing '-' when
                    // negative, cut or zero-padded to length. For example, -1234 with length 6
                    // gives "1234-" plus one zero byte.
                    byteField = Arrays.copyOfRange(((Math.abs(byteFieldVal) + (isNegative ? "-" : "")).getBytes(charset)), 0, length);
                    i++;

                    if (inRecOutRecFields.size() > i + 1 && inRecOutRecFields.get(i + 1).trim().equalsIgnoreCase("ZDC")) {

                        byteField = (HSORT.isSignFlagASCII()?
                                new DisplayP(byteFieldVal).getBytes() :
                                new DisplayH(byteFieldVal).getBytes());
                        i++;
                    } else if (inRecOutRecFields.size() > i + 1 && inRecOutRecFields.get(i + 1).trim().equalsIgnoreCase("PDC")) {

                        byteField = toPackedDecimalByteArray(byteFieldVal.toString(), length);
                        i++;
                    } else if (inRecOutRecFields.size() > i + 1 && inRecOutRecFields.get(i + 1).trim().equalsIgnoreCase("PDF")) {

                        byteField = toPackedDecimalByteArrayPDF(byteFieldVal.toString(), length);
                        i++;
                    }

                    // Only the rightmost length bytes are kept. An 8-byte result with length 5
                    // keeps its last 5 bytes.
                    byteField = Arrays.copyOfRange(byteField, byteField.length - length, byteField.length);
                } else if (inRecOutRecFields.size() > i + 1 && inRecOutRecFields.get(i + 1).trim().equalsIgnoreCase("Y4T")) {
                    i++;
                    DateTimeFormatter formatter = null;
                    // A length of 7 is read as year plus day-of-year and a length of 8 as year,
                    // month, day. Any other length ends the run with code 16.
                    if (length == 7) {
                        formatter = DateTimeFormatter.ofPattern("yyyyddd");
                    } else if (length == 8) {
                        formatter = DateTimeFormatter.ofPattern("yyyyMMdd");
                    } else {
                        SortMessagingService.printToSystemErr("Unsupported Y4T length: " + length);
                        System.exit(16);
                    }

                    LocalDate date = LocalDate.parse(new String(byteField, charset), formatter);

                    // ADDDAYS and ADDMONS are each followed by a count token, so two tokens are
                    // consumed.
                    if (inRecOutRecFields.size() > i + 1 && inRecOutRecFields.get(i + 1).trim().equalsIgnoreCase("ADDDAYS")) {
                        i++;
                        i++;
                        long addDays = Long.parseLong(inRecOutRecFields.get(i).trim());
                        date = date.plusDays(addDays);
                    } else if (inRecOutRecFields.size() > i + 1 && inRecOutRecFields.get(i + 1).trim().equalsIgnoreCase("ADDMONS")) {
                        i++;
                        i++;
                        long addMons = Long.parseLong(inRecOutRecFields.get(i).trim());
                        date = date.plusMonths(addMons);
                    }

                    if (inRecOutRecFields.size() > i + 1 && inRecOutRecFields.get(i + 1).trim().startsWith("TOGREG")) {
                        i++;
                        String toGreg = inRecOutRecFields.get(i);
                        // The token has the form TOGREG=fmt(sep), where the optional text in
                        // parentheses is the separator. Each separator adds to the output length.
                        // For example, an 8-byte date with "/" grows to 10 bytes.
                        String gregFormat = toGreg.split("=")[1].split("\\(")[0];
                        String separator = "";
                        if (toGreg.contains("("))
                            separator = toGreg.split("\\(")[1].split("\\)")[0];

                        if (gregFormat.equals("Y4W")) {
                            if (length == 7) {
                                formatter = DateTimeFormatter.ofPattern("ddd" + separator + "yyyy");
                                newLength[0] += separator.length();
                            } else if (length == 8) {
                                formatter = DateTimeFormatter.ofPattern("MM" + separator + "dd" + separator + "yyyy");
                                newLength[0] += 2 * separator.length();
                            }
                        } else if (gregFormat.equals("Y4T")) {
                            if (length == 7) {
                                formatter = DateTimeFormatter.ofPattern("yyyy" + separator + "ddd");
                                newLength[0] += separator.length();
                            } else if (length == 8) {
                                formatter = DateTimeFormatter.ofPattern("yyyy" + separator + "MM" + separator + "dd");
                                newLength[0] += 2 * separator.length();
                            }
                        } else {
                            SortMessagingService.printToSystemErr("Unsupported TOGREG format: " + gregFormat);
                            System.exit(16);
                        }
                    }

                    // Without TOGREG the input pattern is reused, so the output keeps the input
                    // layout.
                    byteField = date.format(formatter).getBytes(charset);


                }

                // M2 and M7 apply fixed edit masks. Only the growth beyond the source length is
                // added to the running length.
                if (inRecOutRecFields.size() > i + 1 && inRecOutRecFields.get(i + 1).trim().equalsIgnoreCase("M2")) {
                    String edit = "(II,III,III,III,III,III,III,III,III,IIT.TTS)";

                    String signs = ",, ,-";
                    byteField = applyEdit(byteField, edit, charset, exprFormat, signs, true);
                    newLength[0] += byteField.length - length;
                    i++;
                } else if (inRecOutRecFields.size() > i + 1 && inRecOutRecFields.get(i + 1).trim().equalsIgnoreCase("M7")) {

                    String edit = "(TTT-TT-TTTT)";

                    byteField = applyEdit(byteField, edit, charset, exprFormat, null, true);
                    newLength[0] += byteField.length - length;
                    i++;
                }

                if (inRecOutRecFields.size() > i + 1 && inRecOutRecFields.get(i + 1).trim().startsWith("LENGTH")) {
                    i++;
                    // LENGTH=n right-aligns the value in an n-byte field filled with spaces. A
                    // longer value keeps its rightmost n bytes. For example, LENGTH=10 with "123"
                    // gives 7 spaces then "123". The running length is set to n, not added to.
                    int fieldLength = Integer.valueOf(inRecOutRecFields.get(i).trim().split("LENGTH=")[1].split(",")[0]);
                    byte[] totalBytes = new byte[fieldLength];
                    Arrays.fill(totalBytes, (byte) 0x20);
                    if (fieldLength > byteField.length) {
                        System.arraycopy(byteField, 0, totalBytes, fieldLength - byteField.length, byteField.length);
                    } else {
                        System.arraycopy(byteField, byteField.length - fieldLength, totalBytes, 0, fieldLength);
                    }
                    byteField = totalBytes;
                    newLength[0] = byteField.length;
                }

                // EDIT may be followed by a SIGNS= token, and that token is consumed too.
                if (inRecOutRecFields.size() > i + 1 && inRecOutRecFields.get(i + 1).trim().startsWith("EDIT")) {
                    i++;
                    String edit = inRecOutRecFields.get(i);
                    String signs = "";
                    if (inRecOutRecFields.size() > i + 1 && inRecOutRecFields.get(i + 1).trim().startsWith("SIGNS=")) {
                        i++;
                        signs = inRecOutRecFields.get(i);
                    }
                    byteField = applyEdit(byteField, edit, charset, exprFormat, signs, false);
                    newLength[0] += byteField.length - length;

                }

                if (inRecOutRecFields.size() > i + 1 && inRecOutRecFields.get(i + 1).trim().startsWith("CHANGE=")) {

                    try {
                        // The arguments are the output length followed by lookup/replacement
                        // pairs. X'..' constants are hex decoded as IBM-273 text and C'..'
                        // constants are taken literally.
                        String[] changeargs = inRecOutRecFields.get(i + 1).substring(inRecOutRecFields.get(i + 1).indexOf('(') + 1, inRecOutRecFields.get(i + 1).lastIndexOf(')')).split(",");
                        int chglen = Integer.parseInt(changeargs[0]);
                        String[][] chgList = new String[(changeargs.length - 1) / 2][2];
                        String str = "";
                        // Each pair is a lookup value followed by its replacement
                        for (int j = 1, k = 0; j < changeargs.length; ) {
                            if (changeargs[j].charAt(0) == 'X') {
                                str = new String(javax.xml.bind.DatatypeConverter.parseHexBinary(changeargs[j].substring(2, changeargs[j].length() - 1)), "IBM-273");
                            } else if (changeargs[j].charAt(0) == 'C') {
                                str = changeargs[j].substring(2, changeargs[j].length() - 1);
                            }
                            chgList[k][0] = str;
                            j++;
                            str = "";
                            if (changeargs[j].charAt(0) == 'X') {
                                str = new String(javax.xml.bind.DatatypeConverter.parseHexBinary(changeargs[j].substring(2, changeargs[j].length() - 1)), "IBM-273");
                            } else if (changeargs[j].charAt(0) == 'C') {
                                str = changeargs[j].substring(2, changeargs[j].length() - 1);
                            } else {
                                // A numeric replacement is a position,length pair taken from the
                                // old record. The j++ inside the expression reads the position,
                                // then steps to the length. For example, 5,3 copies bytes 4 to 6.
                                str = new String(Arrays.copyOfRange(oldRecord, Integer.parseInt(changeargs[j]) - 1, Integer.parseInt(changeargs[j++]) + Integer.parseInt(changeargs[j]) - 1));
                            }
                            chgList[k][1] = str;
                            j++;
                            k++;
                        }
                        // This consumes the CHANGE token itself.
                        i++;
                        String[] nomatchargs = null;
                        String nomatch = null;
                        if (inRecOutRecFields.size() > i + 1 && inRecOutRecFields.get(i + 1).trim().startsWith("NOMATCH=")) {
                            nomatchargs = inRecOutRecFields.get(i + 1).substring(inRecOutRecFields.get(i + 1).indexOf('(') + 1, inRecOutRecFields.get(i + 1).lastIndexOf(')')).split(",");
                            if (nomatchargs.length == 1) {
                                if (nomatchargs[0].charAt(0) == 'X') {
                                    nomatch = new String(javax.xml.bind.DatatypeConverter.parseHexBinary(nomatchargs[0].substring(2, nomatchargs[0].length() - 1)), "IBM-273");
                                } else if (nomatchargs[0].charAt(0) == 'C') {
                                    nomatch = nomatchargs[0].substring(2, nomatchargs[0].length() - 1);
                                }
                            } else if (nomatchargs.length == 2) {
                                // A two-argument NOMATCH copies a position,length slice from the
                                // old record.
                                nomatch = new String(Arrays.copyOfRange(oldRecord, Integer.parseInt(nomatchargs[0]) - 1, Integer.parseInt(nomatchargs[0]) + Integer.parseInt(nomatchargs[1]) - 1));
                            }
                            i++;
                        }
                        String newstr = new String(byteField, charset);
                        boolean found = false;
                        for (int j = 0; j < chgList.length; j++) {
                            // The whole field is compared case-insensitively. The first matching
                            // pair wins, and its replacement is left-justified and space-padded to
                            // chglen.
                            if (newstr.equalsIgnoreCase(chgList[j][0])) {
                                newstr = String.format("%-" + chglen + "s", chgList[j][1]);
                                found = true;
                                break;
                            }
                        }
                        // A value with no match and no NOMATCH ends the run with code 16.
                        if (!found) {
                            if (nomatch != null)
                                newstr = String.format("%-" + chglen + "s", nomatch);
                            else {
                                SortMessagingService.printToSystemErr("NOMATCH for CHANGE not specified");
                                System.exit(16);
                            }
                        }
                        byteField = newstr.getBytes(charset);
                        newLength[0] += byteField.length - length;

                    } catch (UnsupportedEncodingException e) {
                        logger.warning("Error encountered parsing CHANGE");
                        logger.warning(e.getMessage());
                    }
                }

                addToNewRecord(writePosition, newRecord, byteField);
            } else if ((fieldType == OutRecType.Character) || field.matches("(^\\d*[C](.)*)|(^\\d+:\\d*[C](.)*)")) {
                if (!useOutRecTypesList) {
                    outRecTypes.put(i, OutRecType.Character);
                }
                newLength[0] += addCharactersConstantToNewRecord(newRecord, field, 'C', false, charset, multipleLinesPosition, keepHexValues);
            } else if ((fieldType == OutRecType.Hexadecimal) || field.matches("^(\\d+:)?\\d*X'(.)*")) {
                if (!useOutRecTypesList) {
                    outRecTypes.put(i, OutRecType.Hexadecimal);
                }
                newLength[0] += addCharactersConstantToNewRecord(newRecord, field, 'X', false, charset, multipleLinesPosition, keepHexValues);
            } else if ((fieldType == OutRecType.Date) || field.matches("^(\\d+:)?&?DATE(\\d+((-|\\+)+\\d+)?|=.*|NS=.*)?")) {
                if (!useOutRecTypesList) {
                    outRecTypes.put(i, OutRecType.Date);
                }
                newLength[0] += addDateToNewRecord(newRecord, field, charset, multipleLinesPosition);
            } else if ((fieldType == OutRecType.Time) || field.matches("^(\\d+:)?&?TIME(\\d+|=\\(.*\\)|NS=\\d+)?")) {
                if (!useOutRecTypesList) {
                    outRecTypes.put(i, OutRecType.Time);
                }
                newLength[0] += addTimeToNewRecord(newRecord, field, charset, multipleLinesPosition);
            } else if ((fieldType == OutRecType.ColPos) || field.matches("\\d+:\\d+")) {
                if (!useOutRecTypesList) {
                    outRecTypes.put(i, OutRecType.ColPos);
                }
                int insertPosition = Integer.parseInt(field.split(":")[0]) - 1;
                int startPosition = Integer.parseInt(field.split(":")[1]);
                i++;
                int length = Integer.parseInt(inRecOutRecFields.get(i));
                newLength[0] += length;

                byte[] byteField = Arrays.copyOfRange(oldRecord, startPosition - 1, startPosition + length - 1);
                addToNewRecord(insertPosition, newRecord, byteField);
            } else if ((fieldType == OutRecType.IfThen) || field.matches("(IFTHEN=\\()?WHEN=\\(?(.)*")) {
                if (!useOutRecTypesList) {
                    outRecTypes.put(i, OutRecType.IfThen);
                }
                // IFTHEN processing works on the whole record, so the running length is reset to
                // the current record size.
                newLength[0] = oldRecord.length;
                Map<String, Object> response = handleIfThenPattern(oldRecord, inRecOutRecFields, inRecOutRecFields,
                        newLength, charset, field, newRecord, groupIndex, hitNext, i, lrecl, matchedBefore);

                hitNext = (Boolean) response.get("hitNext");
                groupIndex = (Integer) response.get("groupIndex");
                newRecord = (List<Byte>) response.get("newRecord");
                i = (Integer) response.get("i");
                // Once any WHEN clause has matched, the flag stays set for the rest of the fields.
                matchedBefore = (Boolean) response.get("matched") || matchedBefore;
                // Later fields read from the record built so far, so they see the IFTHEN changes.
                oldRecord = toPrimitiveByteArray(newRecord);
            } else if ((fieldType == OutRecType.SeqNum) || field.matches("\\d+:SEQNUM")) {
                if (!useOutRecTypesList) {
                    outRecTypes.put(i, OutRecType.SeqNum);
                }
                int startPosition = Integer.parseInt(field.split(":")[0]) - 1;
                i++;
                int length = Integer.parseInt(inRecOutRecFields.get(i));
                i++;
                String format = inRecOutRecFields.get(i);
                newLength[0] += length;
                newRecord = addSeqNum(newRecord, startPosition, length, format, charset);
            } else if ((fieldType == OutRecType.NewLine) || field.matches("(/)+")) {
                if (!useOutRecTypesList) {
                    outRecTypes.put(i, OutRecType.NewLine);
                }
                //Count /s
                Long count = field.chars().filter(ch -> ch == '/').count();
                for (int newlineIdx = 0; newlineIdx < count; newlineIdx++) {
                    byte[] recSeparator = {0x1E};
                    addToNewRecord(null, newRecord, recSeparator);
                }
                if (multipleLinesPosition == null)
                    multipleLinesPosition = 0;
                // Positions and length after a line break are counted from the end of the record
                // built so far.
                multipleLinesPosition = newRecord.size();
                newLength[0] = multipleLinesPosition;
            } else {
                if (!useOutRecTypesList) {
                    outRecTypes.put(i, OutRecType.Other);
                }
                // Default
                newLength[0] += addCharactersConstantToNewRecord(newRecord, field, 'X', true, charset, multipleLinesPosition, keepHexValues);
            }
        }
        return toPrimitiveByteArray(newRecord);
    }

    /**
     * The counter is static, so it is shared by every record and every call in the process. It
     * starts at 1 and advances once per SEQNUM field written, and nothing here resets it.
     */
    static Long seqNum = 1L;

    private static List<Byte> addSeqNum(List<Byte> newRecord, int startPosition,
                                        int length, String format, Charset charset) {
        if (format.equals("PD")) {
            addToNewRecord(startPosition, newRecord, toPackedDecimalByteArray(String.valueOf(seqNum++), length));
        } else if (format.equals("BI")) {
            BignumType formatType = new Binary();
            // The binary field is declared over a fresh buffer exactly length bytes wide.
            formatType.declare(new Memory(new byte[length]), 0, length, null, null, null, null, null, null, 0);
            formatType.move(seqNum++);
            addToNewRecord(startPosition, newRecord, formatType.getBytes());
        } else if (format.equals("ZD")) {
            Object formatType = HSORT.isSignFlagASCII() ? new DisplayP() : new DisplayH();
            byte[] longAsBytes = String.valueOf(seqNum++).getBytes(charset);
            // The number is zero-padded to length digits. For example, 7 with length 4 gives
            // "0007".
            String seqNumStr = String.format("%0" + length + "d", FieldComparator.toBigDecimal((BignumType) formatType, longAsBytes).longValue());
            // When the counter has more digits than length, only the rightmost digits are kept.
            // For example, 12345 with length 3 gives "345".
            seqNumStr = seqNumStr.substring(seqNumStr.length() - length, seqNumStr.length());
            addToNewRecord(startPosition, newRecord, seqNumStr.getBytes(charset));
        } else {
            // Formats other than PD, BI and ZD end the run with code 16.
            SortMessagingService.printToSystemErr("Unsupported SEQNUM format: " + format);
            System.exit(16);
        }
        return newRecord;
    }

}
