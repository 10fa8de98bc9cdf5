package com.welbenex.pgm.sort;

import com.welbenex.ecs.exec.BignumType;
import com.welbenex.ecs.exec.Binary;
import com.welbenex.ecs.exec.DisplayH;
import com.welbenex.ecs.exec.DisplayP;
import com.welbenex.ecs.exec.PackedDecimalI;
import com.welbenex.pgm.HSORT;
import com.welbenex.pgm.exception.SumOverflowException;
import com.welbenex.pgm.sort.comparators.FieldComparator;
import com.welbenex.pgm.sort.enums.ExpressionFormat;
import com.welbenex.pgm.sort.expressions.SumExpression;
import com.welbenex.pgm.sort.fields.SortField;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

import javax.xml.bind.DatatypeConverter;

public class SortUtils {

    private static final Logger logger = Logger.getLogger(SortUtils.class.getName());

    /**
     * Common method that is called for the date reformatting feature
     */
    private static String getFormattedDateTime(LocalDateTime dateTime, String field) {
        // Everything from "DATE" onwards picks the format, so any prefix before it is ignored.
        String format = field.substring(field.indexOf("DATE"));
        DateTimeFormatter dtf = null;
        if (format.equalsIgnoreCase("DATE")) {
            dtf = DateTimeFormatter.ofPattern("MM/dd/yy");
            return dtf.format(dateTime);
        } else if (format.equalsIgnoreCase("DATE1")) {
            dtf = DateTimeFormatter.ofPattern("yyyyMMdd");
            return dtf.format(dateTime);
        }
        else if (format.startsWith("DATE1")) {
            dtf = DateTimeFormatter.ofPattern("yyyyMMdd");
            // The text after DATE1 is a sign and a day count, e.g. DATE1-7 moves the date 7 days
            // back and DATE1+3 moves it 3 days forward.
            String sign = format.split("DATE1")[1].substring(0,1);
            long offsetDays = Long.valueOf(format.split("DATE1")[1].substring(1));

            switch (sign) {
                case "-":
                    return dtf.format(dateTime.minusDays(offsetDays));
                case "+":
                    return dtf.format(dateTime.plusDays(offsetDays));
                default:
                    SortMessagingService.printToSystemErr("Unsupported DATE1 operation: "+ sign);
                    System.exit(16);
            }
            // DATE2 is a date of format yyyyMM
        } else if (format.equalsIgnoreCase("DATE2")) {
            dtf = DateTimeFormatter.ofPattern("yyyyMM");
            return dtf.format(dateTime);
            // The DATE3 pattern format is: yyyyddd
        } else if (format.equalsIgnoreCase("DATE3")) {
            dtf = DateTimeFormatter.ofPattern("yyyy");
            DecimalFormat df = new DecimalFormat("000");
            // Day of year padded to three digits, e.g. day 5 gives "005", so DATE3 is always 7
            // characters.
            String dayOfYear = df.format(Long.parseLong(DateTimeFormatter.ofPattern("D").format(dateTime)));
            return dtf.format(dateTime)+dayOfYear;
            // The DATE4 pattern format is: yyyy-MM-dd-HH.mm.ss
        } else if (format.equalsIgnoreCase("DATE4")) {
            dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd-HH.mm.ss");
            return dtf.format(dateTime);
        } else if (format.equalsIgnoreCase("DATE5")) {
            // takes 26 characters in the form:yyyy-mm-dd-hh.mm.ss.ssssss
            dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd-HH.mm.ss.nn");
            String str = dtf.format(dateTime);
            // the fraction part has a variable length, so it is normalised to 26 characters
            if (str.length() > 26) {
                str = str.substring(0,26);
            } else if (str.length() < 26) {
                str = String.format("%-26s", str).replace(' ', '0');
            }
            return str;
        } else if (format.equalsIgnoreCase("DATE=MD4/")) {
            dtf = DateTimeFormatter.ofPattern("MM/dd/yyyy");
            return dtf.format(dateTime);
        }
        else if (format.startsWith("DATENS")) {
            if (!format.contains("=")) {
                dtf = DateTimeFormatter.ofPattern("yyMMdd");
                return dtf.format(dateTime);
            }
            String dateFormat = format.split("=")[1];
            if (dateFormat.equalsIgnoreCase("DMY")) {
                dtf = DateTimeFormatter.ofPattern("ddMMyy");
                return dtf.format(dateTime);
            } else if (dateFormat.equalsIgnoreCase("4MD")) {
                dtf = DateTimeFormatter.ofPattern("yyyyMMdd");
                return dtf.format(dateTime);
            } else {
                SortMessagingService.printToSystemErr("Unsupported DATENS format: "+dateFormat);
                System.exit(16);
            }
        } else if (format.startsWith("DATE=(")) {
            // builds the pattern from the ordering letters and the delimiter, e.g. DATE=(MD4/)
            format = format.substring(6, format.indexOf(')'));
            String fmt = "";
            char delim = format.charAt(3);
            // Only the first three characters are read; the third (i == 2) gets no delimiter after
            // it.
            for (int i = 0; i < format.length() - 1; i++) {
                char ch = format.charAt(i);
                switch (ch) {
                    case 'D':  // "dd"
                        fmt += "dd"+ (i == 2? "" : delim);
                        break;
                    case 'Y':  // "yy"
                        fmt += "yy"+ (i == 2? "" : delim);
                        break;
                    case 'M': // "MM"
                        fmt += "MM"+ (i == 2? "" : delim);
                        break;
                    case '4': // "yyyy"
                        fmt += "yyyy"+ (i == 2? "" : delim);
                        break;
                }
            }
            dtf = DateTimeFormatter.ofPattern(fmt);
            return dtf.format(dateTime);
        } else {
            SortMessagingService.printToSystemErr("SORT SYSIN Date Format is not currently implemented:"+field);
            System.exit(16);
        }
        // Reached only after System.exit, so callers never get null back from a completed branch.
        return null;
    }

    private static int addTimeToNewRecord(List<Byte> newRecord, String field, Charset charset, Integer position) {
        byte[] strdate = new byte[0];
        String format = field.substring(field.indexOf("TIME"));
        DateTimeFormatter dtf = null;
        LocalDateTime now = LocalDateTime.now();
        if (format.equalsIgnoreCase("TIME")) {
            dtf = DateTimeFormatter.ofPattern("HH:mm:ss");
            strdate = dtf.format(now).getBytes(charset);
        } else if (format.equalsIgnoreCase("TIME1")) {
            dtf = DateTimeFormatter.ofPattern("HHmmss");
            strdate = dtf.format(now).getBytes(charset);
        } else if (format.startsWith("TIMENS=")) {
            String timeFormat = format.split("=")[1];
            // The 12-hour form adds an AM/PM marker, so it is longer than the 24-hour form.
            if (timeFormat.equals("12"))
                dtf = DateTimeFormatter.ofPattern("hhmmss a");
            else if (timeFormat.equals("24"))
                dtf = DateTimeFormatter.ofPattern("HHmmss");
            else {
                SortMessagingService.printToSystemErr("Incorrect &TIMENS format: "+timeFormat);
                System.exit(16);
            }
            strdate = dtf.format(now).getBytes(charset);
        } else {
            SortMessagingService.printToSystemErr("SORT TIME Format is not currently implemented:"+field);
            System.exit(16);
        }
        addToNewRecord(position, newRecord, strdate);
        return strdate.length;
    }

    private static int addCharactersConstantToNewRecord(List<Byte> newRecord, String field, char constant, boolean isBlankSpaceConstant, Charset charset, Integer position, boolean keepHexValues) {
        int cPosition = 0;
        // For a blank constant, cPosition stays 0 and no count or position is parsed.
        if (constant != ' ') // keep in mind that here 'X' is valid
            cPosition = field.indexOf(constant); // this is the character position of the field that we need to consider

        int numberOfTimes = 1;
        byte[] constantByteValue = null;
        /*
         * position 1 being the first character of the string, 2 the 2nd,...
         * This convention must be used consistently for start, end, length
         * */
        Integer startPosition = position;
        int padding = 0;
        try {
            /* This allows TO n[:m]CX'0''1' where n the start integer position
                               and m the repetition count
             -------------------------------------------------------------------------------------------------------- */
            if (cPosition > 0) {
                if (field.indexOf(':') != -1) { // check for the specific integer position starting pos field
                    /*
                     * We have 2 cases here
                     * case 1: TO nC'abc' : repeat n times the same character 'abc'
                     * case 2: TO n:mC'abc' : insert in position n  the character 'abc' m times
                     * */
                    if (startPosition == null) // for the first instance make sure to use 0 so it is not null
                        startPosition = 0;
                    // now we absorb the starting value n, but we keep in mind the size of the array so that we insert it in proper positions
                    startPosition += (Integer.valueOf(field.split(":")[0]) - 1);
                    // check whether it is exceeding the latest length
                    if (startPosition > newRecord.size())
                        padding = startPosition - newRecord.size();
                    // When ':' sits just before the constant letter, no count is given and the
                    // constant is written once.
                    if (field.indexOf(':') != cPosition - 1)
                        numberOfTimes = Integer.parseInt(field.substring(field.indexOf(':') + 1, cPosition));
                } else // CASE 1 where we repeat the pattern
                    numberOfTimes = Integer.parseInt(field.substring(0, cPosition));
            }
            // Blank spaces are always appended at the record's end, whatever start position was
            // parsed.
            if (isBlankSpaceConstant) {
                byte[] blankSpaces = new byte[numberOfTimes];
                Arrays.fill(blankSpaces, (byte) 0x20);
                addToNewRecord(null, newRecord, blankSpaces);
                return numberOfTimes;
            }
            String characterValue = field.substring(field.indexOf('\'') + 1, field.lastIndexOf('\''));
            if (constant == 'X') { // the hexadecimal case
                // keepHexValues writes the decoded bytes unchanged; otherwise they are read as
                // IBM-273 text and re-encoded in the target charset.
                if (keepHexValues)
                    constantByteValue = DatatypeConverter.parseHexBinary(characterValue); // this is the final hex value
                else {
                    try {
                        constantByteValue = new String(DatatypeConverter.parseHexBinary(characterValue),
                                "IBM-273").getBytes(charset);
                    } catch (UnsupportedEncodingException e) {
                        logger.warning("There is a problem with parsing a constant hexadecimal value to ebcidic");
                        constantByteValue = new byte[0];
                    }
                }
            } else // this is simple copy of the source list from the startingPosition index
                constantByteValue = characterValue.getBytes(charset);
            // now we do the proper insertion

            for (int num = numberOfTimes; num > 0; num--) {
                addToNewRecord(startPosition, newRecord, constantByteValue);
                if (startPosition != null)
                    startPosition += constantByteValue.length;

            }
        }catch (NumberFormatException exc) {
            SortMessagingService.printToSystemErr("NUMBER FORMAT ERROR DURING SYMBOL SUBSTITUTION FOR THE FIELD: "+field);
            System.exit(16);
        }catch ( StringIndexOutOfBoundsException exc) {
            SortMessagingService.printToSystemErr("INDEX ERROR DURING SYMBOL SUBSTITUTION FOR THE FIELD: "+field);
            System.exit(16);
        }
        catch (Exception exc) {
            SortMessagingService.printToSystemErr("ERROR DURING SYMBOL SUBSTITUTION FOR THE FIELD: "+field);
            System.exit(16);
        }
        // The number of bytes added: repeats times constant length, plus any space padding, e.g. 3
        // repeats of a 2-byte constant after 4 pad bytes gives 10.
        return  (numberOfTimes * constantByteValue.length+padding);
    }

    /** Overwrites a currentLine from its 'position' with another byte array
     *
     * @param writePos the starting position
     * @param oldRecord the byte array that will be overwritten
     * @param byteField the byte array that will be used to overwrite the currentLine
     * @return the overwritten currentLine
     */
    private static byte[] overWriteRecord(Integer writePos, byte[] oldRecord, byte[] byteField) {
        byte[] newRecord;
        // A field reaching beyond the record's end makes a new array padded with spaces, so
        // callers must use the returned array rather than the one they passed in.
        if (writePos + byteField.length > oldRecord.length) {
            newRecord = oldRecord;
            newRecord = new byte[writePos + byteField.length];
            Arrays.fill(newRecord, (byte) 0x20);
            System.arraycopy(oldRecord, 0, newRecord, 0, oldRecord.length);
            oldRecord = newRecord;
        }
        // overWrite the data (the record was extended above if byteField reaches beyond its end)
        int i = writePos;
        for (int j = 0; j < byteField.length; j++) {
            oldRecord[i] = byteField[j];
            i++;
        }
        return oldRecord;
    }

    /** Adds an array of byte to an existing newRecord from position
     *
     * @param insertPos the position where the array of bytes will be added
     * @param newRecord the existing array of bytes that will be expanded
     * @param byteField the byte array that should be added
     */
    private static void addToNewRecord(Integer insertPos, List<Byte> newRecord, byte[] byteField) {
        if (insertPos == null) {
            for (byte b : byteField) {
                newRecord.add(b);
            }
            return;
        } else {
            // Only a position past the end adds spaces; a position inside the record is not an
            // insert point, and the bytes are still appended at the end.
            int padding = insertPos - newRecord.size();
            /* pad the remaining of the Old record with 0x20 and place at the end the value*/
            while (padding > 0) {
                newRecord.add((byte) 0x20);
                padding--;
            }
            for (byte b : byteField) {
                newRecord.add(b);
            }
        }
    }

    public static List<Byte> toByteList(byte[] byteField) {
        List<Byte> byteList = new ArrayList<>();
        for (byte b : byteField) {
            byteList.add(b);
        }
        return byteList;
    }

    public static byte[] toPrimitiveByteArray(List<Byte> newRecord) {
        /*
         * The Byte[] is simply taken from the newRecord. There is no length validation
         *
         * */
        byte[] result = new byte[newRecord.size()];
        int i = 0;
        for (Byte b : newRecord) {
            result[i++] = b;
        }
        return result;
    }

    /**
     * Merges all byte arrays from a list of byte arrays into a single contiguous byte array
     *
     * @param byteArrayList A list of byte arrays
     * @return A merged byte array
     */
    public static byte[] listToPrimitiveByteArray(List<byte[]> byteArrayList) {
        // Pre-allocate array based on first array in list
        byte[] first = byteArrayList.get(0);
        int totalLength = first.length;
        for (int i = 1; i < byteArrayList.size(); i++) {
            byte[] array  = byteArrayList.get(i);
            totalLength += array.length;
        }
        byte[] result = Arrays.copyOf(first, totalLength);

        int offset = first.length;
        for (int i = 1; i < byteArrayList.size(); i++) {
            byte[] array  = byteArrayList.get(i);
            System.arraycopy(array, 0, result, offset, array.length);
            offset += array.length;
        }
        return result;
    }

    public static byte[] toRecordLengthByteArray(List<Byte> newRecord, int recordLength) {
        // The result is always recordLength bytes: longer content is cut and shorter content is
        // right-padded with spaces.
        byte[] result = new byte[recordLength];
        Arrays.fill(result, (byte) 0x20);
        for(int i=0; i< Math.min(recordLength, newRecord.size()); i++)
            result[i]=newRecord.get(i);
        return result;
    }

    /**
     * Returns the result of summing fields from a sorted file,
     * the result is *NOT SORTED*.
     *
     * @param outputFile Output file of the sort
     * @param recordLength Record length
     * @param parsedSumFields List of sum (field-start, field-length, field-format) arguments
     * @param sortFieldSpecs List of sort fields used in then sort
     * @param signFlag sign flag
     * @return List of summed records
     * @throws IOException - If something goes wrong with reading the input file
     */
    public static List<byte[]> getSummedRecords(File outputFile, int recordLength,
                                                  List<String> parsedSumFields,
                                                  List<SortField> sortFieldSpecs,
                                                HSORT.SignFlag signFlag) throws IOException {
        SortMessagingService.printToSystemOut("Perform SUM");
        List<byte[]> summedResult = new ArrayList<>();
        boolean isSumFieldNone = false;
        // One entry is read as a SUM without sum fields: no expressions are built and the sums
        // stay empty, so each group of equal keys is reduced to its first record unchanged.
        if(parsedSumFields ==null || parsedSumFields.size() ==1)
            isSumFieldNone=true;
        List<SumExpression> sumExpressions = SortUtils.getSumExpressions(parsedSumFields);

        try(InputStream inputStream = new FileInputStream(outputFile)) {
            byte[] currentRecord = new byte[recordLength];

            // Read first record and create its summary values
            int read = inputStream.read(currentRecord);
            if(read == -1) return summedResult; //no records to sum
            // The buffer currentRecord is reused by every read, so the group's first record must
            // be its own copy, or the next read would overwrite it.
            byte[] firstRecord = Arrays.copyOf(currentRecord, recordLength);
            BigDecimal[] currentSumByFields;
            if(parsedSumFields == null) {
                currentSumByFields = new BigDecimal[0];
            } else if(parsedSumFields.get(parsedSumFields.size()-1).startsWith("FORMAT")){
               // With a trailing FORMAT entry the rest is start,length pairs, so 6,4,8,4,FORMAT=BI
               // (5 entries) gives 5/2 = 2 sums.
               currentSumByFields = new BigDecimal[parsedSumFields.size()/2]; // start,length pairs followed by a common FORMAT, e.g. 6,4,8,4,FORMAT=BI
            } else{
                // Triples of start,length,format, so 1,5,ZD,11,5,ZD gives 2 sums.
                currentSumByFields = new BigDecimal[parsedSumFields.size()/3]; // These fields are always divisible by 3
            }
            setInitialSumFromFirstRecordFields(firstRecord, currentSumByFields, sumExpressions, signFlag);

            // Compare current record with all the subsequent records
            while((read = inputStream.read(currentRecord)) != -1) {
                // Each record is compared with the group's first record, not with the one just
                // before it.
                if(areRecordsEqualOnSortFields(firstRecord, currentRecord, sortFieldSpecs)) { // add fields to sum
                    if(!isSumFieldNone) {
                        addCurrentRecordNumFieldsToSum(currentRecord, currentSumByFields, sumExpressions, signFlag);
                    }
                } else { // change first record to current record version to compare with and add sum into previous first record
                    // A key change closes the group: its sums are written into its first record
                    // before the record is stored, and the sum array is then reused for the next
                    // group.
                    updateFirstRecordWithSummedFields(firstRecord, currentSumByFields, sumExpressions, signFlag);
                    summedResult.add(firstRecord);
                    // Create new first record
                    firstRecord = Arrays.copyOf(currentRecord, recordLength);
                    // This overwrites every slot of the reused array, so sums never carry over
                    // between groups.
                    setInitialSumFromFirstRecordFields(firstRecord, currentSumByFields, sumExpressions, signFlag);
                }
            }
            // The last group has no following key change, so it is closed here; a non-empty file
            // always yields at least one record.
            updateFirstRecordWithSummedFields(firstRecord, currentSumByFields, sumExpressions, signFlag);
            summedResult.add(firstRecord); //the last first record is always added
        }
        return summedResult;
    }

    private static void setInitialSumFromFirstRecordFields(byte[] firstRecord,
                                                            BigDecimal[] currentSumByFields,
                                                            List<SumExpression> sumExpressions,
                                                           HSORT.SignFlag signFlag) {
        for(int i=0; i< sumExpressions.size(); i++) {
            SumExpression sumExpression = sumExpressions.get(i);
            BigDecimal value = SortUtils.toBigDecimalByPositionAndFormat(
                    firstRecord, sumExpression.start, sumExpression.end, sumExpression.format, signFlag);
            currentSumByFields[i] = value;
        }
    }

    private static void addCurrentRecordNumFieldsToSum(byte[] currentRecord,
                                                        BigDecimal[] currentSumByFields,
                                                        List<SumExpression> sumExpressions,
                                                       HSORT.SignFlag signFlag) {
        for(int i=0; i< sumExpressions.size(); i++) {
            SumExpression sumExpression = sumExpressions.get(i);
            BigDecimal oldValue = currentSumByFields[i];
            BigDecimal value = SortUtils.toBigDecimalByPositionAndFormat(
                    currentRecord, sumExpression.start, sumExpression.end, sumExpression.format, signFlag);
            currentSumByFields[i] = oldValue.add(value);
        }
    }

    private static void updateFirstRecordWithSummedFields(byte[] firstRecord,
                                                    BigDecimal[] currentSumByFields,
                                                    List<SumExpression> sumExpressions,
                                                          HSORT.SignFlag signFlag) {
        for(int i=0; i< sumExpressions.size(); i++) {
            SumExpression sumExpression = sumExpressions.get(i);
            // end is exclusive, so a field at start 10, end 15 has length 5.
            int fieldLength = sumExpression.end - sumExpression.start;
            byte[] currentSum;
            if(sumExpression.format == ExpressionFormat.ZD) {
                if(HSORT.isSignFlagASCII()) {
                    currentSum = new DisplayP(currentSumByFields[i].longValue()).getBytes();
                } else {
                    currentSum = new DisplayH(currentSumByFields[i].longValue()).getBytes();
                }
                // Zoned results lose their leading '0' bytes here and get them back from the
                // padding below; an all-zero sum becomes empty and is then filled entirely with
                // '0'.
                currentSum = SortUtils.extractLeadingZeros(currentSum);
            } else if(sumExpression.format == ExpressionFormat.PD) {
                currentSum = toPackedDecimalByteArray(currentSumByFields[i].unscaledValue().toString(), fieldLength);
            } else if(sumExpression.format == ExpressionFormat.FI) {
                currentSum = toSignedFixedPoint(currentSumByFields[i].unscaledValue().toString(), fieldLength);
            } else {
                throw new IllegalArgumentException("Unsupported expression format!");
            }
            // Smaller results are right-aligned, e.g. a 3-byte sum in a 5-byte field becomes two
            // '0' bytes followed by the sum; a result longer than the field is treated as
            // overflow.
            if(currentSum.length == fieldLength) {
                SortUtils.replacePartOfByteArray(firstRecord, sumExpression.start, currentSum);
            } else if(currentSum.length < fieldLength) { //if its smaller, then padd with zeroes
                byte[] leadingZeros = new byte[fieldLength - currentSum.length];
                Arrays.fill(leadingZeros, (byte)'0');
                SortUtils.replacePartOfByteArray(firstRecord, sumExpression.start, leadingZeros);
                SortUtils.replacePartOfByteArray(firstRecord, sumExpression.start + (fieldLength - currentSum.length), currentSum);
            } else {
                throw new SumOverflowException("OVERFLOW DURING SUMMATION - RC=16");
            }
        }
    }

    private static byte[] extractLeadingZeros(byte[] arr) {
        int len = arr.length;
        int firstNonZero;
        // Stops at the first byte that is not the character '0'; if every byte is '0' the result
        // is an empty array.
        for(firstNonZero = 0; firstNonZero < len && arr[firstNonZero] == (byte)'0';) {
            firstNonZero++;
        }
        return Arrays.copyOfRange(arr, firstNonZero, arr.length);
    }

    private static BigDecimal toBigDecimalByPositionAndFormat(byte[] record, int startIndex, int endIndex, ExpressionFormat format, HSORT.SignFlag signFlag) {
        byte[] value = Arrays.copyOfRange(record, startIndex, endIndex);
        // FI is decoded before the switch, so it never reaches the default branch.
        if(format == ExpressionFormat.FI){
            return convertFItoBigDecimal(value);
        }
        BignumType bignum;
        switch (format) {
            case BI:
                bignum = new Binary();
                break;
            case ZD:
                // ZD and PD bytes are validated before decoding, so malformed data stops the SUM
                // with an exception.
                if (!isValidZonedDecimal(value)) {
                    throw new IllegalArgumentException("Error: Data is not in the correct format!");
                }
                // The zoned sign dialect comes from the global HSORT setting, not from the
                // signFlag argument.
                bignum = HSORT.isSignFlagASCII() ? new DisplayP() : new DisplayH();
                break;
            case PD:
                if (!isValidPackedDecimal(value)) {
                    throw new IllegalArgumentException("Error: Data is not in the correct format!");
                }
                bignum = new PackedDecimalI();
                break;
            default:
                throw new IllegalArgumentException("Sum field format is invalid! Possible formats: BI, ZD, PD, but received: " + format);
        }
        return FieldComparator.toBigDecimal(bignum, value);
    }

    /**
     * Generate a list of SumExpression objects from a list of arguments
     * 1st sample is from the Sum FIELDS=(1,5,ZD,11,5,ZD,16,5,ZD)
     * 2nd is from  SUM FIELDS=(6,4,8,4,FORMAT=BI)
     *
     * @param parsedSumFields List of sum (field-start, field-length, field-format) arguments
     * @return List of sum expressions representing sum arguments
     */
    public static List<SumExpression> getSumExpressions(List<String> parsedSumFields) {
        // A null list or a single entry (a SUM without fields) gives no expressions.
        if(parsedSumFields == null || parsedSumFields.size() ==1) return new ArrayList<>();
        String lastField = parsedSumFields.get(parsedSumFields.size()-1);
        String commonFormat = null;
        // A trailing FORMAT=xx applies one format to every start,length pair and is dropped from
        // the list before the pairs are read.
        if(lastField.startsWith("FORMAT=")) {
            commonFormat = lastField.split("=")[1]; //takes for example BI
            parsedSumFields = parsedSumFields.subList(0, parsedSumFields.size()-1);
        }
        List<SumExpression> sumExpressions = new ArrayList<>();
        if(commonFormat==null) {   // SUM FIELDS=(1,5,ZD)
            if(parsedSumFields.size()%3 != 0)
                throw new IllegalArgumentException("Parsed sum fields doesn't have the right size - must be divisible by 3");
            for(int i=0; i<parsedSumFields.size(); i+=3) {
                SumExpression sumExpression = new SumExpression();
                // Sort positions are 1-based and end is exclusive, so "1,5" gives start 0 and end
                // 5.
                sumExpression.start = Integer.parseInt(parsedSumFields.get(i)) -1;//in java the indexes start from 0
                sumExpression.end = sumExpression.start + Integer.parseInt(parsedSumFields.get(i+1));
                sumExpression.setFormat(parsedSumFields.get(i+2));
                sumExpressions.add(sumExpression);
            }
        }
        else { // SUM FIELDS=(6,4,8,4,FORMAT=BI)
            if (parsedSumFields.size() % 2 != 0)
                throw new IllegalArgumentException("Parsed sum fields doesn't have the right size - must be divisible by 2");
            for (int i=0; i<parsedSumFields.size(); i+=2) {
                SumExpression sumExpression = new SumExpression();
                // keep in mind JAVA indexes start from 0 but sort positions from 1
                sumExpression.start = Integer.parseInt(parsedSumFields.get(i)) - 1;
                sumExpression.end = sumExpression.start + Integer.parseInt(parsedSumFields.get(i + 1));
                sumExpression.setFormat(commonFormat);
                sumExpressions.add(sumExpression);
            }
        }
        return sumExpressions;
    }

    private static boolean areRecordsEqualOnSortFields(byte[] firstRecord, byte[] secondRecord, List<SortField> sortFieldSpecs) {
        for(SortField fieldSpec : sortFieldSpecs) {
            // SortField.start is 1-based; an empty sortFieldSpecs makes every pair of records
            // equal, which merges the whole file into one record.
            for(int i=fieldSpec.start -1; i< fieldSpec.start +fieldSpec.length -1; i++) {
                if(firstRecord[i] != secondRecord[i])
                    return false;
            }
        }
        return true;
    }

}
