/*
 * Finds the program a job step names and builds the command list that runs it, and checks and
 * locks the datasets a step uses. findPgmInLibs tries STEPLIB, then JOBLIB, then the system
 * libraries, then the class libraries, passing each path to chkPathVariations. That method probes
 * directories and package paths and hands jar files to examineJarFile; a success adds the optional
 * ebpstartcommand and the java command words (or the found file) to the caller's list. Checkpoint
 * and restart strings run their leading commands as child processes and put the last one into the
 * program command. acquireLocks authorizes and locks each DD and returns the worst code;
 * releaseLocks frees everything held by the job.
 */
package com.welbenex.jcl;

import com.welbenex.ebp.EBP;
import com.welbenex.ebp.EBPPlex;
import com.welbenex.ebp.Resource;
import com.welbenex.pgm.Utils;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

public class JCLJobInterpreter extends JobInterpreter {

    /**
     * Split on single spaces, and each word is inserted after the optional start command whenever
     * a Java class is launched; it is static but read through this.
     */
    private static String javacommand;

    /**
     * Searched third by findPgmInLibs; it is null as declared and is iterated without a null
     * check, so it needs a value before any lookup.
     */
    private static String[] SystemLib = null;
    /**
     * Package names in dotted form; an empty entry stands for the default package, whose classes
     * sit at the root of a jar.
     */
    private static String[] SystemPackages = null;

    /**
     * Searched last by findPgmInLibs, and every entry is also joined into the classpath by
     * addClassPath.
     */
    public static String[] ClassLib=null;

    /**
     * Accepts directory entries equal, ignoring case, to the program name alone or followed by one
     * extension from PGMextensions; the directory argument is not used.
     */
    public static class PGMFilenameFilter implements FilenameFilter {
        private String check1;
        private String check2;
        /**
         * The empty extension lets a bare file with exactly the program name match.
         */
        private static String[] PGMextensions={"", ".exe", ".jar", ".class", ".dat", ".bat", ".sh", ".py"};
        /**
         * A name with an underscore also matches with every underscore removed; hyphens become
         * underscores. For example, "MY_PGM" accepts "my_pgm.jar" and "MYPGM.sh", while "MY-PGM"
         * accepts "MY_PGM.exe" but not "MY-PGM".
         */
        public PGMFilenameFilter(String check1) {
            if(check1.indexOf('_') >= 0) {
                this.check1=check1;
                this.check2=check1.replaceAll("_","");
            }
            else if(check1.indexOf('-') >= 0) {
                this.check1=check1.replaceAll("-","_");
                this.check2=null;
            }
            else {
                this.check1=check1;
                this.check2=null;
            }
        }
        public boolean accept(File dir, String check) {
            for(String ext : PGMextensions) {
            	if(this.check1!=null && (this.check1+ext).equalsIgnoreCase(check))
            		return true;
            	if(this.check2!=null && (this.check2+ext).equalsIgnoreCase(check))
            		return true;
            }
            return false;
        }
    }

    /**
     * Returns false unless the path ends in ".jar" in any case and the file exists and is
     * readable. It takes the jar's Main-Class when the jar is named after the program, and
     * otherwise scans for a class named after the program in a system package. Only on success
     * does it change args: start command and java words go to the front, ahead of what the list
     * already held, then "-cp", the jar path and the class name go to the end.
     */
    private boolean examineJarFile(String path, String pgm, LinkedList<String> args) {
        String foundPath = "";
        File foundFile = null;
        String className = "";
        File jf = new File(path);
        if (!path.toLowerCase().endsWith(".jar") || !jf.exists() || !jf.canRead()) return false;

        // Spellings of the program name that the jar file or class may carry
        List<String> pgmAlts = new LinkedList<String>();
        // Hyphens become underscores so that every spelling below uses underscores; "MY-PGM"
        // yields "MY_PGM", "my_pgm", "mypgm" and the CamelCase form.
        pgm=pgm.replace('-','_');
        pgmAlts.add(pgm);                             // pgmname
        pgmAlts.add(pgm.toLowerCase());               // pgmname
        pgmAlts.add(pgm.toLowerCase().replace("_","")); // Legacy requirement
        pgmAlts.add(Utils.CamelCase(pgm));

        // Is the jar file named after the program?
        boolean pgmNameIsFileName=false;
        String aPgmAlt;
        fn4: for(int k=1; k<=pgmAlts.size(); k++){
            aPgmAlt=pgmAlts.get(k-1);
            // A plain, case-sensitive suffix test against each spelling in turn; the first match
            // wins.
            if (path.endsWith(aPgmAlt+".jar")) {
                foundPath = path;
                foundFile = new File(foundPath);
                pgmNameIsFileName=true;
                break fn4;
            }
        }

        if(pgmNameIsFileName) {
            // The JAR file contains a special file called "MANIFEST.MF", which
            // is a text file listing the contents, plus various other useful
            // information.  In this case, we care about the "Main-Class"
            // attribute, which tells us the class that is to be "java"d to run
            // this code.
            try {
                JarFile jarFile = new JarFile(foundFile);
                Manifest mf = jarFile.getManifest();
                // getManifest returns null for a jar with no manifest, so the attributes are
                // guarded.
                Attributes manattrs = mf == null ? null : mf.getMainAttributes();
                jarFile.close();
                if (manattrs != null && manattrs.getValue("Main-Class") != null) {
                    className = manattrs.getValue("Main-Class");
                } else {
                    // Without a Main-Class the found file is cleared so the package scan below
                    // runs instead.
                    foundPath = "";
                    foundFile = null;
                }
            } catch (IOException e) {
                // An unreadable jar leaves no class name, so it is not used
            }
        }

        // Otherwise look in the jar file for a class named after the program in one of the system packages
        if(foundFile==null) {
            // Turns "com.acme.pgm" into the entry prefix "com/acme/pgm/"; an empty package stays
            // empty and matches every entry.
            String[] packages=new String[SystemPackages.length];
            for(int i=0; i<SystemPackages.length; i++){
                if(SystemPackages[i].isEmpty()){
                    packages[i]=SystemPackages[i];
                } else {
                    packages[i]=SystemPackages[i].replace('.', '/') + "/";
                }
            }
            try {
                JarFile jff = new JarFile(jf);
                Enumeration<JarEntry> jffenum = jff.entries();
                // The first matching entry in jar order wins. For example, entry
                // "com/acme/pgm/my_pgm.class" with package "com.acme.pgm" gives class name
                // "com.acme.pgm.my_pgm".
                fnx: while (jffenum.hasMoreElements()) {
                    JarEntry je = jffenum.nextElement();

                    if (je.isDirectory() || !je.getName().endsWith(".class")) continue;

                    String name = je.getName();

                    for(String onePackage : packages) {
                        if(name.startsWith(onePackage)) {
                            for(String oneClass : pgmAlts) {
                                if(name.equals(onePackage+oneClass+".class")) {
                                    foundPath = path;
                                    className = onePackage.replace('/', '.') + oneClass;
                                    break fnx;
                                }
                            }
                        }
                    }
                }
                jff.close();
            } catch (java.io.IOException ioe) {
                // A jar that cannot be opened or read counts as not found.
                return false;
            }
        }
        if(foundPath.isEmpty() || className.isEmpty()) {
            return false;
        }

        // Counts the words placed ahead of the java command so that its words land right after
        // them.
        int argoffset = 0;
        if(!ebpstartcommand.isEmpty()) {
            args.add(0,ebpstartcommand);
            ++argoffset;
        }
        String[] t = this.javacommand.split(" ");

        // Put the words of the java command after the optional start command
        for (int i=0; i<t.length; i++) args.add(i+argoffset,t[i]);

        // Called after the java words are in place and before the classpath and class name are
        // appended.
        prepareForDebugging(args);

        args.add("-cp");
        args.add(foundPath);
        args.add(className);

        return true;
    }
    /**
    * Check various paths for the program and build the command that runs it.
    * path: a library, jar file or package path to search
    * pgm: the program name to look for
    * args: the command being built; the found program and its java command are added to it
    */
    private boolean chkPathVariations(String path, String pgm, LinkedList<String> args) {
        String foundPath="";
        File foundFile=null;
        boolean packagePgm=false;

        // A null list counts as not found, and a null program name is treated as empty.
        if (args == null) return false;
        if (pgm == null) pgm = "";
        String dir;
        // Absolute paths ("/lib" or a drive form such as "C:\lib") and the empty path are used as
        // given; any other path is resolved against the working directory.
        if (path.length()== 0 || path.charAt(0) == '/' || (path.length()>3 && path.charAt(1) == ':'))
            dir= "";
        else dir= this.workingDirectory;

        if (path.toLowerCase().endsWith(".jar")) return examineJarFile(path, pgm, args);
        // Four candidates in order: the path as given, with dots turned into separators, then both
        // forms under the EBP home's WEB-INF/classes. For example, "com.acme.pgms" with working
        // directory "/w" gives "/w/com.acme.pgms" and "/w/com/acme/pgms" first.
        String[][] check = {{dir,path},{dir,path.replace('.',File.separator.charAt(0))}
                ,{EBP.getHome()+File.separator+"WEB-INF"+File.separator+"classes",path}
                ,{EBP.getHome()+File.separator+"WEB-INF"+File.separator+"classes",path.replace('.',File.separator.charAt(0))},
        };

        foundPath="";
        String checkDir=null;
        String checkPath=null;
        for (String[] s : check) {
            checkDir=s[0];
            checkPath=s[1];
            String dirPath;
            if(checkDir.isEmpty()) {
                dirPath=checkPath + File.separator;
            } else {
                dirPath=checkDir + File.separator + checkPath + File.separator;
            }
            File d = new File(dirPath);
            // A dotted path with no separator is treated as a package, and only the class file
            // named after the program in that package tree is tried.
            if (checkPath.indexOf('.')>0 && checkPath.indexOf(File.separatorChar)<0) {
                String pkgPath = checkDir + File.separator + checkPath.replace('.',File.separatorChar) + File.separator + pgm + ".class";
                File g = new File(pkgPath);
                if (g.exists()) {
                    foundPath = pkgPath;
                    foundFile = g;
                    packagePgm=true;
                    break;
                }
            } else if(d.exists() && d.isDirectory()) {
                // Sorting picks the alphabetically first match; for example, "PGM" sorts before
                // "PGM.jar" because it is a prefix of it.
                String[] files = d.list(new PGMFilenameFilter(pgm));
                Arrays.sort(files);
                if (files.length > 0) {
                    foundPath = d.getAbsolutePath() + File.separator + files[0];
                    foundFile = new File(foundPath);
                    // A jar match is delegated; if the jar holds no usable class, the search moves
                    // on to the next candidate instead of stopping.
                    if(foundPath.toLowerCase().endsWith(".jar")) {
                        if(examineJarFile(foundPath,pgm,args)) {
                            return true;
                        } else {
                            foundPath="";
                            foundFile=null;
                        }
                    }
                    else break;
                }
            }
        }

        if (!foundPath.isEmpty()) {
        	String cp="";
            // For a class file, the classpath is its folder and the program becomes the file name
            // without ".class" (six characters); "/w/lib/MyPgm.class" gives "/w/lib" and "MyPgm".
            if (foundPath.toLowerCase().endsWith(".class") && foundFile.canRead()) {
                if(foundFile.getParent()==null) cp="";
                else {
                    cp = foundFile.getParent();
                    pgm = foundFile.getName();
                    pgm = pgm.substring(0, pgm.length() - 6);
                }
                int argoffset = 0;
                if(!ebpstartcommand.isEmpty()) {
                    args.add(0,ebpstartcommand);
                    ++argoffset;
                }
                String[] t = this.javacommand.split(" ");
                for (int i = 0; i < t.length; i++) args.add(argoffset+i, t[i]);

                prepareForDebugging(args);

                // A package program uses the package root as classpath, followed by each jar in
                // WEB-INF/lib of the EBP home, and runs checkPath plus the class name, e.g.
                // "com.acme.pgms.MyPgm".
                if(packagePgm) {
                    args.add("-cp");
                    cp=checkDir;
                    String webappPath=EBP.getHome();
                    String webappLib = webappPath + File.separator + "WEB-INF" + File.separator + "lib";

                    File webappLibDir = new File(webappLib);
                    File[] jarFiles = webappLibDir.listFiles(new FilenameFilter() {
                        public boolean accept(File dir, String name) {
                            if (name.endsWith(".jar")) return true;
                            else return false;
                        }
                    });
                    // listFiles returns null when the lib folder is missing, leaving only the
                    // package root on the classpath.
                    if (jarFiles != null) {
                        for (File jarFile : jarFiles) cp += (File.pathSeparator+jarFile.getAbsolutePath());
                    }
                    args.add(cp);
                    args.add(checkPath+"."+pgm);
                } else {
                    args.add("-cp");
                    args.add(cp);
                    args.add(pgm);
                }
                return true;
            } else if (foundFile.canExecute()) {
                int argoffset = 0;
                if(!ebpstartcommand.isEmpty()){
                    args.add(0,ebpstartcommand);
                    ++argoffset;
                }
                args.add(argoffset, foundPath);
                return true;
            } else if (foundFile.canRead()) {
                // A file that is only readable is put at the very front, without the start
                // command.
                args.add(0, foundPath);
                return true;
            }
        }
        return false;
    }

    // findPgmInLibs: Build the command that runs pgmName into pgm and return it.
    // A null value will be returned if no such program can be found.
    private LinkedList<String> findPgmInLibs(String pgmName, DDCard joblib, DDCard steplib, LinkedList<String> pgm) {
        // Consider paths in the following order:
        // 1) The libraries concatenated on steplib
        // 2) The libraries concatenated on joblib
        // 3) System libraries
        // 4) Class Libraries
        // We return first occurrence of pgmName found
        boolean found=false;
        DDCard dd=steplib;
        // Walks the chain of concatenated DDs until one path yields the program.
        fn1: while(!found && dd != null){
            found=chkPathVariations(dd.absolutePath,pgmName,pgm);
            dd=dd.concatenatedNext;
        }
        dd=joblib;
        fn2: while(!found && dd != null){
            found=chkPathVariations(dd.absolutePath,pgmName,pgm);
            dd=dd.concatenatedNext;
        }

        if(!found) fn3: for(String oneSystemLib : SystemLib) {
            found = chkPathVariations(oneSystemLib, pgmName, pgm);
            if (found) break fn3;
        }
        if (!found) {
        	fn4: for(String oneClassLib : ClassLib) {
	            found = chkPathVariations(oneClassLib, pgmName, pgm);
	            if (found) break fn4;
        	}
        }
        if(!found) return null;

        return pgm;
    }

    /**
     * Wraps each word in single quotes and separates them with spaces; {"a","b c"} gives "'a' 'b
     * c'", and an empty array gives "".
     */
    private String join(String[] strarr) {
        String quotedstrarr="";
        for(String astrarr:strarr) {
            quotedstrarr+="'"+astrarr+"' ";
        }
        return strarr.length>0?quotedstrarr.substring(0,quotedstrarr.length()-1):quotedstrarr;
    }

    /**
     * The string is trimmed and split on semicolons. Every part but the last is expanded and run
     * as a child process in the working directory, and only its exit code is logged, at level 4.
     * The last part's expanded words are inserted at the front of pgm, so "prep a; ckpt -x" runs
     * "prep a" and then prefixes the command with the words of "ckpt -x".
     */
    private void checkpointCommand(String cpcmd, LinkedList<String> pgm, boolean loglvl4) {

        if(cpcmd!=null){
            String[]cpcmds=cpcmd.trim().split(";");
            fn1: for(int i=0;i<cpcmds.length;i++){
                if(i==cpcmds.length-1){
                    String[] tmp=EBP.shellFileExpand(cpcmds[i],this.workingDirectory);
                    fn2: for(int j=0;j<tmp.length;j++) pgm.add(j,tmp[j]);
                }
                else{
                	String[] cpcmdargs=EBP.shellFileExpand(cpcmds[i],this.workingDirectory);
                    ProcessBuilder pb=new ProcessBuilder(cpcmdargs);
                    int rc;
                    try {
                        pb.directory(new File(this.workingDirectory));
                        // Merging stderr into stdout lets a single read loop drain all output.
                        pb.redirectErrorStream(true);
                        Process p=pb.start();
                        // Output is read to the end and thrown away so the child cannot block on a
                        // full pipe.
                        byte[] outbuf=new byte[4096];
                        while(p.getInputStream().read(outbuf)>=0);
                        // exitValue throws while the process is still running, so this polls every
                        // JobStepDelay milliseconds; an interrupt is logged and polling continues.
                        fn4: while(true){
                            try{
                                rc=p.exitValue();
                                break fn4;
                            }catch(IllegalThreadStateException e1){
                                try{
                                    Thread.sleep(EBP.JobStepDelay.intValue());
                                }catch(InterruptedException e2){
                                    EBP.log(false,this.msgPrintStream, "HCI001D", "$HASP001D CANCELED/INTERRUPTED EXCEPTION");
                                }
                            }
                        }
                        if(loglvl4){ EBP.log(false,this.msgPrintStream, "HCI001D", "$HASP001D EXECUTING \""+join(cpcmdargs)+"\" CC="+rc); }
                    } catch (IOException e) {
                        // A command that cannot be started is logged at level 4 and the remaining
                        // parts still run.
                        if(loglvl4){ EBP.log(false,this.msgPrintStream, "HCI001D", "$HASP001D EXECUTING \""+join(cpcmdargs)+"\" ABEND"); }
                    }
                }
            }
        }

	}
    /**
     * Like checkpointCommand, but the last part replaces the whole program command instead of
     * prefixing it. If that part held a "*" and any expanded word still contains one, the method
     * returns and leaves pgm unchanged; the parts before it have already run by then.
     */
    private void restartCommand(String rscmd, LinkedList<String> pgm, boolean loglvl4) {
    	if(rscmd!=null){
    		String[] rscmds=rscmd.trim().split(";");
    		fn1: for(int i=0;i<rscmds.length;i++){
    			boolean somethingtoexpand = rscmds[i].contains("*");
    			String[] rscmdargs=EBP.shellFileExpand(rscmds[i],this.workingDirectory);
    			if(i==rscmds.length-1){
    				if(somethingtoexpand)
    					for(int j=0; j<rscmdargs.length; j++)
    						if(rscmdargs[j].contains("*")) return;
                    // Clearing first means the restart command fully replaces the program that was
                    // found.
                    pgm.clear();
                    fn2: for(int j=0;j<rscmdargs.length;j++) pgm.add(rscmdargs[j]);
                }
                else{
                	ProcessBuilder pb=new ProcessBuilder(rscmdargs);
                	int rc;
                	try {
	                	pb.directory(new File(this.workingDirectory));
	                	pb.redirectErrorStream(true);
	                	Process p=pb.start();
	                	byte[] outbuf=new byte[4096];
	                	while(p.getInputStream().read(outbuf)>=0);
	                	// Wait for the command to finish before reading its exit code
	                	fn3: while(true){
	                		try{
	                			rc=p.exitValue();
	                			break fn3;
	                		}catch(IllegalThreadStateException e1){
	                			try{
	                				Thread.sleep(EBP.JobStepDelay.intValue());
	                			}catch(InterruptedException e2){
	                				EBP.log(false,this.msgPrintStream, "HCI001D", "$HASP001D CANCELED/INTERRUPTED EXCEPTION");
	                			}
	                		}
	                	}
                		if(loglvl4){ EBP.log(false,this.msgPrintStream, "HCI001D", "$HASP001D EXECUTING \""+join(rscmdargs)+"\" CC="+rc); }
                	} catch (IOException e) {
                		if(loglvl4){ EBP.log(false,this.msgPrintStream, "HCI001D", "$HASP001D EXECUTING \""+join(rscmdargs)+"\" ABEND"); }
                	}
                }
			}
		}
	}

    // Make a classpath string containing the path to each
    // library in the STEPLIB and JOBLIB statements and the class libraries. Each value in the
    // list is separated by the PATH separator (: on Linux, ; on Windows).
    private String addClassPath(DDCard jobLib, DDCard stepLib, LinkedList<String> pgm) {
        // Order is STEPLIB, then JOBLIB, then the class libraries; the system libraries are not
        // included. Each entry is also passed to modClassPath. For example, "/a", "/b" and {"/c"}
        // on Linux give "/a:/b:/c", and no entries at all give "".
        String totalClassPath ="";
        for (DDCard dd = stepLib; dd != null; dd = dd.concatenatedNext) {
            modClassPath(dd.absolutePath, pgm);
            totalClassPath += dd.absolutePath + File.pathSeparator;
        }
        for (DDCard dd = jobLib; dd != null; dd = dd.concatenatedNext) {
            modClassPath(dd.absolutePath, pgm);
            totalClassPath += dd.absolutePath + File.pathSeparator;
        }

        for(String oneClassLib : ClassLib) {
            modClassPath(oneClassLib, pgm);
            totalClassPath += oneClassLib+File.pathSeparator;
        }
        // Strip off the last PATH character
        if(!totalClassPath.isEmpty()) totalClassPath = totalClassPath.substring(0,totalClassPath.length()-1);
        return totalClassPath;
    }

    // Check the user's access to each DD of the step and take the lock it needs.
    private int acquireLocks(String stepName, LinkedList<DDCard> stepDDs, String userName, List<String> groupList) {
    	// Only -2 (authorization or disposition failure) and -1 (a lock refused) are set; a -1
    	// never overwrites a -2.
    	int worstRC = 0;  // 0 - Fine; negative - a check or lock failed
    	for (DDCard aDD : stepDDs) {
    		// SYSOUT DDs need update authority on their output class; "*" stands for the job's
    		// message class. They take no lock and are then skipped.
    		if(aDD.isSysout()) {
    			String outputclass;
    			if(aDD.getSysout().charAt(0) == '*') outputclass=this.jobInput.getJobMsgClass();
    			else outputclass=aDD.getSysout();
        		if(EBP.OurRAC != null && ! EBP.OurRAC.Authorize(userName, groupList, 2, outputclass, "update")) {
                    EBP.log(false,this.msgPrintStream, "HCI175E", userName, "alter", "OUTPUT CLASS", outputclass);
                    if(worstRC > -3) worstRC = -2;
        		}
    			continue;
    		}
    		// Dummy, internal reader and immediate DDs need no dataset check or lock.
    		if (aDD.ddDummy || aDD.ddIntrdr ||aDD.ddImmediate) continue;

            // Dataset name for messages, with any GDG generation or member
            String errDSN=aDD.ddDSN;
       		// A numeric generation is shown as "(+n)" when positive or "(G=n)" for an absolute
       		// generation, and as "(n)" when zero or negative; a non-number such as "MEM" becomes
       		// "(MEM)". The result is replaced below by failures or by the absolute path when
       		// present.
       		if(aDD.ddGDGorPDS!=null) {
    	        try {
    	            int ddGDG=Integer.parseInt(aDD.ddGDGorPDS);
    			    if(ddGDG>0) {
		                if(aDD.hasCadynamDAbsGeneration()) errDSN+="(G=";
		                else errDSN+="(+";
    			    }
		            else errDSN+="(";
		            errDSN+=(ddGDG+")");
                } catch(NumberFormatException ignored) {
                	errDSN=errDSN+"("+aDD.ddGDGorPDS+")";
    	        }
    		}
            // Standard label DDs for which this returns true need nothing further. For other DDs,
            // true is reported as an error in the status branches below.
            boolean dispositionRC=aDD.carryOutDisposition(true, false);
            if(aDD.isStandardLabelDDCard() && dispositionRC) continue;

            if(aDD.failures!=null) errDSN=aDD.failures;
            if(!aDD.absolutePath.isEmpty()) errDSN=aDD.absolutePath;
            boolean alreadyCheckedForAlter=false;
            // DELETE or UNCATLG in either disposition needs alter authority; a pass is remembered
            // so a NEW dataset is not checked twice.
            if(aDD.ddDispNormal== DDCard.Disp.DELETE || aDD.ddDispAbnormal== DDCard.Disp.DELETE
            || aDD.ddDispNormal== DDCard.Disp.UNCATLG || aDD.ddDispAbnormal== DDCard.Disp.UNCATLG) {
                if(EBP.OurRAC != null && ! EBP.OurRAC.Authorize(userName, groupList, 0, aDD.ddDSN, "alter")) {
                    EBP.log(false,this.msgPrintStream, "HCI175E", userName, "alter", "DATASET", aDD.ddDSN);
                    if(worstRC > -3) worstRC = -2;
                } else alreadyCheckedForAlter=true;
            }
            // The whole status chain below runs only while no failure has been recorded, so once
            // any DD fails, later DDs take no lock.
            if (worstRC == 0)
    		if (aDD.ddDispStatus == DDCard.Disp.NEW && aDD.ddDSNType != DDCard.DSNType.PIPE) {
                if(dispositionRC) {
                    EBP.log(false,this.msgPrintStream, "HCI129E", stepName, aDD.getDDName(), errDSN);
                    if(worstRC > -3) worstRC = -2;
                }
                else {
                    if(!alreadyCheckedForAlter && EBP.OurRAC != null && ! EBP.OurRAC.Authorize(userName, groupList, 0, aDD.ddDSN, "alter")) {
                        EBP.log(false,this.msgPrintStream, "HCI175E", userName, "alter", "DATASET", aDD.ddDSN);
                        if(worstRC > -3) worstRC = -2;
                        continue;
                    }
                    // Request the exclusive lock
                    if (aDD.lock(Resource.LockType.EXC)) {
                        // Failed status code on lock requested
                        EBP.log(false, this.msgPrintStream, "HCI130E", stepName, aDD.getDDName(), errDSN);
                        // The -1 for a refused lock is kept only if no -2 has been recorded.
                        if (worstRC > -1) worstRC = -1;
                    }
                }
            }
            else if ((aDD.ddDispStatus == DDCard.Disp.OLD || aDD.ddDispStatus == DDCard.Disp.MOD)
                    && aDD.ddDSNType != DDCard.DSNType.PIPE) {
                // OLD and MOD datasets need update authority and an exclusive lock.
                if(dispositionRC) {
                    EBP.log(false,this.msgPrintStream,"HCI133E", stepName, aDD.getDDName(), errDSN);
                    if(worstRC > -2) worstRC = -2;
                }
                else {
                    if(EBP.OurRAC != null && ! EBP.OurRAC.Authorize(userName, groupList, 0, aDD.ddDSN, "update")) {
                        EBP.log(false,this.msgPrintStream, "HCI175E", userName, "update", "DATASET", aDD.ddDSN);
                        if(worstRC > -3) worstRC = -2;
                        continue;
                    }
                    if (aDD.lock(Resource.LockType.EXC)) {
                        // Failed status code on lock requested
                		EBP.log(false,this.msgPrintStream, "HCI130E", stepName,aDD.getDDName(),errDSN);
                        if(worstRC > -1) worstRC = -1;
                	}
                }
    		} else if ((aDD.ddDispStatus == DDCard.Disp.SHR || aDD.ddDSNType == DDCard.DSNType.PIPE)) {
                // Pipes of any status reach this branch, because the two branches above exclude
                // PIPE; SHR datasets and pipes need read authority and a shared lock.
                if(dispositionRC) {
                    EBP.log(false,this.msgPrintStream,"HCI133E", stepName, aDD.getDDName(), errDSN);
                    if(worstRC > -2) worstRC = -2;
                }
                else {
                    if(EBP.OurRAC != null && ! EBP.OurRAC.Authorize(userName, groupList, 0, aDD.ddDSN, "read")) {
                        EBP.log(false,this.msgPrintStream, "HCI175E", userName, "read", "DATASET", aDD.ddDSN);
                        if(worstRC > -3) worstRC = -2;
                        continue;
                    }
                    if (aDD.lock(Resource.LockType.SHR)) {
                        // Failed status code on lock requested
                		EBP.log(false,this.msgPrintStream, "HCI131E", stepName,aDD.getDDName(),errDSN);
                        if(worstRC > -1) worstRC = -1;
                	}
                }
    		}
		}
    	return worstRC;
	}
    /**
     * Frees every resource held under the job ID and then the plex lock held by job name and ID.
     */
    private void releaseLocks(JobCard theJob) {
        Resource.releaseAllResources(theJob.getJobID());
        EBPPlex.Unlock(theJob.getJobName(), theJob.getJobID());
    }
}
