package com.welbenex.pgm.sort;
import com.welbenex.ecs.exec.BignumType;
import com.welbenex.ecs.exec.Binary;
import com.welbenex.ecs.exec.DisplayH;
import com.welbenex.ecs.exec.DisplayP;
import com.welbenex.ecs.exec.PackedDecimalI;
import com.welbenex.pgm.HSORT;
import com.welbenex.pgm.sort.comparators.FieldComparator;
import com.welbenex.pgm.sort.enums.ExpressionFormat;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Builds OUTFIL HEADER/TRAILER records from control-statement fields; unsupported field forms exit
 * the JVM with return code 16.
 */
public class SortUtils {

	/**
	 * Returns one record per "/" group, each padded or cut to reclen by toRecordLengthByteArray;
	 * null or empty fields give an empty list.
	 */
	public static List<byte[]> getOutfilHeaderTrailer(List<byte[]> fileRecordList, List<String> fields, int reclen, long recordCount, Charset charset, boolean isHeader) {
		List<byte[]> recordsList = new ArrayList<>();
		if (fields == null || fields.isEmpty())
			return recordsList;
		// Each inner list is one output record; "/" fields start a new one and later fields write
		// into the newest.
		List<List<Byte>> currentNewRecord = new ArrayList<>();
		currentNewRecord.add(new ArrayList<>());
		int currentNewRecordIndex = 0;
		for (int index = 0; index < fields.size(); index++) {
			String field = fields.get(index);
			// Order of these checks matters: "5:'X'" must be taken as a positioned literal before
			// the "n:n" and quoted-literal forms below.
			if (field.matches("\\d+:'.*'")) {
				// Positions in the control statement are 1-based; writePos is the 0-based offset.
				int writePos = Integer.parseInt(field.split(":")[0]) - 1;
				String charseq = field.substring(field.indexOf("'") + 1, field.lastIndexOf("'"));
				byte[] byteField = charseq.getBytes(charset);
				addToNewRecord(writePos, currentNewRecord.get(currentNewRecordIndex), byteField);
			} else if (field.matches("^(\\d+:)?&?DATE(\\d+((-|\\+)+\\d+)?|=.*|NS=.*)?")) {
				addDateToNewRecord(currentNewRecord.get(currentNewRecordIndex), field, charset, null);
			} else if (field.matches("^(\\d+:)?&?TIME(\\d+|=\\(.*\\)|NS=\\d+)?")) {
				addTimeToNewRecord(currentNewRecord.get(currentNewRecordIndex), field, charset, null);
			} else if (field.matches("(\\d+:)?COUNT(\\+\\d+)?(=.*(LENGTH=|EDIT=).*)?")) {
				Integer writePos = null;
				if (field.contains(":")) {
					writePos = Integer.parseInt(field.split(":")[0]) - 1; 
				}
				String countStr = String.valueOf(recordCount); 
				if (field.contains("COUNT+")) {
					// split takes a regex, so "COUNT+" means "COUN" then one or more "T"; for
					// "COUNT+5=..." element 1 is "+5=...", which Integer.valueOf accepts as 5.
					int plusVal = Integer.valueOf(field.split("COUNT+")[1].split("=")[0]);
					countStr = String.valueOf(recordCount + plusVal);
				}
				if (field.contains("LENGTH=")) {
					final String mask = field.split("COUNT=")[1].split(",")[0];
					if (field.contains("EDIT=")) {
						int length = Integer.parseInt(field.split("LENGTH=")[1].split(",")[0]);
						String edit;
						// With more than one comma the whole text after EDIT= is kept as the
						// pattern, since the pattern itself may hold commas.
						if (field.chars().filter(c -> c == ',').count() > 1) {
							edit = "(" + field.split("EDIT=")[1] + ")";
						} else {
							edit = "(" + field.split("EDIT=")[1].split(",")[0] + ")";
						}
						byte[] editCount = SortUtils.applyEdit(countStr.getBytes(charset), edit, charset, ExpressionFormat.ZD, "", false); 
						addToNewRecord(writePos, currentNewRecord.get(currentNewRecordIndex), editCount); 
					} else {
						int length = Integer.parseInt(field.split("LENGTH=")[1]);
						// Zero-pads the count on the left, e.g. count 42 with LENGTH=6 gives
						// "000042".
						for (int i = countStr.length(); i < length; i++) {
							countStr = "0" + countStr;
						}
						if (mask.equals("M11")) {
							addToNewRecord(writePos, currentNewRecord.get(currentNewRecordIndex), countStr.getBytes(charset));
						} else {
							SortMessagingService.printToSystemErr("SORT Mask format is not currently implemented: " + field);
							System.exit(16);
						}
					}
				} else if (field.contains("EDIT=")) {
					String edit;
					if (field.chars().filter(c -> c == ',').count() > 1) {
						edit = "(" + field.split("EDIT=")[1] + ")";
					} else {
						edit = "(" + field.split("EDIT=")[1].split(",")[0] + ")";
					}
					byte[] editCount = SortUtils.applyEdit(countStr.getBytes(charset), edit, charset, ExpressionFormat.ZD, "", false);
					addToNewRecord(writePos, currentNewRecord.get(currentNewRecordIndex), editCount); 
				} else {
					// Without LENGTH or EDIT the count is right-justified in 8 characters, e.g. 42
					// gives "      42".
					countStr = String.format("%1$8s", countStr);
					addToNewRecord(writePos, currentNewRecord.get(currentNewRecordIndex), countStr.getBytes(charset)); 
				}
			} else if (field.matches("(/)+")) {
				// Each "/" ends the current record, so "//" yields one empty record between.
				Long count = field.chars().filter(ch -> ch == '/').count();
				for (int i = 0; i < count; i++) {
					currentNewRecord.add(new ArrayList<Byte>());
					currentNewRecordIndex++;
				}
			} else if (field.matches("\\d+(/)")) {
				Long count = Long.valueOf(field.split("/")[0]);
				for (int i = 0; i < count; i++) {
					currentNewRecord.add(new ArrayList<Byte>());
					currentNewRecordIndex++;
				}
			} else if (field.matches("(^\\d*[C](.)*)|(^\\d+:\\d*[C](.)*)")) {
				addCharactersConstantToNewRecord(currentNewRecord.get(currentNewRecordIndex), field, 'C', false, charset, null, false);
			} else if (field.matches("(\\d+:)?(TOTAL|TOT)+=.*")) {
				BigDecimal total = BigDecimal.ZERO;
				Integer writePos = null;
				if (field.contains(":")) {
					writePos = Integer.parseInt(field.split(":")[0]) - 1; 
				}
				String[] params;
				if (field.contains("TOTAL=")) {
					params = field.split("TOTAL=")[1].split(",");
				} else {
					params = field.split("TOT=")[1].split(",");
				}
				int start = Integer.parseInt(params[0]) - 1;
				int offset = Integer.parseInt(params[1]);
				// Any type other than "PD" is summed as zoned decimal, including SFF.
				ExpressionFormat format = params[2].equals("PD") ? ExpressionFormat.PD : ExpressionFormat.ZD;
				// For SFF a "-" or ")" in the field marks it negative and all non-digits are
				// stripped before conversion.
				boolean isSFF = params[2].equalsIgnoreCase("SFF");
				boolean isNegative = false;
				for (byte[] record : fileRecordList) {
					// start and offset are character positions in the decoded record, so a record
					// shorter than start + offset throws.
					String totalStr = new String(record, charset).substring(start, start + offset);
					if (isSFF) {
						isNegative = totalStr.contains("-") || totalStr.contains(")");
						totalStr = totalStr.replaceAll("[^\\d]", "");
					}
					BigDecimal value;
					if (format.equals(ExpressionFormat.PD)) {
						BignumType type = new PackedDecimalI();
						value = FieldComparator.toBigDecimal(type, totalStr.getBytes(charset));
						int scale = value.scale();
						// Scales the packed value back to a whole number, e.g. 12.34 with scale 2
						// becomes 1234.
						BigDecimal multiply = BigDecimal.valueOf(Math.pow(10, scale));
						value = value.multiply(multiply);
					} else {
						value = FieldComparator.toBigDecimal(HSORT.isSignFlagASCII() ? new DisplayP() : new DisplayH(), totalStr.getBytes(charset));
					}
					total = isNegative ? total.subtract(value) : total.add(value);
				}
				byte[] totalValue = String.valueOf(total.stripTrailingZeros()).getBytes(charset);
				if (field.contains("EDIT=")) {
					String edit = "(" + field.split("EDIT=")[1].split(",SIGNS=")[0] + ")";
					String signs = "";
					if (field.contains("SIGNS=")) {
						signs = field.split("SIGNS=")[1];
					} else if ((index + 1) < fields.size()) {
						if (fields.get(index + 1).contains("SIGNS=")) {
							signs = fields.get(index + 1).split("SIGNS=")[1];
							index++;
						}
					}
					totalValue = applyEdit(totalValue, edit, charset, ExpressionFormat.ZD, signs, false);
				} else if (params.length > 3) {
					String mask = params[3];
					String edit = "";
					String signs = "";
					if (mask.equalsIgnoreCase("M5")) {
						// M5 edits with parentheses around negative totals, e.g. -1234 as
						// "(12.34)" with the sign characters from signs.
						edit = "(SI,III,III,III,IIT.TTS)";
						signs = " ,(, ,)";
					} else {
						SortMessagingService.printToSystemErr("Unsupported mask format: " + mask);
						System.exit(16);
					}
					totalValue = applyEdit(totalValue, edit, charset, ExpressionFormat.ZD, signs, true);
				}
				if (field.contains("LENGTH=")) {
					int length = Integer.valueOf(field.split("LENGTH=")[1].split(",")[0]);
					byte[] totalBytes = new byte[length];
					Arrays.fill(totalBytes, (byte) ' ');
					// Shorter values are right-justified in blanks; longer ones keep only their
					// rightmost length bytes.
					if (length > totalValue.length) {
						System.arraycopy(totalValue, 0, totalBytes, length - totalValue.length, totalValue.length);
					} else {
						System.arraycopy(totalValue, totalValue.length - length, totalBytes, 0, length);
					}
					totalValue = totalBytes;
				}
				addToNewRecord(writePos, currentNewRecord.get(currentNewRecordIndex), totalValue); 
			} else if (field.matches("(\\d+:)?&PAGE")) {
				Integer writePos = null;
				if (field.contains(":")) {
					writePos = Integer.parseInt(field.split(":")[0]) - 1; 
				}
				addToNewRecord(writePos, currentNewRecord.get(currentNewRecordIndex), "&PAGE".getBytes(charset)); 
			} else if (field.matches("\\d+")) {
				// A bare number is a record position followed by a length in the next field; it
				// becomes an &RECORD token resolved later by getHeader3.
				Integer integer = Integer.valueOf(field);
				index++;
				String fieldStr = "&RECORD=("+integer+","+Integer.valueOf(fields.get(index))+")";
				addToNewRecord(null, currentNewRecord.get(currentNewRecordIndex), fieldStr.getBytes(charset));
			} else if (field.matches("^'(.*?)'")) {
				addCharactersConstantToNewRecord(currentNewRecord.get(currentNewRecordIndex), field, ' ', false, charset, null, false);
			} else if (field.matches("^S'(.*?)'")) {
				addCharactersConstantToNewRecord(currentNewRecord.get(currentNewRecordIndex), field, 'S', false, charset, null, false);
			} else if (field.matches("^(\\d+)?X")) {
				addCharactersConstantToNewRecord(currentNewRecord.get(currentNewRecordIndex), field, 'X', true, charset, null, false);
			} else if (field.matches("\\d+:\\d+")) {
				int insertPosition = Integer.parseInt(field.split(":")[0]) - 1;
				int startPosition = Integer.parseInt(field.split(":")[1]);
				index++;
				int length = Integer.parseInt(fields.get(index));
				if (fileRecordList.size() > 0) {				
					// Header fields copy from the first record, trailer fields from the last; with
					// no records the field is skipped.
					byte[] record = isHeader ? fileRecordList.get(0) : fileRecordList.get(fileRecordList.size() - 1);
					
					// startPosition is 1-based, so "1:5" then "3" copies record bytes 4 to 6.
					byte[] recordField = Arrays.copyOfRange(record, startPosition - 1, startPosition + length - 1);
					addToNewRecord(insertPosition, currentNewRecord.get(currentNewRecordIndex), recordField);
				}
			} else if (field.matches("\\d+:\\d+'.*'")) {
				int insertPosition = Integer.parseInt(field.split(":")[0]) - 1;
				int repeatCount = Integer.parseInt(field.split(":")[1].split("'")[0]);
				// "n:m'c'" writes the quoted text m times at position n.
				String character = field.split("'")[1].repeat(repeatCount);
				addToNewRecord(insertPosition, currentNewRecord.get(currentNewRecordIndex), character.getBytes(charset));
			} else {			
				SortMessagingService.printToSystemErr("Unsupported HEADER TRAILER format: " + field);
				System.exit(16);
			}
		}
		currentNewRecord.forEach(line -> recordsList.add(SortUtils.toRecordLengthByteArray(line, reclen)));
		return recordsList;
	}

	/**
	 * Resolves only the first &RECORD token; record must hold start + length bytes or arraycopy
	 * throws.
	 */
	public static byte[] getHeader3(byte[] record, byte[] header, Charset charset) {
		// replace the &RECORD=(position,length) token by the record's field value at that position and length.
		String header3Str = new String(header, charset);
		if (header3Str.contains("&RECORD")) {
			int start = Integer.valueOf(header3Str.split("&RECORD=\\(")[1].split("\\)")[0].split(",")[0]) - 1;
			int length = Integer.valueOf(header3Str.split("&RECORD=\\(")[1].split("\\)")[0].split(",")[1]);
			byte[] header3Record = new byte[length];
			System.arraycopy(record, start, header3Record, 0, length);
			header3Str = header3Str.replace("&RECORD=(" + (start + 1) + "," + length+")", new String(header3Record, charset));
		}
		byte [] header3Bytes = header3Str.getBytes(charset);
		return header3Bytes;
	}
	
    /**
     * Returns the byte length written so callers can advance their position.
     */
    private static int addDateToNewRecord(List<Byte> newRecord, String field, Charset charset, Integer position) {
    	Integer writePos = null;
		if (field.contains(":")) {
			writePos = Integer.parseInt(field.split(":")[0]) - 1;
		}
		byte[] strdate = getFormattedDateTime(LocalDateTime.now(), field).getBytes(charset);
		addToNewRecord(writePos, newRecord, strdate);
		return strdate.length;
	}

	// Formats a numeric field through an EDIT pattern (I = digit, T = significant digit, S = sign).
	private static byte[] applyEdit(byte[] byteField, String edit, Charset charset, ExpressionFormat fldFormat, String signs, boolean isMask) {
		// Sign strings default to a single blank: leading positive/negative, then trailing
		// positive/negative.
		String lp = " ";
		String ln = " ";
		String tp = " ";
		String tn = " ";
		boolean isPos = true;
		int maxLength = 0;
		if (signs == null || signs.isBlank()) {
			tn = tp = ln = lp = " ";
		} else {
			if (signs.startsWith("SIGNS=")) {
				// Skips "SIGNS=(" (7 characters) and the closing parenthesis.
				signs = signs.substring(7, signs.lastIndexOf(')'));
			}
			String[] signsList = signs.split(",");
			if (signsList.length > 0 && !signsList[0].isEmpty())
				lp = signsList[0];
			if (signsList.length > 1 && !signsList[1].isEmpty())
				ln = signsList[1];
			if (signsList.length > 2 && !signsList[2].isEmpty())
				tp = signsList[2];
			if (signsList.length > 3 && !signsList[3].isEmpty())
				tn = signsList[3];
		}
		String retVal = "";
		BigDecimal value = null;
		if (fldFormat == ExpressionFormat.PD) {
			BignumType type = new PackedDecimalI();
			value = FieldComparator.toBigDecimal(type, byteField);
			// PD values are rescaled to whole numbers; for masks the width is two digits per
			// packed byte, BI three per byte.
			BigDecimal multiply = BigDecimal.valueOf(Math.pow(10, value.scale()));
			value = value.multiply(multiply);
			if (isMask)
				maxLength = byteField.length * 2;
		} else if (fldFormat == ExpressionFormat.ZD) {
			value = FieldComparator.toBigDecimal(HSORT.isSignFlagASCII() ? new DisplayP(): new DisplayH(), byteField);
		} else {
			BignumType type = new Binary();
			value = FieldComparator.toBigDecimal(type, byteField);
			if (isMask)
				maxLength = byteField.length * 3;
		}
		isPos = (value.compareTo(BigDecimal.ZERO) > -1);
		String field = new String(byteField, charset);
		// A plain numeric field is replaced by its unsigned digits; fields with inner blanks keep
		// their text.
		if ((!field.trim().isBlank() && !field.trim().matches(".*\\s.*")) || fldFormat == ExpressionFormat.PD || (field.trim().isBlank() && fldFormat == ExpressionFormat.BI)) {
			field = value.stripTrailingZeros().abs().toPlainString();
		}
		String leadingSign = "";
		Matcher matcher = Pattern.compile("\\(([^)]+)\\)").matcher(edit);
		String editPattern = "";
		if (matcher.find()) {
			editPattern = matcher.group(1);
			// Field and pattern are both consumed right to left so digits align from the units
			// position.
			Stack<Character> fieldStack = new Stack<>();
			for (char c : field.toCharArray()) {
				fieldStack.push(c);
			}
			Stack<Character> patternStack = new Stack<>();
			for (char c : editPattern.toCharArray()) {
				patternStack.push(c);
			}
			boolean isFirstPatternElement = true;
			while (!patternStack.empty()) {
				char patternElement = patternStack.pop();
				switch (patternElement) {
					case 'I':
						char ch;
						if (!fieldStack.empty()) {
							ch = fieldStack.pop();
							if (!field.isBlank() && ch == ' ') {
								ch = '0';
							} else if (value != null && value.compareTo(BigDecimal.ZERO) == 0) {
								ch = ' ';
							}
						} else
							ch = ' ';
						retVal += ch;
						break;
					case 'S':
						// S as the last pattern character (popped first) takes the trailing sign;
						// as the first character it becomes the leading sign.
						if (isFirstPatternElement) {
							if (isPos)
								retVal = tp + retVal;
							else
								retVal = tn + retVal;
						} else if (patternStack.empty()) {
							if (isPos)
								leadingSign = lp;
							else
								leadingSign = ln;
						} else {
							retVal += patternElement;
						}
						break;
					case 'T':
						if (!fieldStack.empty())
							retVal += fieldStack.pop();
						else 
							retVal += "0";
						break;
					default:
						if (!patternStack.isEmpty() && (patternStack.isEmpty() || patternStack.peek() == 'I') && ((fieldStack.isEmpty() || ((fieldStack.peek() < '0' || fieldStack.peek() > '9') && (field.isBlank() || fieldStack.peek() != ' '))))) {
							retVal += " ";
						} else {
							retVal += patternElement;
						}
						break;
				}
				isFirstPatternElement = false;
			}
		}
		// retVal was built backwards and is reversed here.
		char[] retchars = new StringBuilder(retVal + leadingSign).reverse().toString().toCharArray();
		String shifted = "";
		String blanks = "";
		boolean firstCharFound = false;
		boolean secondCharFound = false;
		// Blanks between the first and second nonblank characters move to the front, pulling a
		// leading sign next to its digits.
		for (int i = 0; i < retchars.length; i++) {
			if (retchars[i] == ' ') {
				if (firstCharFound && !secondCharFound) {
					blanks += retchars[i];
				} else {
					shifted += retchars[i];
				}
			} else {
				if (!firstCharFound) {
					firstCharFound = true;
				} else {
					secondCharFound = true;
				}
				shifted += retchars[i];
			}
		}
		shifted = blanks + shifted;
		if (maxLength > 0) {
			if (shifted.length() > maxLength) {
				shifted = shifted.substring(shifted.length() - maxLength, shifted.length());
			} else {
				shifted = String.format("%-"+ maxLength + "s", shifted);
			}
		}
		return shifted.getBytes(charset);
	}
}
