package com.welbenex.jcl;
import com.welbenex.ebp.EBP;
import com.welbenex.ebp.EBPPlex;
import com.welbenex.ebp.JobInput;
import com.welbenex.ebp.JobOutput;
import com.welbenex.ebp.Resource;
import com.welbenex.pgm.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

public class JCLJobInterpreter extends JobInterpreter {
    private static String   javacommand;
    private static String   javadebugport;
    private static Vector<Integer> javaDebugPortsInUse = new Vector<>();
    private static String   javadebugsuspend;
    private static String   javadebughost;
    private static String   javadebugjobstep;

    private static       String[]    SystemLib      = null;
    private static       String[]    SystemPackages = null;
    public  static       String[]    ClassLib       = null;

    private static        Integer       stepDebugPort    = null;
    private static        String        debugStepName    = null;
    private              StepCard      stepInProcess    = null;
    DDCardHandler ddCardHandler = null;

    public static class PGMFilenameFilter implements FilenameFilter {
        /**
         * The empty extension comes first, so a file with the bare program name is also accepted.
         * Matching ignores case.
         */
        private static String[] PGMextensions = new String[]{"", ".exe", ".jar", ".class", ".dat", ".bat", ".sh", ".py"};
        private String check1, check2;

        public PGMFilenameFilter(String check1) {
            // A name with underscores also matches its form with the underscores removed: "MY_PGM"
            // accepts "MY_PGM.jar" and "MYPGM.jar". A name with hyphens is matched only after the
            // hyphens become underscores.
            if (check1.indexOf('_')>=0) {
                this.check1 = check1;
                this.check2 = check1.replaceAll("_", "");
            } else
            if (check1.indexOf('-')>=0) {
                this.check1 = check1.replaceAll("-", "_");
                this.check2 = null;
            } else {
                this.check1 = check1;
                this.check2 = null;
            }
        }

        @Override
        public boolean accept(File dir, String check) {
            for (String ext : PGMextensions) {
                if (check1 != null && (check1 + ext).equalsIgnoreCase(check))
                    return true;
                if (check2 != null && (check2 + ext).equalsIgnoreCase(check))
                    return true;
            }
            return false;
        }
    }

    void prepareForDebugging(LinkedList<String> args) {
        stepDebugPort = null;
        boolean debugStepMatches;
        if (javadebugjobstep.isEmpty()) {
            debugStepMatches = true;
        } else if (javadebugjobstep.contains(".")) {
            int dot = javadebugjobstep.indexOf('.');
            String filterJob  = javadebugjobstep.substring(0, dot);
            String filterStep = javadebugjobstep.substring(dot + 1);
            debugStepMatches = jobName.equalsIgnoreCase(filterJob)
                    && debugStepName != null
                    && (debugStepName.equalsIgnoreCase(filterStep)
                        || debugStepName.endsWith("." + filterStep));
        } else {
            debugStepMatches = debugStepName != null
                    && (debugStepName.equalsIgnoreCase(javadebugjobstep)
                        || debugStepName.endsWith("." + javadebugjobstep));
        }
        // A debug agent is added only when a port is configured, it is not "off", and the step
        // filter matched. An empty javadebugjobstep matches every step.
        if (javadebugport != null && !javadebugport.isEmpty() && !"off".equals(javadebugport) && debugStepMatches) {
            Integer start = Integer.parseInt(javadebugport);
            synchronized (javaDebugPortsInUse) {
                int index = 0, candidate = start;
                // Scans upward from the configured start port. javaDebugPortsInUse is kept in
                // ascending order, so while the next reserved entry equals the candidate, both
                // advance together. With start 5005 and 5005 and 5006 reserved, the first free
                // candidate is 5007, inserted at index 2.
                while (true) {
                    // Skip ports already reserved (the list is kept sorted)
                    if (index < javaDebugPortsInUse.size() && javaDebugPortsInUse.get(index).intValue() == candidate) {
                        ++index;
                        ++candidate;
                        continue;
                    }
                    stepDebugPort = candidate;
                    // The port is recorded as reserved before the availability probe. A port that
                    // fails the probe therefore stays in the list and is skipped by later steps,
                    // and the list stays sorted.
                    javaDebugPortsInUse.insertElementAt(stepDebugPort, index);
                    if (portIsAvailable(candidate)){
                        // Sets the stepDebugPort in JobInput
                        jobInput.setDebugPort(stepDebugPort);
                        break;
                    }
                    ++candidate;
                    // Gives up after the index reaches 100. The step then runs without a debug
                    // agent and the job input carries a null port.
                    if (++index == 100) {
                        stepDebugPort = null;
                        jobInput.setDebugPort(stepDebugPort);
                        return;
                    }
                }

            }
            // In "delayed" mode the agent waits for DebugBreakException and then runs the launch
            // script, which is created once in the temp directory and reused. In any other mode,
            // only the first character of the setting is passed as suspend, for example "yes"
            // becomes "y".
            if (javadebugsuspend.equalsIgnoreCase("delayed")) {
                String dummyLaunchFile;
                dummyLaunchFile = System.getProperty("java.io.tmpdir") + File.separator;
                if (System.getProperty("os.name").contains("Windows")) {
                    dummyLaunchFile += "dummyLaunchFile.bat";
                } else {
                    dummyLaunchFile += "dummyLaunchFile.sh";
                }

                File launchScript = new File(dummyLaunchFile);
                if(!launchScript.exists()) {
                    try {
                        launchScript.createNewFile();
                        FileWriter myWriter = new FileWriter(dummyLaunchFile);
                        if (System.getProperty("os.name").contains("Windows")) {
                            myWriter.write("@echo off \necho Launching COBOL Remote Debug config....\n");
                        }
                        myWriter.close();
                        launchScript.setExecutable(true, false);
                     } catch (IOException e) {
                        EBP.logError("createDummyLaunchFile failed", e);
                     }
                }
                args.add("-agentlib:jdwp=transport=dt_socket,address="
                        + javadebughost + ":" + stepDebugPort
                        + ",server=y,onthrow="
                        + "com.welbenex.ecs.exec.DebugBreakException"
                        + ",launch=" + dummyLaunchFile);
            } else {
                args.add("-agentlib:jdwp=transport=dt_socket,address="
                        + javadebughost + ":" + stepDebugPort + ",server=y,suspend=" + javadebugsuspend.charAt(0));
            }
        }
        // Resource limits from the job class apply to every dialect except VSE. The CPU and
        // file-size limits are passed only when an EBP start command wraps the java command, and a
        // limit of zero or less is ignored. A max memory of 4 gives "-Xmx4G".
        if ((this.getDialect()!=null) && (this.getDialect()!=Dialects.VSE)) {
            // Add memory limit for step
            if ((jobInput.getJobClass()!=null) &&
                (jobInput.getJobClass().getMaxMemorySize()!=null) &&
                (jobInput.getJobClass().getMaxMemorySize()>0)) {
                args.add("-Xmx"+jobInput.getJobClass().getMaxMemorySize()+"G");
            }
            if (!ebpstartcommand.isEmpty()) {
                // Add CPU time limit for step
                if ((jobInput.getJobClass()!=null) &&
                    (jobInput.getJobClass().getMaxCPUTime()!=null) &&
                    (jobInput.getJobClass().getMaxCPUTime()>0)) {
                    args.add("-DRLIMIT_CPU=" + jobInput.getJobClass().getMaxCPUTime());
                }
                // Add file size limit for step
                if ((jobInput.getJobClass()!=null) &&
                    (jobInput.getJobClass().getMaxFileSize()!=null) &&
                    (jobInput.getJobClass().getMaxFileSize()>0)) {
                    args.add("-DRLIMIT_FSIZE=" + jobInput.getJobClass().getMaxFileSize());
                }
            }
        }
    }

    /**
     * Releases the debug port reserved for the step.
     **/
    void finishedDebugging() {
        if (!"off".equals(javadebugport)) {
            // The port is removed by value, which is a no-op when no port was reserved.
            javaDebugPortsInUse.remove(stepDebugPort);
            jobInput.setDebugPort(null);
        }
    }

    /**
     * Returns true and fills args only when a runnable class is found in the jar. A jar named
     * after the program must declare a Main-Class. Otherwise, the jar is searched for
     * <package>/<pgm>.class under each system package.
     */
    private boolean examineJarFile(String path, String pgm, LinkedList<String> args) {
        String foundPath = "", className = "";
        File foundFile = null, jf = new File(path);
        if (path.toLowerCase().endsWith(".jar") && jf.exists() && jf.canRead()) {
            List<String> pgmAlts = new LinkedList<String>();
            // Hyphens become underscores before the name variants are built, so "MY-PGM" is tried
            // as MY_PGM, my_pgm, mypgm and its camel-case form.
            pgm = pgm.replace('-', '_');
            pgmAlts.add(pgm);
            pgmAlts.add(pgm.toLowerCase());
            pgmAlts.add(pgm.toLowerCase().replace("_", ""));
            pgmAlts.add(Utils.CamelCase(pgm));
            boolean pgmNameIsFileName = false;
            for (String pgmAlt : pgmAlts) {
                if(path.endsWith(pgmAlt + ".jar")) {
                    foundPath = path;
                    foundFile = new File(foundPath);
                    pgmNameIsFileName = true;
                    break;
                }
            }
            // Do the jar file examination in the case of pgmName == jarName
            if (pgmNameIsFileName) {
                try {
                    JarFile jarFile = new JarFile(foundFile);
                    Manifest mf = jarFile.getManifest();
                    Attributes manattrs = (mf != null) ? mf.getMainAttributes() : null;
                    // The jar is closed before the attribute is read. This relies on the
                    // attributes having been loaded already by getManifest.
                    jarFile.close();
                    if (manattrs != null && manattrs.getValue("Main-Class") != null){
                        className = manattrs.getValue("Main-Class");
                    } else {
                        foundPath = "";
                        foundFile = null;
                    }
                } catch (IOException e) {}
            }

            // Search the jar file if the jarName does NOT match the pgmName
            if (foundFile == null) {
                String[] packages = new String[SystemPackages.length];
                for (int i = 0; i < SystemPackages.length; ++i) {
                    if ( !SystemPackages[i].isEmpty()) {
                        // An empty package entry stays empty, so classes at the jar root match.
                        packages[i] = SystemPackages[i].replace('.','/')+"/";
                    } else {
                        packages[i] = SystemPackages[i];
                    }
                }

                try {
                    JarFile jff = new JarFile(jf);
                    Enumeration<JarEntry> jffenum = jff.entries();
                    while(jffenum.hasMoreElements()) {
                        JarEntry je = jffenum.nextElement();
                        if(!je.isDirectory() && je.getName().endsWith(".class")) {
                            String name = je.getName();
                            for (String onePackage : packages) {
                                if (name.startsWith(onePackage)) {
                                    for (String oneClass : pgmAlts) {
                                        if (name.equals(onePackage+oneClass+".class")) {
                                            foundPath = path;
                                            className = onePackage.replace('/', '.')+oneClass;
                                            break;
                                        }
                                    }
                                    if (!foundPath.isEmpty() && !className.isEmpty()) {
                                        break;
                                    }
                                }
                            }
                            if (!foundPath.isEmpty() && !className.isEmpty()) {
                                break;
                            }
                        }
                    }
                    jff.close();
                } catch (IOException ex) {
                    return false;
                }

            }
            if (!foundPath.isEmpty() && !className.isEmpty()) {
                // Insert the EBP start command, if any, before the java command
                int argoffset = 0;
                if (!ebpstartcommand.isEmpty()) {
                    args.add(0, ebpstartcommand);
                    ++argoffset;
                }
                // Split java command and parameters and insert them into arguments list
                String[] t = javacommand.split(" ");
                for (int i = 0; i < t.length; ++i) {
                    args.add(i+argoffset, t[i]);
                }

                prepareForDebugging(args);
                args.add("-cp");
                args.add(foundPath);
                args.add(className);

                return true;
            }
        }
        return false;
    }

    // returns true if a match for path, pgm+PGMextensions is found
    private boolean chkPathVariations(String path, String pgm, LinkedList<String> args) {
        String foundPath = "";
        String p;
        File foundFile = null;
        boolean packagePgm = false;
        if (args == null) {
            return false;
        }
        if (pgm == null) {
            pgm = "";
        }
        if (path.length()==0 || path.charAt(0)=='/' || (path.length()>3 && path.charAt(1)==':')) {
            p = "";
        } else {
            p = workingDirectory;
        }

        // A jar path goes straight to jar examination instead of a directory search.
        if (path.toLowerCase().endsWith(".jar")) {
            return examineJarFile(path, pgm, args);
        }

        // Find pgmFile
        // Candidates: the path as given and as a package path, relative to the
        // working directory and then to WEB-INF/classes

        String[][] check = new String[][]{
                new String[]{p, path},

                new String[]{p, path.replace('.', File.separator.charAt(0))},

                new String[]{EBP.getHome() + File.separator + "WEB-INF" + File.separator + "classes", path},
                new String[]{EBP.getHome() + File.separator + "WEB-INF" + File.separator + "classes", path.replace('.', File.separator.charAt(0))}
        };

        foundPath = "";	// default if not found
        String checkDir = null;
        String checkPath = null;
        for (String[] s : check) {
            checkDir = s[0];
            checkPath = s[1];
            String dirPath;
            if (checkDir.isEmpty()) {
                dirPath = checkPath + File.separator;
            } else {
                dirPath = checkDir + File.separator + checkPath + File.separator;
            }

            File d = new File(dirPath);
            // A dotted name with no separator is treated as a package, and only <package
            // dirs>/<pgm>.class is checked. A directory with a dot in its name is therefore never
            // listed.
            if (checkPath.indexOf('.')>0 && checkPath.indexOf(File.separatorChar)<0) {
                String pkgPath = checkDir + File.separator + checkPath.replace('.', File.separatorChar) + File.separator + pgm + ".class";
                File g = new File(pkgPath);
                if (g.exists()) {
                    foundPath = pkgPath;
                    foundFile = g;
                    packagePgm = true;
                    break;
                }
            } else if (d.exists() && d.isDirectory()) {
                String[] files = d.list(new PGMFilenameFilter(pgm));
                // The matches are sorted so that the choice among several extensions is
                // repeatable; the lexically smallest name wins. A jar without a usable class moves
                // the search on to the next candidate location.
                Arrays.sort(files);
                if (files.length > 0) {
                    foundPath = d.getAbsolutePath() + File.separator + files[0];
                    foundFile = new File(foundPath);
                    if (foundPath.toLowerCase().endsWith(".jar")) {
                        if (examineJarFile(foundPath,pgm,args))
                            return true;
                        foundPath = "";	// not found
                        foundFile = null;
                        continue;
                    }
                    break;
                }
            }
        }

        if(!foundPath.isEmpty()) {

            if (foundPath.toLowerCase().endsWith(".class") && foundFile.canRead()) {
                // This makes it a java program
                String cp;
                // A found class file sets the program name from the actual file name, so the case
                // of the file on disk is used.
                if (foundFile.getParent() == null) {
                    cp = "";
                } else {
                    cp = foundFile.getParent();
                    pgm = foundFile.getName();
                    pgm = pgm.substring(0, pgm.length() - ".class".length());
                }

                // Insert the EBP start command, if any, before the java command
                int argoffset = 0;
                if (!ebpstartcommand.isEmpty()) {
                    args.add(0, ebpstartcommand);
                    ++argoffset;
                }
                // Split java command and parameters and insert them into arguments list
                String[] t = javacommand.split(" ");
                for (int i = 0; i < t.length; ++i) {
                    args.add(argoffset + i, t[i]);
                }

                prepareForDebugging(args);

                // A packaged class runs with the package root plus every jar in WEB-INF/lib and
                // the ClassLib directories on the classpath, and with a fully qualified class
                // name.
                if (packagePgm) {
                    args.add("-cp");
                    cp = checkDir;
                    String webappPath = EBP.getHome();
                    String webappLib = webappPath+ File.separator + "WEB-INF" + File.separator +"lib";
                    File webappLibDir = new File(webappLib);
                    File[] jarFiles = webappLibDir.listFiles(getJarFileFilter());

                    List<File> allJarFiles = new ArrayList<File>();
                    if (jarFiles != null) {
                        allJarFiles.addAll(Arrays.asList(jarFiles));
                    }

                    for(String classlibEntry : ClassLib){
                        File classLibFile = new File(classlibEntry);
                        if(classLibFile.isDirectory()){
                            allJarFiles.addAll(Arrays.asList(classLibFile.listFiles(getJarFileFilter())));
                        }
                    }
                    if(allJarFiles!=null){
                        for(File jarFile:allJarFiles){
                            cp += File.pathSeparator + jarFile.getAbsolutePath();
                        }
                    }
                    args.add(cp);
                    args.add(checkPath + "." + pgm);
                } else {
                    // -cp is inserted right after the java command words. When a start command was
                    // prepended, that position is one slot earlier than the java command's end.
                    args.add(t.length,"-cp");
                    args.add(t.length+1,cp);
                    args.add(pgm);
                }
                return true;
            } else if (foundFile.canExecute()) {
                // prefix with the EBP start command, if any
                int argoffset = 0;
                if (!ebpstartcommand.isEmpty()) {
                    args.add(0, ebpstartcommand);
                    ++argoffset;
                }
                args.add(argoffset, foundPath);
                return true;
            } else if (foundFile.canRead()) {
                args.add(0, foundPath);
                return true;
            }
        }
        return false;
    }

    private FilenameFilter getJarFileFilter(){
        return new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                if (name.endsWith(".jar"))
                    return true;
                else
                    return false;
            }
        };
    }

    /**
     * Search order: the step library chain, then the job library chain, then SystemLib, then
     * ClassLib. The first hit wins, and null is returned when nothing matches.
     */
    private LinkedList<String> findPgmInLibs(String pgmName, DDCard jobLib, DDCard stepLib, LinkedList<String> pgmArgs) {
        DDCard dd;
        boolean found = false;

        dd = stepLib;
        while (!found && dd != null) {
            found = chkPathVariations(dd.getAbsolutePath(), pgmName, pgmArgs);
            dd = dd.concatenatedNext;
        }
        // Now try the job libs
        dd = jobLib;
        while (!found && dd != null) {
            found = chkPathVariations(dd.getAbsolutePath(), pgmName, pgmArgs);
            dd = dd.concatenatedNext;
        }
        // Now try the system libs
        if (!found) {
            for (String oneSystemLib : SystemLib) {
                found = chkPathVariations(oneSystemLib, pgmName, pgmArgs);
                if (found) {
                    break;
                }
            }
        }
        if (!found) {
            for (String oneClassLib : ClassLib) {
                found = chkPathVariations(oneClassLib, pgmName, pgmArgs);
                if (found) {
                    break;
                }
            }
        }

        return (found)?pgmArgs:null;
    }

    private String join(String[] strarr){
        String quotedstrarr="";
        for(String astrarr:strarr){
            quotedstrarr = quotedstrarr + "'"+astrarr+"' ";
        }
        // Each element is single-quoted and separated by spaces, with the trailing space removed:
        // {"a","b"} gives "'a' 'b'".
        return (strarr.length>0)?quotedstrarr.substring(0,quotedstrarr.length() - 1):quotedstrarr;
    }

    private void checkpointCommand(String cpcmd, LinkedList<String> pgm, boolean loglvl4) {
        if (cpcmd != null) {
            // The commands are separated by ";". All but the last are run at once in the working
            // directory. The words of the last are inserted at the front of the program's
            // arguments.
            String[] cpcmds = cpcmd.trim().split(";");
            for (int i = 0; i < cpcmds.length; ++i) {
                if (i == cpcmds.length - 1) {
                    // Assume final step is going to be the program we run
                    String[] tmp = EBP.shellFileExpand(cpcmds[i], workingDirectory);
                    for (int j = 0; j < tmp.length; ++j) {
                        pgm.add(j, tmp[j]);
                    }
                } else {
                    String[] cpcmdargs = EBP.shellFileExpand(cpcmds[i], workingDirectory);
                    ProcessBuilder pb = new ProcessBuilder(cpcmdargs);
                    try {
                        pb.directory( new File(workingDirectory) );
                        EBP.log(false, msgPrintStream, "HCI001D", "$HASP001D AUDIT: CHECKPOINT EXECUTING \"" + join(cpcmdargs) + "\"" );
                        Process p = pb.start();
                        // Poll until the process has finished
                        int rc;
                        // The process is polled with exitValue, sleeping JobStepDelay between
                        // checks. An interrupt is logged and polling goes on.
                        while (true){
                            try {
                                rc = p.exitValue();
                                break;
                            }catch(IllegalThreadStateException e){ }
                            try{
                                Thread.sleep(EBP.JobStepDelay.intValue());
                            }catch(InterruptedException e2){
                                EBP.log(false, msgPrintStream, "HCI001D", "$HASP001D CANCELED/INTERRUPTED EXCEPTION" );
                            }
                        }
                        if(loglvl4)
                            EBP.log(false, msgPrintStream, "HCI001D", "$HASP001D CHECKPOINT CC=" + rc);
                    } catch (IOException e) {
                        if(loglvl4)
                            EBP.log(false, msgPrintStream, "HCI001D", "$HASP001D CHECKPOINT ABEND");
                    }
                }
            }
        }
    }

    private void restartCommand(String rscmd, LinkedList<String> pgm, boolean loglvl4) {
        if (rscmd != null) {
            String[] rscmds = rscmd.trim().split(";");
            for (int i = 0; i < rscmds.length; ++i) {
                // The last restart command replaces the whole program command, unless a "*"
                // pattern is left unexpanded, in which case the program is kept unchanged.
                boolean somethingtoexpand = rscmds[i].contains("*");
                String[] rscmdargs = EBP.shellFileExpand(rscmds[i], workingDirectory);
                if (i == rscmds.length - 1) {
                    // Assume final step is going to be the program we run
                    if (somethingtoexpand) {
                        // only use it if there is a real argument in there
                        for (int j = 0; j < rscmdargs.length; ++j) {
                            if (rscmdargs[j].contains("*")) {
                                return;
                            }
                        }
                    }
                    pgm.clear();
                    for (int j = 0; j < rscmdargs.length; ++j) {
                        pgm.add(rscmdargs[j]);
                    }
                } else {
                    ProcessBuilder pb = new ProcessBuilder(rscmdargs);
                    try {
                        EBP.log(false, msgPrintStream, "HCI001D", "$HASP001D AUDIT: RESTART EXECUTING \"" + join(rscmdargs) + "\"" );
                        Process p = pb.start();
                        int rc = p.waitFor();
                        if (loglvl4)
                            EBP.log(false, msgPrintStream, "HCI001D", "$HASP001D RESTART CC=" + rc);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    } catch (IOException e) {
                        if (loglvl4)
                            EBP.log(false, msgPrintStream, "HCI001D", "$HASP001D RESTART ABEND");
                    }
                }
            }
        }
    }

    /**
     * Releases any resources and locks held under the job's id.
     **/
    private void releaseLocks(JobCard theJob){
        Resource.releaseAllResources(theJob.getJobID());
        EBPPlex.Unlock(theJob.getJobName(), theJob.getJobID());
    }

    private LinkedList<String> connectDDs(JobCard jobCard, String stepname, NameValue localVars, LinkedList<DDCard> stepDDs, String stepPGM, JobInput jobInput, JobOutput jobOutput) {
        LinkedList<String> result = ddCardHandler.connectDDs(jobCard, stepname, localVars, stepDDs, stepPGM, jobInput, jobOutput);

        String ddsysoutlist = "";
        String sysindsn = "";
        for (DDCard dd:stepDDs) {
            if (dd.isSysout()) {
                String ddName = dd.getDDName();
                if (ddName.startsWith("$")) {
                    ddName = ddName.substring(1);
                }
                final String DBDSSNumSysout = "SYSOUT,SYSERR,SYSPRINT,SYSUDUMP,SYSABEND,SYSTERM,SYSMDUMP";
                // Standard output DD names in this list are left out of ddsysoutlist, and the
                // match ignores case. A leading "$" on the DD name is removed first.
                if (!DBDSSNumSysout.matches("(^|(.*,))"+ddName.toUpperCase()+"((,.*)|$)")) {
                    ddsysoutlist = ddsysoutlist.concat(ddName.toLowerCase()).concat(",");
                }
            }
            if (dd.ddName!=null && dd.ddName.equalsIgnoreCase("SYSIN")) {
                sysindsn = dd.getDDDSN();
            }
        }
        if (!ddsysoutlist.isBlank()) {
            result.add("-Dddsysoutlist=" + ddsysoutlist.toLowerCase());
        }
        final String steppgmlc = stepPGM.toUpperCase();
        // This is a substring test, so any part of "IEBGENER,IDCAMS", such as "GEN", also matches.
        // For these programs, the SYSIN data set name is passed only when no -Dsysin option exists
        // yet.
        if ("IEBGENER,IDCAMS".contains(steppgmlc)) {
            result.add("-Dsteppgm="+stepPGM.toLowerCase());
            boolean hassysin = false;
            for(String envs:result){
                if(envs.toLowerCase().startsWith("-dsysin=")){
                    hassysin = true;
                }
            }
            if (!hassysin) {
                if(!sysindsn.isBlank()) {
                    result.add("-Dsysin=" + sysindsn.toLowerCase());
                }
            }
        }
        // Concatenated data set names are resolved last, after every option above has been added.
        result=new LinkedList<String>(ddCardHandler.concatenateDSNs(result, workingDirectory, stepInProcess.stepName, String.valueOf(jobCard.getJobID()), jobInput.getCurrentJobStep().toLowerCase()));
        return result;
    }

    public boolean checkCobolRC(File f, String RC) {
        if (f == null) {
            return false;
        }
        try (BufferedReader reader = new BufferedReader(new FileReader(f))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Returns true only when a line "COBOL RC:" carries exactly the expected value
                // after trimming. A null file or a read failure gives false.
                if (line.startsWith("COBOL RC:")) {
                    String rc = line.substring("COBOL RC:".length()).trim();
                    if (rc.equals(RC)) {
                        return true; // Found the character pattern
                    }
                }
            }
        } catch (IOException e) {
        }
        return false; // Never found the character pattern
    }
}
