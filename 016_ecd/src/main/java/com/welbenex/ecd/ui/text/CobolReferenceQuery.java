package com.welbenex.ecd.ui.text;

import com.welbenex.ecd.core.CobolCore;
import com.welbenex.ecd.core.CobolProjectInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.filesystem.URIUtil;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.search.ui.ISearchQuery;
import org.eclipse.search.ui.ISearchResult;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;

/**
 * A search query that finds references working within the rules of normal
 * Cobol programming such as use (definition) before use (reference).
 */
public class CobolReferenceQuery implements ISearchQuery {
	CobolReferenceResults referenceResults;
	
	// Project/program/file range params
	boolean searchWorkSpace = false;
	boolean searchProject   = false;
	boolean searchProgram   = false;

	int tabspc;   // space count substituted for every tab
	
    // collector counters
	int scannedProgCntr    = 0;
	int referencesFoundCntr = 0;

	
	// target/reference definition
	boolean isPara    = false; // true if search ref is 'paragraph/section' (1 word name with name-convention rules) else it's data-member
	boolean hadErrors = false; // set when exceptions happen so a warning is shown in the status line when run completes
	
	// data
	int lookupType;
	String referenceWord;      // if isPara==true - this will contain the paragraph name else a data-member name
	String referenceSrc;
	Set<String> projectFilter, progFilter; // sets of valid projects/programs for this search
	
	// proposed from definitions lookup
	Set<String> referenceSrcProgs   = new HashSet<>();
	Set<String[]> defnSrcFiles      = new HashSet<>(); // {fileNm, fromName, toName, copyTag}
    Set<String> scannedProgs        = new HashSet<>();
    Set<String[]> scanSrcProgs      = new HashSet<>();
    
	HashMap<String,String>copyReplaceMap = new HashMap<>(); // working individual source ids/ copy replace sources
	ArrayList<String> fromTags  = new ArrayList<>();             // working individual copy tags to replace from-strings (inc repeats)
	ArrayList<String> toTags    = new ArrayList<>();             // working individual copy tags to replace to-strings (inc repeats)
	String copyReplaceTag;         // working copy-replace tag holding the from/to pairs of the current source (parsed by above)
	String CRFromWord, CRToWord = ""; // current copy-replace from/two vals

	
	// working vars
    boolean fixedFormat  = true; // flag indicates fixed formatting (project/source setting)
    boolean freeFormat   = false;
	String prevLine      = "";   // previous line for when looking for a possible definition on 'that line'
	String currLine      = "";   // current line being searched - it might have matched a def/ref pattern so used where it still holds matched-line
	HashMap<Integer,Integer> currQuoteZone = new HashMap<>();
	boolean quotesCleared = false;
	int areaA = 0;
	
	// Processing has two phases, 1= find definitions, 2= find references

	/** global flag used to control whether we collect scanned results or not */
	boolean addScanResultsToSearch = true;

	/**
	 * Remember project elements by name
	 */
	Map<String, ProjectElement> projectMap = new HashMap<>();
	/**
	 * Remember program elements by project and program
	 */
	Map<String, ProgramElement> programMap = new HashMap<>();
	/**
	 * Remember file elements by program
	 */
	Map<String, FileElement> fileMap = new HashMap<>();
	/**
	 * Remember line elements by line
	 */
	Map<String, LineElement> lineMap = new HashMap<>();

	/**
	 * Current file element
	 */
	FileElement currFileElement;

	// working patterns/matchers, the word based ones are compiled for the current copy-replace words
	Pattern pattern1;
	Matcher matcher1;
	Pattern pattern2;
	Matcher matcher2;
	Pattern pattern3;
	Matcher matcher3;
	Pattern pattern4 = Pattern.compile("(^|.*\\s+)\\d+[ ]*"); // line ending in a level number
	Matcher matcher4 = pattern4.matcher("");
	Pattern pattern5;
	Matcher matcher5;
	Pattern pattern6;
	Matcher matcher6;
	Pattern pattern7;
	Matcher matcher7;
	Pattern pattern8;
	Matcher matcher8;
	Pattern pattern9 = Pattern.compile("[()|*:&#'\"]"); // special copy-replace characters
	Matcher matcher9 = pattern9.matcher("");
	Pattern pattern10 = Pattern.compile("(\"[^\"]*[$\"])|('[^']*')|(\"[^\"]*)|('[^']*)"); // string literals
	Matcher matcher10 = pattern10.matcher("");
	Pattern pattern11;
	Matcher matcher11;
	Pattern pattern12;
	Matcher matcher12;

	
	/**
	 * Constructor. referenceWord is the paragraph name or data member reference
	 */
	public CobolReferenceQuery(final int lookupType, final String referenceWord, final String referenceSrc, Set<String> projectFilter, Set<String> progFilter, final int tabspc, final boolean isPara) {
		referenceResults = new CobolReferenceResults(this);
		this.lookupType  = lookupType;
		if (this.lookupType==0) {
	         searchWorkSpace = true;
		} else if (this.lookupType==1) {
			 searchProject = true;
		} else { searchProgram = true; }
		this.referenceWord = referenceWord;
		this.referenceSrc  = referenceSrc;
		this.projectFilter = projectFilter; this.progFilter = progFilter;
		this.tabspc        = tabspc;
		this.isPara        = isPara;
	}

	/**
	 * Run the query
	 */
	@Override
	public IStatus run(IProgressMonitor monitor) throws OperationCanceledException {
		// clean re-run
		referenceResults.isCancelled = false;
		referenceResults.removeAll();
		referencesFoundCntr  = 0;
		scannedProgCntr      = 0;
		hadErrors            = false;

		// loop all projects & programs to find ALL possible sources that could possibly reference our term
		monitor.setTaskName("Lookup Reference Source programs");
		populateReferenceSrcPrograms();
		if (referenceSrcProgs.isEmpty()) return Status.OK_STATUS;
		monitor.worked(5);
		// look in all referenceSrcProgs to find any LOCAL definition for referenceWord (does an early-exit out once we've found a def)
		monitor.setTaskName("Lookup/Scan Definitions Sources");
		if (!monitor.isCanceled()) findDefinitions(monitor);
		// build up scanSrcProgs from definitions collected above AND reference progs
		monitor.setTaskName("Lookup Definition Source programs");
		if (!monitor.isCanceled()) getAllDefinitionSrcPrograms();
		monitor.worked(10);
		// guts of the 'engine' checks the usage of our referenceWord around ALL of the the scanSrcProgs (invalid defn sources filtered out)
		addScanResultsToSearch = true;
		monitor.setTaskName("Scan remaining Source programs");
		if (!monitor.isCanceled()) scanAllValidPrograms(monitor);
		monitor.worked(5);
		
		// tell the user whether we encountered errors
		Display.getDefault().asyncExec(() -> {
			// Get the currently active workbench window
			IWorkbenchPart activePart    = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActivePart();
			IStatusLineManager statusMgr = null;
			// Check if the active part is an editor
			if (activePart instanceof IEditorPart) {
			    statusMgr = ((IEditorPart)activePart).getEditorSite().getActionBars().getStatusLineManager();
			} else if (activePart instanceof IViewPart) {
			    statusMgr = ((IViewPart)activePart).getViewSite().getActionBars().getStatusLineManager();
			}
			if (statusMgr!=null) statusMgr.setErrorMessage((hadErrors ? "Reference search may be incomplete - see Error Log for details" : null));
		});		
		
		// release the working data, the search results are still held by the referenceResults object
		cleanUp();
		
		return Status.OK_STATUS;
	}

	/**
	 * Clear the working data of the last run
	 */
	void cleanUp() {
		    prevLine = "";
		    referenceSrcProgs.clear(); defnSrcFiles.clear(); 
            scannedProgs.clear(); scanSrcProgs.clear();
            copyReplaceMap.clear(); fromTags.clear(); toTags.clear();
            lineMap.clear();
	}

	/**
	 * Looks for further references in all possible scanSrcProgs
	 * @param monitor
	 */
	void scanAllValidPrograms(IProgressMonitor monitor) {
		// The progress share per program is 45 units spread over referenceSrcProgs; with none, the
		// full 45 is reported at once and the loop below still runs on scanSrcProgs.
		if (referenceSrcProgs.size()==0) monitor.worked(45);
		// For example 90 programs give 0.5 per loop, so one unit is reported every third program
		// because the accumulator must exceed 1 and then resets to 0.
		double progressAmtPerLoop    = (45.0/referenceSrcProgs.size());
		double progressAccumulator = 0;
		for(String defAry[] : scanSrcProgs) {
			if (monitor.isCanceled()) { referenceResults.isCancelled = true; return; }
			progressAccumulator = progressAccumulator+progressAmtPerLoop;
			if (progressAccumulator>1) { monitor.worked(1); progressAccumulator = 0; }
			// The key joins project, program, file and both copy-replace words, so a program
			// already scanned in the definition phase under the same replacing is not scanned
			// twice.
			if (scannedProgs.contains(defAry[0]+defAry[1]+defAry[2]+defAry[3]+defAry[4])) continue;
			// do the standard search
			String projNm = defAry[0];
			final String progNm = defAry[1];
			String fileNm = defAry[2];
			addScanResultsToSearch = true;
			IProject[] projects   = ResourcesPlugin.getWorkspace().getRoot().getProjects();
			for (int i=0; i<projects.length; i++) {
			    if (projects[i].getName().equalsIgnoreCase(projNm)) { // includes any referenced .cpy's - its the paragraph that's important !
					this.loadProgramCopyReplaceInfo(progNm,projects[i]); // get copy replacing programs (can have various copy-replaces per copy)
					// The reference word to look for is the translated name recorded with the
					// definition, not the word the user selected.
					CRFromWord = ""; CRToWord = defAry[4];
					// look for FD's/Working storage vars - these should have copy-replace defns to translate our data member search
					if (!isPara && loadSourceCopyReplaceInfo(defAry[5])) { // use definition source rather than current to apply the appropriates copy-replace
			             for (String fromTag : fromTags) { // is our CRToWord a CR result
			            	 if (CRToWord.contains(fromTag)) { 
			            		 CRFromWord  = CRToWord;
			            		 CRToWord = parseCopyReplace(CRFromWord,copyReplaceTag);
			            		 // A replacing that leaves the word unchanged is cleared so the
			            		 // from-word patterns are not built.
			            		 if(CRFromWord.equalsIgnoreCase(CRToWord)) CRFromWord="";
			                     break;			                         
			            	 }
             	}}
             	if (CRFromWord!= null && !CRFromWord.isEmpty()) {
					// The words are placed into the regexes unquoted, so COBOL hyphens match
					// literally but any regex metacharacter in a word would change the pattern.
					pattern1  = Pattern.compile( "(^|.*\\s+)"+CRFromWord+"($|[ .]+.*)" ); // ">>def" <name>
					matcher1  = pattern1.matcher( "" );
					pattern2  = Pattern.compile( "[ ]*\\d+\\s+"+CRFromWord+"($|[ .]+.*)" ); // top level (level-)def
					matcher2  = pattern2.matcher( "" );
					pattern3  = Pattern.compile( "^\\s*"+CRFromWord+"($|[ .]+.*)" ); // single paragraph name def
					matcher3  = pattern3.matcher( "" );  
					// The delimiters around the word rule out partial matches such as a target
					// inside a longer hyphenated name.
					pattern12  = Pattern.compile( "(^| |=| -|\\(|\\))("+CRFromWord+")( |$|=|\\.|\\(|\\))" ); // avoid all possibilities of partial word matches
					matcher12  = pattern12.matcher( "" );     
             	}
				// refs
				pattern8  = Pattern.compile( "(^|.*\\s+)"+CRToWord+"($|[ .]+.*)" );  // first word initial
				matcher8  = pattern8.matcher( "" );
				pattern11  = Pattern.compile( "(^| |=| -|\\(|\\))("+CRToWord+")( |$|=|\\.|\\(|\\))" ); // avoid all possibilities of partial word matches 
				matcher11  = pattern11.matcher( "" );
				String[] validsources = (CobolCore.getProjectInfo(projects[i])).getSourceCopyfiles(fileNm);
				ArrayList<String> files = null;
				if (validsources!=null&&validsources.length>0) { files = new ArrayList<>(Arrays.asList(validsources)); } else { files = new ArrayList<>(); }
				// add back the runtime program (non .cpy)
				files.add(fileNm);
			    for(int j=0; j<files.size(); j++) {
				    currFileElement = createFileElement(projNm, progNm, files.get(j));
				    try {
				        searchFile(files.get(j),true,files.get(j).equals(fileNm));
				    } catch (Exception e1) {
				    	CobolCore.getPlugin().getLog().log(new Status(IStatus.WARNING, CobolCore.getPluginId(), "CobolReferenceQuery: error scanning file " + files.get(j), e1));
				    	hadErrors = true;
				    }
				}
				// Only programs whose results were collected are remembered as done; filtered-out
				// ones stay eligible.
				if (addScanResultsToSearch) scannedProgs.add(projNm+progNm+fileNm+defAry[3]+defAry[4]);
				scannedProgCntr++;
				// Project names are compared ignoring case, so only the first matching project is
				// scanned.
				break;
				}
			}
		}
	}

	/**	Collate the source programs we'll need to look around if our original lookup had no local definitions	 */
    void getAllDefinitionSrcPrograms() {
 	    IProject[] projects = ResourcesPlugin.getWorkspace().getRoot().getProjects();
	    for(String defAry[] : defnSrcFiles) {
	       // Once a definition source is found to be a copyfile in one project, later projects are
	       // only searched for programs that copy it, never for it as a main source.
	       boolean checkSource = true; // cleared once the definition source turns out to be a copyfile
	       for (int i=0; i<projects.length; i++) {
				try {
					boolean addSrc = false; // project/program filtering
				    if (projects[i].isOpen() && projects[i].hasNature("com.welbenex.ecd.core.cobolnature")) {
				    	if (searchProject) { 
				    		// Project-scope searches keep only the chosen projects; workspace and
				    		// program scopes take every open COBOL project here and filter
				    		// programs below.
				    		if (projectFilter.contains(projects[i].getName())) { addSrc = true; }
				    	} else {
				    		addSrc = true; // just go for it for other types
				    	}
				    }
				    if (addSrc) {
				      // get the definition source programs ready to scan for references
					  CobolProjectInfo pinfo   = CobolCore.getProjectInfo(projects[i]);
					  if (pinfo!=null) {
						  if (checkSource&&pinfo.isSourceInProject(defAry[0])) {
							  if (searchProgram) {
								  // Program filter entries use the key form "project?sourcePath".
								  if (progFilter.contains(projects[i].getName() + "?" + defAry[0])) { 
									  // Each entry is {project, program file name, source path,
									  // from-word, to-word, definition source}, the layout
									  // scanAllValidPrograms reads.
									  scanSrcProgs.add(new String[]{projects[i].getName(),defAry[0].substring(defAry[0].lastIndexOf(File.separatorChar)+1),defAry[0],defAry[1],defAry[2],defAry[0]}); 
								  }
							  } else {
								  scanSrcProgs.add(new String[]{projects[i].getName(),defAry[0].substring(defAry[0].lastIndexOf(File.separatorChar)+1),defAry[0],defAry[1],defAry[2],defAry[0]});
							  }
							  break; // src-vs-copfiles are mutually exclusive - don't both checking the cpy's
						  } else {
							  String[] filesCopied = pinfo.getCopyfileSourcesAsStrings(defAry[0]);
							  if (filesCopied!=null) { 
								  checkSource = false; // remove these from the 'normal' scan
							      for(int ii=0; ii<filesCopied.length; ii++) {
							    	  if (searchProgram) {
										  if (progFilter.contains(projects[i].getName() + "?" + filesCopied[ii])) { 
											  scanSrcProgs.add(new String[]{projects[i].getName(),projects[i].getFile(filesCopied[ii]).getName(),filesCopied[ii],defAry[1],defAry[2],defAry[0]});											  
										  }
							    	  } else {
							    		  scanSrcProgs.add(new String[]{projects[i].getName(),projects[i].getFile(filesCopied[ii]).getName(),filesCopied[ii],defAry[1],defAry[2],defAry[0]});
							    	  }
							      }
				}   	  }  }  }  
				} catch (CoreException e1) {
					CobolCore.getPlugin().getLog().log(new Status(IStatus.WARNING, CobolCore.getPluginId(), "CobolReferenceQuery: error enumerating project for definition source programs", e1));
					hadErrors = true;
				}
			}
		}
	}

	/**
	 * Scans the sources that could hold local definitions for our target reference.
	 * This is the first requirement before looking at the references themselves since the rules of normal cobol programming are (for most cases):
	 *     a reference MUST follow a definition that is always 'above' a single reference.
	 * @param monitor 
	 */
	void findDefinitions(IProgressMonitor monitor) {
		if (referenceSrcProgs.size()==0) monitor.worked(45);
		double progressAmtPerLoop    = (45.0/referenceSrcProgs.size());
		double progressAccumulator = 0;
	    rsplAry: for(String defstr : referenceSrcProgs) { // each possible source
	           if (monitor.isCanceled()) { referenceResults.isCancelled = true; return; }
	           progressAccumulator = progressAccumulator+progressAmtPerLoop;
	           if (progressAccumulator>1) { monitor.worked(1); progressAccumulator = 0; }
	        // do the standard search
	           String projNm = defstr.split("\\?")[0];
	           String progNm = defstr.split("\\?")[1];
	           String fileNm = defstr.split("\\?")[2];
			   addScanResultsToSearch = true;
			   if (searchProject) {
				   if (!projectFilter.contains(projNm)) {addScanResultsToSearch = false;}
			   } else if (searchProgram) {
				   String key = projNm + "?" + fileNm;
				   if (!progFilter.contains(key)) {addScanResultsToSearch = false;}
			   }
			   IProject[] projects   = ResourcesPlugin.getWorkspace().getRoot().getProjects();
			   for (int i=0; i<projects.length; i++) {
				  if (projects[i].getName().equalsIgnoreCase(projNm)) { // includes any referenced .cpy's - its the paragraph that's important !
					 this.loadProgramCopyReplaceInfo(progNm,projects[i]); // get copy replacing programs (can have various copy-replaces per copy)
					 CRFromWord  = ""; CRToWord = referenceWord;
					 // Paragraph names are never copy-replaced, so only data-member searches
					 // translate the word.
					 if (!isPara && loadSourceCopyReplaceInfo(referenceSrc)) {
			             for (String fromTag : fromTags) { // is our CRToWord a CR result
			            	 if (CRToWord.contains(fromTag)) { 
			            		 CRFromWord  = CRToWord;
			            		 CRToWord = parseCopyReplace(CRFromWord,copyReplaceTag);
			            		 if(CRFromWord.equalsIgnoreCase(CRToWord)) CRFromWord="";
			                     break;			                         
			            	 }
			         }  }
			         if (CRFromWord!= null && !CRFromWord.isEmpty()) {
			             // defs			    
					     pattern1  = Pattern.compile( "(^|.*\\s+)"+CRFromWord+"($|[ .]+.*)" ); // ">>def" <name>
					     matcher1  = pattern1.matcher( "" );    
					     pattern2  = Pattern.compile( "[ ]*\\d+\\s+"+CRFromWord+"($|[ .]+.*)" ); // top level (level-)def
					     matcher2  = pattern2.matcher( "" );
					     pattern3  = Pattern.compile( "^\\s*"+CRFromWord+"($|[ .]+.*)" ); // single paragraph name def
					     matcher3  = pattern3.matcher( "" );       
					     pattern12  = Pattern.compile( "(^| |=| -|\\(|\\))("+CRFromWord+")( |$|=|\\.|\\(|\\))" ); // avoid all possibilities of partial word matches
					     matcher12  = pattern12.matcher( "" );     
				     }
				    // refs
				     pattern8  = Pattern.compile( "(^|.*\\s+)"+CRToWord+"($|[ .]+.*)" );  // first word initial
				     matcher8  = pattern8.matcher( "" );
				     pattern11  = Pattern.compile( "(^| |=| -|\\(|\\))("+CRToWord+")( |$|=|\\.|\\(|\\))" ); // avoid all possibilities of partial word matches 
					 matcher11  = pattern11.matcher( "" );
					 String[] validsources = (CobolCore.getProjectInfo(projects[i])).getSourceCopyfiles(fileNm);
					 ArrayList<String> files = null;
					 if (validsources!=null&&validsources.length>0) { files = new ArrayList<>(Arrays.asList(validsources)); } else { files = new ArrayList<>(); }
					 // add back the runtime program (non .cpy)
					 files.add(fileNm);
			         // no point in wasting time scanning the same files we may have already looked at for the same/identical copy replacing
			         for(String[] defAry : defnSrcFiles) {
					     for(int j=0; j<files.size(); j++) {
						      if ( (files.get(j).equalsIgnoreCase(defAry[0])) &&
						           (CRFromWord.equalsIgnoreCase(defAry[1]))   &&
						           (CRToWord.equalsIgnoreCase(defAry[2]))     &&
						           (copyReplaceTag.equalsIgnoreCase(defAry[3])) ) continue rsplAry;
			         }   } 
					 for(int j=0; j<files.size(); j++) {
						    currFileElement = createFileElement(projNm, progNm, files.get(j));						    
						    try {
						        searchFile(files.get(j),true,files.get(j).equals(fileNm));
						    } catch (Exception e1) {
						    	CobolCore.getPlugin().getLog().log(new Status(IStatus.WARNING, CobolCore.getPluginId(), "CobolReferenceQuery: error scanning file during definition lookup " + files.get(j), e1));
						    	hadErrors = true;
						    }
					}
			        if (addScanResultsToSearch) scannedProgs.add(projNm+progNm+fileNm+CRFromWord+CRToWord);
					scannedProgCntr++;
					break;
				}
			}
		}
	}	
	
	/**
	 * Checks if the given file contains our reference.
	 * @param file the file to be scanned
	 * @param findingDefn indicates we are looking to match and validate the definition name
	 * @param mainprog indicates the file is the program itself rather than one of its copyfiles
	 */
	public void searchFile(String file, boolean findingDefn, boolean mainprog) throws Exception {
		String inputLine;
		int linenum = 0;
		BufferedReader fileInputStream = new BufferedReader( new FileReader(file) );
		currQuoteZone.clear(); quotesCleared = false;
		// the first non-empty line decides the source format
		while ( (inputLine = fileInputStream.readLine())!=null ) {
			currLine = inputLine; linenum++; if (!inputLine.isEmpty()) { getFileFormat(inputLine); break; }
		}
		// so lets evaluate our data-member/paragraph and we'll double evaluate that for defn source reference member - if it appears we need a resolve from def to ref to get a possible match
		int startpos = 0; areaA = 0; if (fixedFormat) { startpos = 6; areaA = 6;  } if (freeFormat) { startpos = 0; areaA = 0;}
		linenum--;
	    boolean matchFromDefnSrcReplacing = false; String matchFromTag = null;
	    // This replaces fromTags/toTags with the replacing of this file, so those lists always
	    // describe the file being scanned.
	    boolean copyReplaceLoaded = loadSourceCopyReplaceInfo(file);
	    // do we have copy replacing for this file
	    if (!isPara&&copyReplaceLoaded) { 
             for(int ii=0; ii<toTags.size(); ii++){ // is our CRToWord a CR result
            	  // The target only needs the translated patterns when it contains one of the
            	  // to-strings this file's replacing would produce.
            	  if (CRToWord.contains(toTags.get(ii))) { 
            		  matchFromDefnSrcReplacing = true; 
            		  matchFromTag = fromTags.get(ii); 
                      break;			                         
            	  }
             }
	    }
	    if (matchFromTag!=null) {
            // pattern5 finds any word holding the from-tag, stopping at spaces, '=', parentheses
            // or a period; pattern6 and pattern7 find such a word as a level-numbered or bare
            // definition.
            pattern5  = Pattern.compile( "([^ =\\(\\)]*" + matchFromTag + "[^ =\\(\\)\\.]*)" );
            matcher5  = pattern5.matcher( "" );
            pattern6  = Pattern.compile( "\\s*\\d+\\s+([^ ]*" + matchFromTag + "[^ .]*)[ |.]*.*" );
            matcher6  = pattern6.matcher( "" );
            pattern7  = Pattern.compile( "^\\s*([^ ]*" + matchFromTag + "[^ .]*)[ |.]*.*" ); // paragraph
            matcher7  = pattern7.matcher( "" );
	    }
		String padding;
		padding = "                                                  ";
		if (inputLine!=null) {
		    do {
			 currQuoteZone.clear(); quotesCleared = false;
		     boolean foundOnLine = false;
			 linenum++;
			 if (!inputLine.isEmpty()&&inputLine.trim().length()!=0) { // sometimes the blank lines get past us
			 if (fixedFormat&&inputLine.length()<=7)                continue;
		     // Tabs are expanded before any column work so that the fixed-format offsets (6 and
		     // 72) and match positions line up with what the editor shows; tabspc must not exceed
		     // the 50-space padding or substring throws.
		     currLine = inputLine = inputLine.replaceAll("\t",padding.substring(0,tabspc));
			 // Column 7 in fixed format (index 6) or column 1 in free format marks comment, debug,
			 // directive and page-eject lines, which are skipped entirely.
			 if (inputLine.charAt(startpos)!='*'&&inputLine.charAt(startpos)!='D'&&inputLine.charAt(startpos)!='d'&&inputLine.charAt(startpos)!='$'&&inputLine.charAt(startpos)!='/') {
				  String lineparts[] = null;
				  if (fixedFormat) {
					   // In fixed format only columns 8 to 72 are program text; anything after
					   // column 72 is the sequence area. A trailing inline comment after "*>" is
					   // split off and ignored.
					   if (inputLine.length()>72)lineparts = inputLine.substring(areaA,72).split("\\*>",2); else lineparts = inputLine.substring(areaA).split("\\*>",2);
				  } else lineparts = inputLine.split("\\*>",2);
				  if (!lineparts[0].isEmpty() && lineparts[0].trim().length()!=0) {
				      // Both the trimmed text and the full line are upper-cased because every
				      // pattern is built from upper-case words; positions reported to results come
				      // from currLine, so it must keep its original columns.
				      lineparts[0] = lineparts[0].toUpperCase(); currLine = currLine.toUpperCase();
					  // all configuration related CR data - well the from code vs the 'final'
					  if (matchFromDefnSrcReplacing) {
						  if (addScanResultsToSearch && CRFromWord!=null && !CRFromWord.isEmpty()) {
							  if (lineparts[0].indexOf(CRFromWord)!=-1) {
								  // blot out string literals so matches inside them are skipped
								  lineparts[0] = clearCobolQuotes(lineparts[0]);
								  if (lineparts[0].indexOf(CRFromWord)!=-1) {	
			                          matcher12.reset(currLine); // match on the whole current line
			                          LineElement lineElement = null;
			                          // Each search restarts just past the previous match group,
			                          // so several occurrences on one line are each reported while
			                          // overlapping partial words are not.
			                          for (int start = 0; matcher12.find(start); start = matcher12.end(2)) {
			                        	  // Matches are taken against the whole line, so positions
			                        	  // are checked against the zones recorded by
			                        	  // clearCobolQuotes (sequence area, string literals,
			                        	  // comment tail) and dropped when they fall inside one.
			                        	  if (!isValidZones(matcher12.start(2))) continue; // not it on this instance so check the rest of the line
			 							  if (lineElement == null) {lineElement = createLineElement(currFileElement, currLine, linenum);}
			                              referencesFoundCntr++;					        	  
							              referenceResults.addMatch(new CobolReferenceMatch(lineElement, linenum, matcher12.start(2), matcher12.end(2) - matcher12.start(2)));
							              foundOnLine = true;  
			                          }
			                          // Once a reference is recorded on this line and no
			                          // definition is still being sought, the rest of the line
			                          // checks would only add duplicates.
			                          if (foundOnLine&&!findingDefn) continue;
				      }	}}	
				      if (findingDefn&&(CRFromWord!=null && !CRFromWord.isEmpty())) {
				    	  	if (matcher1.reset(lineparts[0]).matches()) { // ">>def" definitions
				    	  	    lineparts[0] = clearCobolQuotes(lineparts[0]);
				    	  	    // A definition is a level-numbered entry, or a bare name on a line
				    	  	    // whose previous code line ends in a level number (the entry split
				    	  	    // across two lines).
				    	  	    if (matcher2.reset(lineparts[0]).matches()||(matcher3.reset(lineparts[0]).matches()&&matcher4.reset(prevLine).matches())) {
		    					   currFileElement.isDefinitionSrc = true;
		   						   findingDefn = false;
		   						   // Recording the file with its copy-replace tag lets
		   						   // findDefinitions skip rescanning the same copyfile under an
		   						   // identical replacing.
		   						   if (!mainprog) defnSrcFiles.add(new String[]{file, CRFromWord, CRFromWord, copyReplaceTag}); // mark this copy-replace for file as needing no lookups
		   						   // In the definition phase for a program outside the search
		   						   // filter only the definition matters, so the file is abandoned
		   						   // as soon as it is found.
		   						   if (!addScanResultsToSearch) { fileInputStream.close(); return; }
				    	  	    	}}}	
					  if ((matchFromTag!=null)) {
					     String defn              = null;
						 String targetMinusDot;
						 // other searches we can get out early if not looking for definition
						 if (!foundOnLine && addScanResultsToSearch && lineparts[0].indexOf(matchFromTag)!=-1) {
				                     matcher5.reset(currLine);
				                     LineElement lineElement = null;
				 			         for (int start = 0; matcher5.find(start); start = matcher5.end(1)) {
				 						 if (!isValidZones(matcher5.start(1))) continue; // not it on this instance so check the rest of the line
				 						 targetMinusDot = matcher5.group(1); if (targetMinusDot.indexOf('-')==0) { targetMinusDot = targetMinusDot.replaceFirst("-", ""); }
				 						 // A candidate word counts only if applying this file's
				 						 // copy-replacing to it, with any leading hyphen and
				 						 // periods removed, yields the target word. For example
				 						 // with the tag pair ~:X:~ ~CUST~, ":X:-ID." becomes
				 						 // "CUST-ID".
				 						 if (parseCopyReplace(targetMinusDot.replace(".",""),copyReplaceTag).equalsIgnoreCase(CRToWord)) { // -don't forget our 'final' copy-replacing/decoding check (the 'final' value)
				 							if (lineElement == null) {lineElement = createLineElement(currFileElement, currLine, linenum);}
					                        referencesFoundCntr++;					        	  
					                        referenceResults.addMatch(new CobolReferenceMatch(lineElement, linenum, matcher5.start(1), matcher5.end(1) - matcher5.start(1)));
				                            foundOnLine = true;
				 						 }
				 					 }
				                     if (foundOnLine&&!findingDefn) continue;  								
						 }
						 if (findingDefn) {
						    defn = null;
						    matcher6.reset(lineparts[0]);
						    if (matcher6.matches()) defn = matcher6.group(1);
						    if (defn==null) {
						       matcher7.reset(lineparts[0]);
						       // A lone name counts as a definition only when the preceding code
						       // line ended with a level number.
						       if (matcher7.matches()&&(matcher4.reset(prevLine).matches())) defn = matcher7.group(1); // level number on preceeding line to indicate we have a single name
					           }
						    // get rid of trailing periods and check for validated copy-replace value
						    if (defn != null && ((targetMinusDot = parseCopyReplace(defn.replace(".",""),copyReplaceTag)).equalsIgnoreCase(CRToWord))) {
								currFileElement.isDefinitionSrc = true;
								findingDefn = false;
								if (!mainprog) defnSrcFiles.add(new String[]{file, CRFromWord, defn, copyReplaceTag});
								if (!addScanResultsToSearch) { fileInputStream.close(); return; }
						}	}
				    }
					  }
					// searchLine both records plain references and reports whether this line is
					// the definition; the first definition found switches this file to
					// reference-only scanning.
					if (searchLine(lineparts[0],findingDefn,mainprog,copyReplaceLoaded,foundOnLine,linenum,file)) {
						// remember this single definition for this file so further references only search for reference
						currFileElement.isDefinitionSrc = true;
						findingDefn = false;
						if (!mainprog) defnSrcFiles.add(new String[]{file, CRFromWord, CRToWord, copyReplaceTag}); // mark this copy-replace for file as needing no lookups
						if (!addScanResultsToSearch) { fileInputStream.close(); return; }
					}
					// prevLine keeps the cleaned text of the last code line, so a level number
					// ending it can qualify a bare name on the next line; comment and blank lines
					// leave it untouched.
					prevLine = lineparts[0];
			  }      }    } // main
		} while ((inputLine = fileInputStream.readLine())!= null);	
	}
	fileInputStream.close();
}

	/**
	 * Check a copy-replaced line to find the CRToWord/copy-replaced-from-value
	 * @param line
	 * @param findingDefn
	 * @param mainprog
	 * @param copyReplaceLoaded
	 * @param foundOnLine
	 * @param linenum
	 * @param file
	 * @return true if the line holds the definition
	 */
	public boolean searchLine(String line,boolean findingDefn,boolean mainprog,boolean copyReplaceLoaded,boolean foundOnLine,int linenum,String file) {
        // refs
        int idx;
        String initword = "";
		if (addScanResultsToSearch&&(!foundOnLine)) {
			if (line.indexOf(CRToWord)!=-1) {
				line = clearCobolQuotes(line);
				if (line.indexOf(CRToWord)!=-1) {
					matcher11.reset(currLine);
                    LineElement lineElement = null;
					for (int start = 0; matcher11.find(start); start = matcher11.end(2)) { // and get set for possible next match on the line
						 if (!isValidZones(matcher11.start(2))) continue; // not it on this instance so check the rest of the line
						 if (lineElement == null) {lineElement = createLineElement(currFileElement, currLine, linenum);}
						 referencesFoundCntr++;        // log up the result
						 referenceResults.addMatch(new CobolReferenceMatch(lineElement, linenum, matcher11.start(2), matcher11.end(2) - matcher11.start(2)));
					}
			}	}	
		}	
		if (findingDefn) { // get the tokens from the line and base our logic on them
	    	if (matcher8.reset(line).matches()) { // CRToWord peeps
	    		String testline = clearCobolQuotes(line);
				if ((idx=testline.indexOf(CRToWord))!=-1) { // the word left of the match decides the defn
					if (!foundOnLine&&addScanResultsToSearch) {
					 }
					if (!findingDefn) return false;
					// The word immediately left of the target decides whether this is a
					// definition: a level number, SELECT/FD/SD, a paragraph-ending period or an
					// END- word means yes, while PERFORM, THRU, GO TO and OF mean it is a use.
					String[] linesplits = testline.substring(0,idx).split("\\s+"); String preci = "";
					// check the preceding word for valid conditions
				    if (linesplits.length==0) {
						 // When the target starts the line the deciding word is the last one of
						 // the previous code line, which covers a level number written alone above
						 // the name.
						 testline = clearCobolQuotes(prevLine);
						 linesplits = testline.split("\\s+");
						 if (linesplits.length==0) preci = ""; else preci = linesplits[linesplits.length-1];
				    } else preci     = linesplits[linesplits.length-1]; // set the member name lookup logic from the defn word left of this match
				    boolean matched = false;
					// defn filters
					if (preci.equals("")) { matched = true; // start of line levels!
					} else if (isDigit(preci.toCharArray())) { // level numbers
                    	matched = true;
                    // general defns	
					} else if (preci.equals("SELECT")||preci.equals("FD")||preci.equals("SD")) { // file select & FD/SD's
						matched = true;
					// exclude false positive conditions
					} else if (preci.equals("PERFORM")||preci.equals("THRU")||preci.equals("THROUGH")) {
						matched = false;
					} else if (preci.equals("GOTO")||preci.equals("TO")||preci.equals("OF")) {
						matched = false;
					// paragraphs
					} else if (preci.endsWith(".")||preci.startsWith("END-")) {
						matched = true;
					} 
					if (matched) return true;
	    	}	}
	    }
    return false;
	}	

/////////////////////////////
    
	void outputPreScannedResults(FileElement element,Set<Integer[]> preScanLines) {
    }

/////////////////////////////	
    
	/**
	 * This method will retrieve a set of referenceSrcProgs to look through to find the first definition
	 */
    void populateReferenceSrcPrograms() {
			IProject[] projects = ResourcesPlugin.getWorkspace().getRoot().getProjects();
		boolean checkSource = true; // cleared once referenceSrc turns out to be a copyfile
		for (int i=0; i<projects.length; i++) {
			try {
				// The reference source is looked up across all open COBOL projects regardless of
				// the filter; filtering is applied when scanning.
				boolean addSrc = false;
			    if (projects[i].isOpen() && projects[i].hasNature("com.welbenex.ecd.core.cobolnature")) {
			    	addSrc = true;
			    }
			    if (addSrc) {
				  CobolProjectInfo pinfo   = CobolCore.getProjectInfo(projects[i]);
				  if (pinfo!=null) {
					  if (checkSource&&pinfo.isSourceInProject(referenceSrc)) {
						  referenceSrcProgs.add(projects[i].getName() + "?" + referenceSrc.substring(referenceSrc.lastIndexOf(File.separatorChar)+1) + "?" + referenceSrc); 
						  // A file that is a program source in one project is taken as a program
						  // only, and the search stops there.
						  break; // src-vs-copfiles are mutually exclusive - don't both checking the cpy's
					  } else {
						  String[] filesCopied = pinfo.getCopyfileSourcesAsStrings(referenceSrc);
						  if (filesCopied!=null) { 
							  checkSource = false; // remove these from the 'normal' scan
						      for(int ii=0; ii<filesCopied.length; ii++) {
								  // For a copyfile every program that copies it becomes a
								  // candidate, since the reference only has meaning inside a
								  // program.
								  referenceSrcProgs.add(projects[i].getName() + "?" + projects[i].getFile(filesCopied[ii]).getName() + "?" + filesCopied[ii]); 
						      }
			}	  }	  }	  }  
			} catch (CoreException e1) {
				CobolCore.getPlugin().getLog().log(new Status(IStatus.WARNING, CobolCore.getPluginId(), "CobolReferenceQuery: error enumerating project for reference source programs", e1));
				hadErrors = true;
			}
		}
	}
	
/////////////////////////////
    
    /**
     * Load the copy replace maps for the program that is part of the search query
     */
    void loadProgramCopyReplaceInfo(String progName,IProject project) { // do we have trace info to load copy-replace info for this program
		IResource linkedFolder = CobolCore.getFolderResource(project, CobolCore.getBuildIntermediateFolder(project));		
		// The trace file name is the lower-cased program name up to its first period plus
		// ".java.smap"; a name without a period makes substring throw.
		File smapFile          = new File(URIUtil.toPath(linkedFolder.getLocationURI()).toOSString() + File.separatorChar+progName.toLowerCase().substring(0,progName.indexOf('.')) + ".java.smap");
		if (smapFile.exists()) {
			     try {
			          BufferedReader fileInputStream = new BufferedReader( new FileReader(smapFile) );
					  String inputLine               = null;
			          while ( (inputLine = fileInputStream.readLine())!=null ) {
			        	  // Only the lines between the "*R" and "*F" markers hold copy-replace
			        	  // records of the form "sourceId|replacing".
			        	  if (inputLine.startsWith("*R")) break; 
			          } // just need the copy replace mementos for textual search
			          while ( (inputLine = fileInputStream.readLine())!=null ) {
			        	  if (inputLine.startsWith("*F")) break; 
			        	  String cpyAry[] = inputLine.split("\\|"); // [0] source id [1] copy replacement
			        	  if (copyReplaceMap.containsKey(cpyAry[0])) { cpyAry[1].concat(copyReplaceMap.get(cpyAry[0])); }
			              // The map is keyed by source id and never cleared between programs
			              // during a run, so a later program's replacing for the same id replaces
			              // the earlier one.
			              copyReplaceMap.put(cpyAry[0], cpyAry[1].toUpperCase());  
			          }
			          fileInputStream.close();
               } catch (FileNotFoundException e2) {
				   CobolCore.getPlugin().getLog().log(new Status(IStatus.WARNING, CobolCore.getPluginId(), "CobolReferenceQuery: smap file not found for " + progName, e2));
				   hadErrors = true;
				} catch (IOException e3) {
				   CobolCore.getPlugin().getLog().log(new Status(IStatus.WARNING, CobolCore.getPluginId(), "CobolReferenceQuery: error reading smap file for " + progName, e3));
				   hadErrors = true;
				} catch (NumberFormatException e4) {
				   CobolCore.getPlugin().getLog().log(new Status(IStatus.WARNING, CobolCore.getPluginId(), "CobolReferenceQuery: error parsing smap file for " + progName, e4));
				   hadErrors = true;
		}   }
	}

	/**
	 * Load the copy replace maps for the FD/working storage that is part of the search query 
	 * @return boolean false if no copy-replacing required/tags to process
	 */
    boolean loadSourceCopyReplaceInfo(String src) {
		fromTags.clear(); toTags.clear(); copyReplaceTag = "";
    	if (copyReplaceMap.containsKey(src)) {    // we now have the copy-replacing cpy's that only make sense in the source they appear in
		    copyReplaceTag = copyReplaceMap.get(src);
		    // The tag is split on its "~" delimiters into alternating from and to strings,
		    // skipping the leading tag name; for example "N~==~A~~B~==~C~" gives from A, to B,
		    // then from C with an empty to.
		    String sel[] = copyReplaceTag.split("~==~|~~|~");
		    for(int m=1;m<sel.length;m++){
		    	fromTags.add(sel[m]);
		    	m++;
		    	if (m < sel.length ) { toTags.add(sel[m]); } else {toTags.add("");} // a missing to-value replaces with nothing
		    }
		    return true;
	    } else return false;
	}

    /**
     * Determines the source format from the first line of the file: a non-blank, non-digit character
     * ahead of any digit in the first 6 columns clears fixed format, and a '$' directive with
     * SET SOURCEFORMAT "FREE" or "VAR" sets free format.
     *
     * @param input The input string, this should be the first line of the file.
     */
    void getFileFormat(String input) {
        // Once a file has cleared fixedFormat it stays cleared for later files in this run, and
        // freeFormat likewise stays set.
        int startpos=0; if (fixedFormat) startpos = 6;
        int inputlen = input.length();
        int x;
        char ch;

        // A non-digit non-space character in the first six columns means there is no sequence
        // area, so the source is not fixed format; a digit or reaching column 6 keeps it.
        for (x = 0; ((x < inputlen) && (x < 6)); x++) {
            ch = input.charAt(x);
            if (ch==' ') continue;
            else if ((ch >= '0') && (ch <= '9')) break;
            else fixedFormat = false;
            break;
        }
        if (fixedFormat) if (inputlen > startpos && input.charAt(startpos)=='$') {
            input = input.substring(startpos).toUpperCase();
            try {
                int controlDirIndex = input.indexOf("SET");

                if (controlDirIndex >= 0) {
                    controlDirIndex = input.indexOf("SOURCEFORMAT", controlDirIndex);
                    if (controlDirIndex >= 0) {
                        controlDirIndex = input.indexOf('\"', controlDirIndex);
                        if (controlDirIndex >= 0) {
                            String sourceFormat = input.substring(controlDirIndex+1).trim();
                            if (sourceFormat.startsWith("FREE")||sourceFormat.startsWith("VAR")) freeFormat = true;
                        }
                    }
                }
            }
            catch (Exception e) {
        		CobolCore.getPlugin().getLog().log(new Status(IStatus.WARNING, CobolCore.getPluginId(), "CobolReferenceQuery: error detecting SOURCEFORMAT directive", e));            	
            }
        }
    }


    /**
     * Records the column ranges matches must avoid and returns the line with literals replaced by
     * "@" so searches inside strings fail; it runs once per line, after which it returns its input
     * unchanged.
     */
    String clearCobolQuotes(String line) {
	   int starts = -1;
	   if (quotesCleared) return line;
	   // Literal positions are shifted by areaA because the line given is the text from area A on,
	   // while matches are checked against the full line.
	   if (areaA>0) currQuoteZone.put(0,areaA);
	   if (fixedFormat) currQuoteZone.put(72, 1000);
	   if ((starts=line.indexOf("\\*>"))!=-1) currQuoteZone.put(starts, 1000);
	   matcher10.reset(line);
	   while(matcher10.find()) {
		   currQuoteZone.put(areaA+matcher10.start(), areaA+matcher10.end()-1);
	   }
	   quotesCleared = true;
       return matcher10.replaceAll("@");
    }

    /**
     * A position strictly between a zone's start and end is rejected; a match starting exactly on
     * a boundary passes.
     */
    boolean isValidZones(int pos) { // used to check if a match is inside a blotted out 'area' - pass in the positional value of the first char
        boolean inside = true;
 	    for (Map.Entry<Integer,Integer> entry : currQuoteZone.entrySet()) {   
		   if ( (pos > entry.getKey()) && (pos < entry.getValue()) ) return false;
	    }
	    return inside;
    }

    /**
     * Determines if every character in the input array is a digit.  This is quicker than converting the
     * array to a string or character, and does not throw exceptions.
     *
     * @param argArray character array
     *
     * @return true if all characters are within the range of '0' through '9'
     */
    public boolean isDigit(char[] argArray)
    {
       boolean returnVal = true;
       int arrayLength = argArray.length;
       for (int x=0; x<arrayLength; x++)
       {
          if (argArray[x] < '0' || argArray[x] > '9')
          {
             returnVal = false;
             break;
          }
       }

       return returnVal;
    }
	
	/**
	 * Work out the replace value of the passed data-member name to check if it matches our target.
	 * This method does it from the current file buffer perspective (not the from defn perspective)
	 */
	 String parseCopyReplace(String fileWordInit,String tag) {
		 try {
		 String parsedWord = fileWordInit;
	 	 if (tag != null) {
	 		 String copyTagEff = tag;
	 		 copyTagEff = copyTagEff.substring(copyTagEff.indexOf('|')+1); // 0=tagname 1...	
	 		 int oset = 0; int noset = 0;
	 		 boolean parseFirst = true;
	 		 if ((fileWordInit.indexOf('(')!=-1)||(fileWordInit.indexOf(')')!=-1)||(fileWordInit.indexOf('|')!=-1)||(fileWordInit.indexOf('*')!=-1)||(fileWordInit.indexOf(':')!=-1)||(fileWordInit.indexOf('&')!=-1)||(fileWordInit.indexOf('#')!=-1)||
	 			(fileWordInit.indexOf('\'')!=-1)||(fileWordInit.indexOf('\"')!=-1)) {
		        // A word that contains replacing punctuation but does not start with it, and ends
		        // with it, gets only its first matching pair applied; otherwise every pair is
		        // applied in order.
		        boolean startSpcl  = matcher9.reset(fileWordInit.substring(0,1)).matches();
		        boolean finishSpcl = matcher9.reset(fileWordInit.substring(fileWordInit.length()-1)).matches();
	 			if (!startSpcl&&finishSpcl) parseFirst = true; else parseFirst = false;   
	 		 }
	 		 String xFrom, xTo;
	 		 while (true) {
	 			 oset  = copyTagEff.indexOf('~', noset);
	 			 if (oset==-1) break;
	 			 noset = copyTagEff.indexOf('~', oset + 1);
	 			 xFrom = copyTagEff.substring(oset + 1, noset);
	 			 oset  = copyTagEff.indexOf('~', noset + 1);
	 			 noset = copyTagEff.indexOf('~', oset + 1);
	 			 xTo   = copyTagEff.substring(oset + 1, noset);
	 			 noset++;
    		     if (parseFirst) { // only the first from-tag found in the word is replaced
	 				// The from-tag is used as a regex in replaceFirst but as literal text in
	 				// replace, so tags with regex characters behave differently in the two
	 				// branches.
	 				if (fileWordInit.indexOf(xFrom)!=-1) return parsedWord.replaceFirst(xFrom, xTo);
                 } else parsedWord = parsedWord.replace(xFrom, xTo); 
	 		 }
	 	 }
	 	return parsedWord;
		 } catch (Exception e1) {
			 CobolCore.getPlugin().getLog().log(new Status(IStatus.WARNING, CobolCore.getPluginId(), "CobolReferenceQuery: exception while obtaining copy-replace value of " + fileWordInit, e1));
			 return fileWordInit;
		 }
	  }

	/**
	 * The search label
	 *
	 * @return a label
	 */
	@Override
	public String getLabel() {
		if (referenceWord == null)return "";
		return "Reference lookup:-["+referenceWord+"] - ";
	}

	/**
	 * The query can be re-run.
	 *
	 * @return a boolean
	 */
	@Override
	public boolean canRerun() {
		return true;
	}

	/**
	 * The query can be run in background.
	 *
	 * @return whether the query can be run in the background
	 */
	@Override
	public boolean canRunInBackground() {
		return true;
	}

	public ISearchResult getSearchResult() {
		return referenceResults;
	}

	/**
	 * Get the project element for a given project.
	 *
	 * @param project
	 *
	 * @return The project element for the given
	 * project name.
	 */
	ProjectElement getProjectElement(String project) {
		if (projectMap.containsKey(project))return projectMap.get(project);
		ProjectElement projectElement = new ProjectElement(project);
		projectMap.put(project, projectElement);
		return projectElement;
	}

	/**
	 * Get the {@link ProgramElement} for a given program element, this will be a cached entry
	 * if available.
	 * @param project
	 * @param program
	 *
	 * @return The program element for
	 * the given program.
	 */

	ProgramElement getProgramElement(ProjectElement project, String program) {
		// Elements are cached by name keys so repeated scans share one result tree node per
		// project, program and file.
		if (programMap.containsKey(project.getProject()+":"+program))return programMap.get(project.getProject()+":"+program);
		ProgramElement programElement = new ProgramElement(project, program);
		programMap.put(project.getProject()+":"+program, programElement);
		return programElement;
	}
	/**
	 * Get the {@link FileElement} for a given project, program and file element, this will be a cached entry
	 * if available.
	 * @param program
	 *
	 * @return The file element for
	 * the given file.
	 */

	FileElement getFileElement(ProgramElement program, String file) {
		if (fileMap.containsKey(program.getProject().getProject()+":"+program.getProgram()+":"+file))return fileMap.get(program.getProject().getProject()+":"+program.getProgram()+":"+file);
		FileElement fileElement = new FileElement(program, file);
		fileMap.put(program.getProject().getProject()+":"+program.getProgram()+":"+file, fileElement);
		return fileElement;
	}
	/**
	 * Create a file element for the results listener, this will be a cached entry if available.
	 * @param project
	 * @param program
	 * @param file
	 *
	 * @return The file element for
	 * the notification.
	 */
	FileElement createFileElement(String project, String program, String file) {
		return getFileElement(getProgramElement(getProjectElement(project), program), file);
	}
	/**
	 * Create a line element for the results listener, this will be a cached entry if available.
	 * @param linestr
	 * @param lineno
	 *
	 * @return The line element for
	 * the notification.
	 */
	LineElement createLineElement(FileElement fileelement,String linestr, int lineno ) {
		// Line elements are keyed by the file element's hash code and line number so several
		// matches on one line share one node; lineMap is cleared after each run.
		if (lineMap.containsKey(fileelement.hashCode()+":"+lineno))return lineMap.get(fileelement.hashCode()+":"+lineno);
		LineElement lineelement = new LineElement(fileelement, linestr, lineno);
		lineMap.put(fileelement.hashCode()+":"+lineno, lineelement);
		return lineelement;
	}

	/**
	 * A peek at how many programs we looked in
	 * @return int
	 * */
	int getScannedPrograms() {
		return scannedProgCntr;
	}
	/**
	 * A peek at how many reference we found so far
	 * @return int
	 * */
	int getReferencesFound() {
		return referencesFoundCntr;
	}
} // EndClass
