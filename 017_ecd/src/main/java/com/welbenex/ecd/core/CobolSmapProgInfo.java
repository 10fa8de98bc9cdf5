/*
 * Reads a SMAP text file and caches what it lists: sorted paragraph, file and record names,
 * program names, and a tree of variable elements with two lookup maps. Every getter compares the
 * file's modification time with the stored stamp and reloads when they differ. loadProgramInfo
 * reads the name lists on the calling thread and passes the variable section to a background
 * thread, so the variable getters return null until that thread clears loadingVars.
 * getCobol2JavaVar resolves names such as "a_of_b" through cobolElementMap, which is filled only
 * when the variable header ends in ":TRANSLATE"; getChildren and getCobolQualifiedName build on
 * it.
 */
package com.welbenex.ecd.core;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;

public class CobolSmapProgInfo {
	boolean isTranslate=false;
	boolean stopLoad=false;
	boolean loadingMisc=false;
	boolean loadingVars=false;
	String smapFile;
	CobolVariableElement varInfo;
	/**
	 * Keyed by lowercase COBOL name. A name seen once has a plain key; once a name repeats, every
	 * element with it is stored under name@hashCode, so a plain key means the name is unique.
	 */
	TreeMap<String,CobolVariableElement> cobolElementMap=new TreeMap<String,CobolVariableElement> ();
	/**
	 * Keys come from the Java name with its two parts around the first dot swapped, so "a.b" is
	 * stored as "b.a".
	 */
	TreeMap<String,CobolVariableElement> varJavaNameMap=new TreeMap<String,CobolVariableElement> ();
	ArrayList<String> paraNames=new ArrayList<String>();
	ArrayList<String> fileNames=new ArrayList<String>();
	ArrayList<String> recordNames=new ArrayList<String>();
	ArrayList<String> pgmNames=new ArrayList<String>();
	Thread loadVarInfoThread;
	static String loadmessg="loading intellisense....";
	/**
	 * Starts at -1 so the first getter call always triggers a load, because lastModified never
	 * reports -1 for a file.
	 */
	long modtimeStamp;
	/**
	 * The constructor leaves this at 1; callers sharing the instance raise and lower it through
	 * incrementUseCount and decrementUseCount.
	 */
	int useCount;


	public CobolSmapProgInfo(String aFile) {
		smapFile=aFile;
		modtimeStamp=-1;
		useCount++;
	}

	public boolean isLoading() {
		return loadingVars||loadingMisc;
	}
	/**
	 * @return Returns the varInfo.
	 */
	public CobolVariableElement getVariableStack() {
		File file=new File(smapFile);
		// The stamp is updated only after a successful load, so a failed load is retried on the
		// next call. A load that succeeds can still leave loadingVars set while the thread runs,
		// and the next check then returns null.
		if (file.lastModified()!=modtimeStamp) if (loadProgramInfo()) modtimeStamp=file.lastModified(); else return null;
		if (loadingVars) return null;
		return varInfo;
	}

	public boolean isTranslateOn() {
		return isTranslate;
	}

	public TreeMap<String,CobolVariableElement> getVariableMap() {
		File file=new File(smapFile);
		if (file.lastModified()!=modtimeStamp) if (loadProgramInfo()) modtimeStamp=file.lastModified(); else return null;
		if (loadingVars) return null;
		return varJavaNameMap;
	}

	public ArrayList<String> getParaNames() {
		File file=new File(smapFile);
		if (file.lastModified()!=modtimeStamp) if (loadProgramInfo()) modtimeStamp=file.lastModified(); else return null;
		if (loadingMisc) return null;
		return paraNames;
	}

	public ArrayList<String> getFileNames() {
		File file=new File(smapFile);		
		if (file.lastModified()!=modtimeStamp) if (loadProgramInfo()) modtimeStamp=file.lastModified(); else return null;
		if (loadingMisc) return null;
		return fileNames;
	}

	public ArrayList<String> getRecordNames() {
		File file=new File(smapFile);
		if (file.lastModified()!=modtimeStamp) if (loadProgramInfo()) modtimeStamp=file.lastModified(); else return null;
		if (loadingMisc) return null;
		return recordNames;
	}

	public ArrayList<String> getPgmNames() {
		File file=new File(smapFile);
		if (file.lastModified()!=modtimeStamp) if (loadProgramInfo()) modtimeStamp=file.lastModified(); else return null;
		if (loadingMisc) return null;
		return pgmNames;
	}
	public long getModTimeStamp() {
		return modtimeStamp;
	}

	public void incrementUseCount() {
		useCount++;
	}
	public int decrementUseCount() {
		return --useCount;
	}

	public boolean loadProgramInfo() {
		loadingMisc=true;;
		loadingVars=true;
		// Cleared so the check after the loop can tell whether this load started a variable
		// thread.
		loadVarInfoThread=null;
		try {
			paraNames.clear();
			fileNames.clear();
			recordNames.clear();
			pgmNames.clear();
			isTranslate=false;
			BufferedReader reader = new BufferedReader(new FileReader(smapFile));
			// Phase 0 matches no case, so names that appear before any marker line are dropped.
			int listPhase=0;
			String line;
			while (((line=reader.readLine()) != null) && (!line.startsWith("*D")));
			// When no "*D" line exists, the lists stay empty and the load still returns true.
			if ((line!=null) && (line.startsWith("*D"))) {
				while ( ((line=reader.readLine()) != null) && ( line.charAt(0) != '*')) {
					if (line.startsWith("@PARA")) listPhase=1;
					else if (line.startsWith("@FILE")) listPhase=2;
					else if (line.startsWith("@RECORD")) listPhase=3;
					else if (line.startsWith("@PGM")) listPhase=4;
					else if (line.startsWith("@VAR-INFO")) {
						if (line.endsWith(":TRANSLATE")) isTranslate=true;
						loadVarsInfo(reader);
						break;
					} else {
						// For example "a_b#A_B" becomes "A-B" twice, and the HashSet keeps one.
						// Duplicates are removed only within a single line, not across lines.
						String names[]=line.toUpperCase().replaceAll("_","-").split("#");
						switch (listPhase) {
						case 1: paraNames.addAll(new HashSet<String>(Arrays.asList(names))); break;
						case 2: fileNames.addAll(new HashSet<String>(Arrays.asList(names))); break;
						case 3: recordNames.addAll(new HashSet<String>(Arrays.asList(names))); break;
						// Program names keep their case and, unlike the three lists sorted below,
						// are not sorted.
						case 4: String pgms[]=line.replaceAll("_", "-").split("#");
						pgmNames.addAll(new HashSet<String>(Arrays.asList(pgms))); break;
						}
					}
				}
			}
			// With no variable section the reader is closed here. When this load created a variable
			// thread this branch is skipped, and the thread closes the reader.
			if (loadVarInfoThread==null) {
				loadingVars=false;
				reader.close();
			}
		} catch (Exception err) {
			loadingVars=false;
			loadingMisc=false;
			// syncExec runs the dialog on the display thread and blocks until it closes. Both
			// loading flags are already cleared at that point.
			Display.getDefault().syncExec(
					new Runnable() {
						public void run() {
							MessageDialog.openError(
									Display.getDefault().getActiveShell(),
									"SMAP Error", err.getMessage());
						}
					});
			return false;
		}
		if (paraNames.size()>0)
			Collections.sort(paraNames);
		if (fileNames.size()>0)
			Collections.sort(fileNames);
		if (recordNames.size()>0)
			Collections.sort(recordNames);
		loadingMisc=false;
		return true;
	}

	/**
	 * The maps are cleared on the caller's thread before the reader thread starts. The thread then
	 * rebuilds varInfo from the character stream.
	 */
	private void loadVarsInfo(final BufferedReader reader) {
		varInfo=null;
		stopLoad=false;
		varJavaNameMap.clear();
		cobolElementMap.clear();
		loadVarInfoThread = new Thread() {public void run() {
			try {
			int ichar;
			int nextChar=0;
			StringBuilder content = new StringBuilder(256);
			String varInfoArray[];
			CobolVariableElement parent=null;
			CobolVariableElement programRoot=null;
			varInfo = new CobolVariableElement(null, new char[] {'@'});
			parent=varInfo;
			// Each record is introduced by a delimiter character that tells how the following text is used
			ichar = reader.read();
			while ((!stopLoad) && (ichar != -1)
						&& ((char) ichar != '*')) {
				StringBuilder field = new StringBuilder(256);
				while ((!stopLoad) && ((nextChar = reader.read()) != -1)
						&& ((char) nextChar != '*')
						&& ((char) nextChar != '#')
						&& ((char) nextChar != '~')
						&& ((char) nextChar != '[')
						&& ((char) nextChar != ';')
						&& ((char) nextChar != ']')) {
					field.append((char) nextChar);
				}
				varInfoArray = null;
				// A field without ':' is kept as plain content, such as a program name or section
				// code. Otherwise it splits into at most six parts: the COBOL name, the Java name,
				// a third value, two flags that are true for "1", and an integer.
				if (field.indexOf(":")==-1) content=field; else varInfoArray=field.toString().split(":",6);
				if ((char) ichar=='#') {
					// A '#' record starts a program node named "<name>" under the "@" root.
					// Section records that follow attach to it.
					CobolVariableElement varRoot=new CobolVariableElement(varInfo, (new String("<"+content.toString()+">")).toCharArray());
					varInfo.addChild(varRoot);
					parent=varRoot;
					programRoot=varRoot;
				} else if ((char) ichar=='~') {
					// For example "~1" adds a "[Working Storage Section]" node. Codes not listed,
					// such as 6 or 9, give a node with an empty name.
					Integer childType=Integer.valueOf(content.toString());
					content=new StringBuilder(256);
					if (childType.intValue()==1) content.append("[Working Storage Section]");
					else if (childType.intValue()==2) content.append("[Linkage Section]");
					else if (childType.intValue()==3) content.append("[Communications Section]");
					else if (childType.intValue()==4) content.append("[File Section]");
					else if (childType.intValue()==5) content.append("[Report Section]");
					else if (childType.intValue()==7) content.append("[Screen Section]");
					else if (childType.intValue()==8) content.append("[Local Storage Section]");
					else if (childType.intValue()==10) content.append("[Initial Section]");
					else if (childType.intValue()==11) content.append("[Data Section]");
					else if (childType.intValue()==12) content.append("[Shared Storage Section]");
					else if (childType.intValue()==16 || childType.intValue()==78) content.append("[Constants]");
					CobolVariableElement secElement=new CobolVariableElement(programRoot, content.toString().toCharArray());
					programRoot.addChild(secElement);
					parent=secElement;
				} else if ((char) ichar == '[') {
					// '[' opens a child of the current parent and descends into it. For example
					// "[A..[B..;C..]]" makes B and C children of A and returns to the section
					// node.
					CobolVariableElement child=
						new CobolVariableElement(parent, varInfoArray[0].toCharArray(),
								varInfoArray[1].toCharArray(), varInfoArray[2].toCharArray(),((varInfoArray[3].equals("1")?true:false)),((varInfoArray[4].equals("1")?true:false)),
										Integer.parseInt(varInfoArray[5]));
					// Every element joins the tree, but only those with a name and a Java name
					// other than "(null)" go into the lookup maps.
					if ((!varInfoArray[0].isEmpty()) && (!varInfoArray[1].equals("(null)"))) {
						String tmp[]=varInfoArray[1].split("\\.", 2);
						varJavaNameMap.put(tmp[1]+"."+tmp[0], child);
						if (isTranslate) addCobolElementMap(varInfoArray[0].toLowerCase(),child);
					}
					parent.addChild(child);
					parent=child;

				} else if ((char) ichar == ';') {
					// ';' closes the previous element and opens a sibling: the code steps up one
					// level, then adds and descends into the new child.
					parent=parent.getParent();
					CobolVariableElement child=
						new CobolVariableElement(parent, varInfoArray[0].toCharArray(),
								varInfoArray[1].toCharArray(), varInfoArray[2].toCharArray(),((varInfoArray[3].equals("1")?true:false)),((varInfoArray[4].equals("1")?true:false)),
										Integer.parseInt(varInfoArray[5]));
					if ((!varInfoArray[0].isEmpty()) && (!varInfoArray[1].equals("(null)"))) {
						String tmp[]=varInfoArray[1].split("\\.", 2);
						varJavaNameMap.put(tmp[1]+"."+tmp[0], child);
						if (isTranslate) addCobolElementMap(varInfoArray[0].toLowerCase(),child);
					}
					parent.addChild(child);
					parent=child;
				} else if ((char) ichar == ']') {
					parent=parent.getParent();
				}
				ichar=nextChar;
			}
			// The thread owns and closes the reader, which is why loadProgramInfo leaves it open
			// when the thread exists.
			reader.close();
			} catch (IOException e) {
				MessageDialog.openError(
						Display.getDefault().getActiveShell(),
						"Variable Load Error", e.getMessage());
			} finally {
				// Runs on success and on error, so the variable getters stop returning null either
				// way.
				loadingVars=false;
			}
		}};
		loadVarInfoThread.start();
	}

	/**
	 * For example a first "amount" is stored as "amount". A second moves the first to
	 * "amount@<hash>" and adds itself the same way, and any later ones add their own "@" keys.
	 */
	private void addCobolElementMap(String cobolName,CobolVariableElement element) {
		String ceiling=cobolElementMap.ceilingKey(cobolName);
		// The range from name+"@" to name+"@~" holds every "@" key for the name, because digits
		// and '-' from hashCode sort below '~'.
		if ((cobolElementMap.containsKey(cobolName)) || !cobolElementMap.subMap(cobolName+"@", cobolName+"@~").isEmpty()) {
			if (cobolName.equals(ceiling)) {
				CobolVariableElement varInfo=cobolElementMap.get(ceiling);
				cobolElementMap.remove(ceiling);
				cobolElementMap.put(ceiling+"@"+varInfo.hashCode(), varInfo);				
			}
			cobolElementMap.put(cobolName+"@"+element.hashCode(),element);
		} else {
			cobolElementMap.put(cobolName,element);
		}
	}

	public CobolVariableElement[] getChildren(String varName) {
		Object result= getCobol2JavaVar(varName);
		if (result instanceof String) {
			MessageDialog.openError(
					Display.getDefault().getActiveShell(),
					"SMAP Info Extraction", 
					"Error extracting children information:"+result);
				return null;
		} else {
			return ((CobolVariableElement)result).getChildren();
		}
	}

	/**
	 * For example "CUST-ID" inside "CUST-REC" gives "CUST_ID_of_CUST_REC". The walk up the tree
	 * stops at the first ancestor whose Java name is null or empty.
	 */
	public String getCobolQualifiedName(String varName) {
		Object result= getCobol2JavaVar(varName);
		if (result instanceof String) {
			return null;
		} else {
			 CobolVariableElement child=(CobolVariableElement) result;
			 String labelText=String.valueOf(child.getName()).replace('-','_');
			 CobolVariableElement labelParent=child.getParent();
			 while ((labelParent!=null) && (labelParent.getjavaName()!=null) && (labelParent.getjavaName().length!=0)){
				 labelText+="_of_"+String.valueOf(labelParent.getName()).replace('-', '_');
				 labelParent=labelParent.getParent();
			 }
			 return labelText;
		}
	}

	/**
	 * Returns the matching element or a String that describes the failure. "cust_id_of_cust_rec"
	 * splits into ["cust-id","cust-rec"], the variable followed by its enclosing groups, innermost
	 * first.
	 */
	public Object getCobol2JavaVar(String varName) {
		String varNameLC=varName.toLowerCase();
		String varArray[]=varNameLC.split("_of_");
		for (int i=0; i< varArray.length; i++) varArray[i]=varArray[i].replace('_', '-');
		int i=0;
		CobolVariableElement varInfo=cobolElementMap.get(varArray[i]);
		if (varInfo!=null) {
			i++;
			CobolVariableElement parent=varInfo.getParent();
			// Each qualifier must equal the next ancestor's lowercase name, in order.
			while (i <= (varArray.length - 1)) {
				if (!String.valueOf(parent.getName()).toLowerCase().equals(varArray[i]))
						return "Unknown variable:"+varNameLC;
				if (++i==varArray.length) break;
				parent=parent.getParent();
			}
			return varInfo;
		} else if (cobolElementMap.get(varArray[varArray.length-1]) == null){
			SortedMap temp=cobolElementMap.subMap(varArray[varArray.length-1]+"@", varArray[varArray.length-1]+"@~");
			if (temp.size()==0)
				return  "Unknown variable:"+varArray[varArray.length-1];
			else 
				return  "Ambiguous variable:"+varArray[varArray.length-1];
		} else {
			// Reached when the first part is duplicated but the last qualifier has a plain key.
			// Each duplicate's ancestor chain is checked against the qualifiers, and the first
			// duplicate that matches all of them is returned.
			SortedMap temp=cobolElementMap.subMap(varArray[i]+"@", varArray[i]+"@~");
			if (temp.size()==0) 
				return "Unknown variable name:"+varArray[i];
			else {			
				i++;
				Iterator iter=temp.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry entry=(Map.Entry)iter.next();
					int next=i;
					CobolVariableElement currentVar=(CobolVariableElement)entry.getValue();
					while (next < varArray.length) {
						if (currentVar.getParent()==null) return  "Unknown variable:"+varNameLC;
						if (String.valueOf(currentVar.getParent().getName()).toLowerCase().equals(varArray[next])) {
							currentVar=currentVar.getParent();
							if (next==(varArray.length-1)) return entry.getValue();
							next++;
						} else {
							break;
						}
					}
				}
				return  "Unknown variable:"+varNameLC;
			}
		}
	}
	public TreeMap<String,CobolVariableElement> getCobolElementMap() {
		return cobolElementMap;
	}
}
