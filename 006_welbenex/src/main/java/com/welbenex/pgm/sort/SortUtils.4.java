package com.welbenex.pgm.sort;

import com.welbenex.pgm.sort.conditions.IncludeCondition;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SortUtils {

    private static  Map<Integer,Long> groupIdNum;
    private static Map<Integer,byte[]> groupHeader;
    private static Long groupSeqNum;
    
    public enum OutRecType {
        Numeric, Character, Hexadecimal, Date, Time, ColPos, IfThen, SeqNum, NewLine, Other
    }
    
    public static Map<String,Object> handleIfThenPattern(byte[] oldRecord,
			List<String> inRecOutRecFields, List<String> InrecparseFields,
			int[] newLength, Charset charset, String field, List<Byte> newRecord,
			Integer groupIndex, Boolean hitNext, int i, Integer lrecl, boolean matched) {
		Boolean matching = false;
    	String condition = field.substring(field.lastIndexOf("=") + 1);
    	if ("INIT".equals(condition)) {
    		matching = true;
    		String operation = inRecOutRecFields.get(++i);
    		newRecord = performIfThenOperation(operation, inRecOutRecFields, oldRecord, charset, newLength);
    	} else if ("GROUP".equals(condition)) {
    		groupIndex++;
    		String pushString = null;
    		pushString = getFieldByKeyAfterIndex(inRecOutRecFields, i, "PUSH");
    		String beginString = getFieldByKeyAfterIndex(inRecOutRecFields, i, "BEGIN");
    		if (beginString != null) {
    			String beginConditions = beginString.substring(beginString.indexOf('(')+1, beginString.lastIndexOf(')'));
    			// The regex splits on commas that lie outside single-quoted literals, so a quoted
    			// constant containing a comma stays one condition.
    			List<IncludeCondition> beginList = SortSysInParser.getConditions(Arrays.asList(beginConditions.split(",(?=(?:[^\\\']*\\\'[^\\\']*\\\')*[^\\\']*$)")), "" , 0);
    			if (isConditionApplied(oldRecord, beginList, true, charset)) {   			    				 
    				matching = true;
					// save record as the group header
    				groupHeader.put(groupIndex, java.util.Arrays.copyOf(oldRecord,oldRecord.length));
    				// Counts how many groups have started at this index; the first BEGIN match
    				// gives 1, each later one adds 1.
    				groupIdNum.put(groupIndex, null == groupIdNum.get(groupIndex) ? 1 : groupIdNum.get(groupIndex) + 1 );
    				// The sequence restarts per group; pushValues increments before formatting, so
    				// the header record gets sequence 1.
    				groupSeqNum = 0L;
    				byte[] response = pushValues(pushString, oldRecord,groupIndex);
    				newRecord = toByteList(response);
				}
				else if (groupHeader.size() > groupIndex && groupHeader.get(groupIndex) != null) {
					String endString = getFieldByKeyAfterIndex(inRecOutRecFields, i, "END");
					if (endString != null) {
						String endConditions = endString.substring(endString.indexOf('(')+1, endString.lastIndexOf(')'));
						// END conditions split on every comma, so a quoted literal containing a
						// comma is broken apart here, unlike BEGIN.
						List<IncludeCondition> endList = SortSysInParser.getConditions(Arrays.asList(endConditions.split(",")), "" , 0);
						if (isConditionApplied(oldRecord, endList, true, charset)) {   
							matching = true;
			                //check PUSH and push 
							byte[] response = pushValues(pushString, oldRecord,groupIndex);
							// Clearing the header ends the group, so following records fall to the
							// unchanged branch until BEGIN matches again.
							groupHeader.put(groupIndex, null);
							groupSeqNum = 0L;			             
							newRecord = toByteList(response);
						} else {
							byte[] response = pushValues(pushString, oldRecord,groupIndex);
							newRecord = toByteList(response);
						}
					} else {
						byte[] response = pushValues(pushString, oldRecord,groupIndex);
						newRecord = toByteList(response);
					}
				} else {
					newRecord = toByteList(oldRecord);
				}
    		}	    		
		} else if ("NONE".equals(condition)) {
		    String operation = inRecOutRecFields.get(++i);
			// NONE applies only when no earlier IFTHEN condition matched this record.
			if (!matched) newRecord = performIfThenOperation(operation, inRecOutRecFields, oldRecord, charset, newLength);
		} else if (condition.contains("(") && condition.contains(")")) {
			String conditions = condition.substring(condition.indexOf('(')+1, condition.lastIndexOf(')'));			
			String operation = inRecOutRecFields.get(++i);
			boolean lineHitNext = false;
			//check for next field 
			if (i + 1 < inRecOutRecFields.size() && inRecOutRecFields.get(i + 1).contains("HIT=NEXT")) {
    			lineHitNext = true; 				
				i++;
			}
			List<IncludeCondition> conditionList = SortSysInParser.getConditions(Arrays.asList(conditions.split(",(?=(?:[^\\\']*\\\'[^\\\']*\\\')*[^\\\']*$)")), "" , 0);
			// A condition line is applied only while hitNext is still true; a match then replaces
			// hitNext with whether this line itself carried HIT=NEXT, so a match without it stops
			// later condition lines.
			if (hitNext && isConditionApplied(oldRecord, conditionList, true, charset)) {
				matching = true;
				newRecord = performIfThenOperation(operation, inRecOutRecFields, oldRecord, charset, newLength);
				hitNext = lineHitNext;
			} else {
	    		// no match, so output old record unchanged
    			newRecord = toByteList(oldRecord);
	    	}
		}
		// Short records are padded with spaces up to lrecl; longer ones are left as they are.
		if (newRecord.size() < lrecl) {
			byte[] blankSpaces = new byte[lrecl - newRecord.size()];
			Arrays.fill(blankSpaces, (byte) 0x20);  // 0x20 is the space character in ASCII
			addToNewRecord(null, newRecord, blankSpaces);		            			    	    				    	   
	    }
    	// Callers read the final length through this one-element array.
    	newLength[0] = newRecord.size();
    	Map<String,Object> response = new HashMap <String,Object> ();
    	response.put("hitNext", hitNext);
    	response.put("groupIndex", groupIndex);
    	response.put("newRecord", newRecord);
    	// i is returned because INIT, NONE and condition branches advance past the operation field
    	// they consumed.
    	response.put("i", i);
    	response.put("matched", matching);
		return response;
	}

	private static List<Byte> performIfThenOperation(String operation, List<String> inRecOutRecFields, byte[] oldRecord,
			Charset charset, int[] newLength) {
		if (operation.startsWith("BUILD")) {
		    List<String> buildConditions = Arrays.asList(operation.substring(operation.indexOf('(') + 1, operation.lastIndexOf(')')).split(",(?=(?:[^']*'[^']*')*[^']*$)"));
		    oldRecord = manipulateRecord(oldRecord, buildConditions, null, newLength, charset);
		    newLength[0] = oldRecord.length;
		    return toByteList(oldRecord);
		} else if (operation.startsWith("OVERLAY")) {
			List<String> overlayConditions = Arrays.asList(operation.substring(operation.indexOf('(') + 1, operation.lastIndexOf(')')).split(",(?=(?:[^']*'[^']*')*[^']*$)"));
		    oldRecord = overLayRecord(oldRecord, overlayConditions, charset);
		    newLength[0] = oldRecord.length;
		    return toByteList(oldRecord);
		} else if (operation.startsWith("FINDREP")) {
			List<String> findRepConditions = Arrays.asList(operation.substring(operation.indexOf('(') + 1, operation.lastIndexOf(')')).split(",(?=(?:[^']*'[^']*')*[^']*$)"));
		    oldRecord = findRepRecord(oldRecord, findRepConditions, newLength, charset);
		    newLength[0] = oldRecord.length;
		    return toByteList(oldRecord);
		} else {
		    // Handle unsupported operation
	        SortMessagingService.printToSystemErr("Unsupported IFTHEN statement format: " + operation);
	        // Exits the process with return code 16; the null return below is never reached.
	        System.exit(16);
		}		
		return null;
	}
	 private static String getFieldByKeyAfterIndex(List<String> inRecOutRecFields, int i, String key) {
		// Searches from i to the end of the list, so a key in a later IFTHEN clause can be found
		// too.
		for (int j = i; j < inRecOutRecFields.size(); j++) {
			if (inRecOutRecFields.get(j).contains(key)) {
				return inRecOutRecFields.get(j);
			}
		}
		return null;	
	}
	public static byte[] pushValues(String pushString, byte[] oldRecord, int groupIndex) {
		if (pushString != null) {
			String pushConditions = pushString.substring(pushString.indexOf('(')+1, pushString.lastIndexOf(')'));
			List<String> pushList = Arrays.asList(pushConditions.split(","));
			int psize = pushList.size();
			for (int pi = 0; pi < psize; pi++) {
				String pushCondition =  pushList.get(pi);
				// Position pairs take the next list entry as the length; with a header of
				// "ABCDEFGH", 5:3,2 copies "CD" into columns 5 and 6.
				if (pushCondition.matches("\\d+:\\d+") && null != groupHeader.get(groupIndex)) {
					int insertPosition = Integer.parseInt(pushCondition.split(":")[0]) -1;
					int startPosition = Integer.parseInt(pushCondition.split(":")[1]);
					int length = Integer.parseInt(pushList.get(++pi));
					// Positions are 1-based; a range beyond the header length throws.
					byte[] byteField = Arrays.copyOfRange(groupHeader.get(groupIndex), startPosition -1, startPosition + length -1);
					overWriteRecord(insertPosition, oldRecord, byteField);
				} 	
				else if (pushCondition.matches("\\d+:ID=.*") && null != groupIdNum.get(groupIndex)) {
					int insertPosition = Integer.parseInt(pushCondition.split(":")[0]) -1;
					int idNumlen = Integer.parseInt(pushCondition.split("ID=")[1]);
					// The group number is zero-padded to the ID width, e.g. ID=3 with group 7
					// writes "007".
					String newvalue = String.format("%0" + idNumlen + "d", groupIdNum.get(groupIndex));
					oldRecord = overWriteRecord(insertPosition, oldRecord, newvalue.getBytes());
					// SEQ is only read right after an ID entry and is written immediately after
					// the ID digits.
					if (psize > pi+1 && pushList.get(pi+1).contains("SEQ")) {
						pushCondition =  pushList.get(++pi);
						int seqNumlen = Integer.parseInt(pushCondition.split("SEQ=")[1]);
						groupSeqNum++;	
						newvalue = new String(String.format("%0" + seqNumlen + "d", groupSeqNum));
						oldRecord = overWriteRecord(insertPosition + idNumlen, oldRecord, newvalue.getBytes());		
					}
				}
			}
		}
		return oldRecord;
	}

}
