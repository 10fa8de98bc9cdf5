/*
 * Hands job output and job events to external Java programs by launching each as a separate JVM
 * whose inputs are passed as -D system properties. The handleDest overloads narrow a step's queue
 * cards and spool files down to the per-card call that builds the arguments, and the step, job and
 * POWER/VSE hooks build their own. All of these end in dispatch, which assembles the java command
 * line, and executeProcessCMD, which runs it and waits. The program to run comes from EBPConfig
 * or, for JCL destinations, from the DD card. Exit code 1 becomes 16, and a launch failure gives
 * -2.
 */
package com.welbenex.pgm;

import com.welbenex.ebp.EBP;
import com.welbenex.ebp.EBPConfig;
import com.welbenex.ebp.JobOutput;
import com.welbenex.jcl.DDCard;
import com.welbenex.jcl.JCLJobInterpreter;
import com.welbenex.jcl.JobCard;
import com.welbenex.jcl.QueueCard;
import com.welbenex.jcl.StepCard;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Dispatch the sending of spool files to third party implementation.
 */
public class ExtensionProgramDispatcher {

    public static final String NO_DEST_DISPATCH_FOUND_MESSAGE = "No DEST dispatch implementation found";

    public static final String FILES_ARE_EMPTY_MESSAGE = "The files to send are empty";

    /**
     * Per-card dispatch: returns 16 when no DEST implementation is configured (null or blank), 2
     * when the list is empty, otherwise the child's exit code as mapped by executeProcessCMD. Only
     * the first spool file in the list is passed to the child.
     */
    public int handleDest(File libraryFile,
                          List<File> stepSpoolFiles,
                          Map<String, String> queueCardProperties,
                          String workingDirectory,
                          String jobID,
                          boolean override) {
        if (EBPConfig.getDestDispatcherImpl() == null || EBPConfig.getDestDispatcherImpl().trim().isEmpty()) {
            EBP.log(true, "HCI001E", new Object[]{NO_DEST_DISPATCH_FOUND_MESSAGE});
            return 16;
        }

        if (stepSpoolFiles.isEmpty()) {
            EBP.log(true, "HCI001E", new Object[]{FILES_ARE_EMPTY_MESSAGE});
            return 2;
        }

        final List<String> queueCardProcessArguments = new ArrayList<>();
        queueCardProcessArguments.add("-DspoolFile=" + stepSpoolFiles.get(0).getAbsolutePath());
        // MSGCLASS and TYPE are optional and omitted when absent, while JNM is always added, so a
        // missing JNM yields "-Djnm=null" by string concatenation.
        if (queueCardProperties.get("MSGCLASS") != null) {
            queueCardProcessArguments.add("-Dclass=" + queueCardProperties.get("MSGCLASS"));
        }
        if (override) {
            queueCardProcessArguments.add("-Ddestoverride=true");
        }
        if (queueCardProperties.get("TYPE") != null) {
            queueCardProcessArguments.add("-Dtype=" + queueCardProperties.get("TYPE"));
        }
        queueCardProcessArguments.add("-Ddestlibrary=" + libraryFile.getAbsolutePath());
        queueCardProcessArguments.add("-Djobid=" + jobID);
        queueCardProcessArguments.add("-Djnm=" + queueCardProperties.get("JNM"));

        return dispatch(queueCardProcessArguments, workingDirectory, EBPConfig.getDestDispatcherImpl());
    }

    /**
     * Sends every queue card of the step assignment, with no filtering by type or LST.
     */
    public void handleDest(JobOutput.StepAssign sa,
                           String jobId,
                           boolean override) {
        handleDest(sa, jobId, override, sa.getQueueCards());
    }

    /**
     * The DD card's destination is used twice: as the -Ddestlibrary value and as the class the
     * child JVM runs. A null absolute path returns 16 without launching anything.
     */
    public int handleJCLDest(DDCard ddCard) {
        if (ddCard.getAbsolutePath() == null) {
            EBP.log(true, "HCI001E", new Object[]{NO_DEST_DISPATCH_FOUND_MESSAGE});
            return 16;
        }
        final List<String> destArguments = new ArrayList<>();
        destArguments.add("-Ddestlibrary="+ddCard.getDestination());
        destArguments.add("-Dfilepath="+ddCard.getAbsolutePath());
        return dispatch(destArguments, EBP.getHome(), ddCard.getDestination());
    }

    public void handleDest(JobOutput.StepAssign sa,
                            String jobId,
                            boolean override,
                            QueueCard.QueueType queueType,
                            String lst) {
        List<QueueCard> queueCards = new ArrayList<>();
        // A null queueType means no filtering. Otherwise a card is kept when its type matches and
        // it either has no LST parameter or its LST equals lst; for example, with lst "A", a card
        // with LST "B" is dropped.
        if(queueType == null){
            queueCards = sa.getQueueCards();
        } else {
            queueCards = sa.getQueueCards().stream()
                    .filter(qc -> qc.getQueueType() == queueType && (!qc.hasLSTParameter() || qc.getLst().equals(lst)))
                    .collect(Collectors.toList());
        }
        handleDest(sa, jobId, override, queueCards);
    }

    /**
     * Each card gets its own launch; the int results of the per-card calls are dropped, and an
     * exception from any card is logged once and ends the loop, so later cards are not sent.
     */
    public void handleDest(JobOutput.StepAssign sa,
                           String jobId,
                           boolean override,
                           List<QueueCard> queueCards) {

        try {
            for(QueueCard qc : queueCards){
                // A spool file belongs to the card when its name contains the card's spool prefix;
                // files of length 0 are skipped, which with File.length also covers files that do
                // not exist, so a card whose files are all empty ends with return 2.
                Predicate<File> qcFilePredicate = s1 -> s1.getName().contains(qc.getSpoolFilePrefix());
                List<File> spoolFiles = sa.getAbsolutePathsAsFiles().stream()
                        .filter(sp -> sp.length() != 0 && qcFilePredicate.test(sp))
                        .collect(Collectors.toList());
                // The library file is resolved against the JCL library list, and the child runs in
                // EBP.getHome().
                handleDest(qc.getDestLibraryFile(Arrays.asList(JCLJobInterpreter.JCLLib)),
                        spoolFiles,
                        qc.createParameterMap(),
                        EBP.getHome(),
                        jobId,
                        override);
            }
        } catch (Exception e) {
            EBP.log(true,"HCI001E",new Object[]{"Issue "+e.getMessage()+" when handling StepAssign "+sa.getQueueCards().toString()});
        }
    }

    /**
     * Unlike handleDest, only a null implementation is rejected here, and its absence is logged as
     * information rather than as an error.
     */
    public void onStepExit(JobCard theJob, int jobID, StepCard step, List<JobOutput.StepAssign> stepAssignsByStepName) {

        if (EBPConfig.getStepExitHandlerPropertyImpl() == null) {
            EBP.log(false, "HCI001I", new Object[]{"No step exit handler property dispatch implementation found"});
            return;
        }

        final List<String> processArguments = new ArrayList<>();
        processArguments.add("-Djobname=" + theJob.jobName);
        processArguments.add("-Djobid=" + jobID);
        processArguments.add("-Djobclass=" + theJob.jobClass);
        processArguments.add("-Dstepname=" + step.stepName);
        processArguments.add("-Dsteprc=" + step.stepRC);

        int i = 0;
        // Output files are numbered by their position in the list: outputfile0, outputfile1, and
        // so on.
        for (JobOutput.StepAssign sa : stepAssignsByStepName) {
            processArguments.add("-Doutputfile" + i + "=" + sa.getAbsolutePath());
            i++;
        }

        EBP.log(false,"HCI001I",new Object[]{"Step exit handler implementation called with jobname= "
                +theJob.jobName+" job id= "+jobID+"step name=  "+step.stepName+ " step return code= "+step.stepRC});

        dispatch(processArguments, EBP.getHome(), EBPConfig.getStepExitHandlerPropertyImpl());
    }

    public void onJobExit(String jobName, String jobClass, int jobId, int highestJobRC) {

        if (EBPConfig.getJobExitHandlerPropertyImpl() == null) {
            EBP.log(false, "HCI001I", new Object[]{"No job exit handler property dispatch implementation found"});
            return;
        }

        final List<String> processArguments = new ArrayList<>();
        processArguments.add("-Djobname=" + jobName);
        processArguments.add("-Djobid=" + jobId);
        processArguments.add("-Djobclass=" + jobClass);
        processArguments.add("-Djobrc=" + highestJobRC);

        EBP.log(false,"HCI001I",new Object[]{"Job exit handler implementation called with jobname= " +
                jobName+" job id= "+jobId+" job return code= "+String.valueOf(highestJobRC)});

        dispatch(processArguments, EBP.getHome(), EBPConfig.getJobExitHandlerPropertyImpl());
    }

    /**
     * Triggers a POWERVSE user process and handle the outputs of it.
     *
     * @param jobName job name
     * @param highestJobRC job return code
     * @param userId userId that ran the job
     * @param userPropertyValue  user property value
     * @param workingDirectory directory the process is started in
     */
    public void handlePowerVSEUser(String jobName, int highestJobRC, String userId, String userPropertyValue, String workingDirectory) {
        if (EBPConfig.getPowerVSEUserPropertyImpl() == null) {
            EBP.log(false, "HCI001E", new Object[]{"No POWER/VSE User property dispatch implementation found"});
            return;
        }

        final List<String> processArguments = new ArrayList<>();
        processArguments.add("-Djobname=" + jobName);
        processArguments.add("-Djobrc=" + highestJobRC);
        processArguments.add("-Duservalue=" + userPropertyValue);
        processArguments.add("-Duserid=" + userId);

        // The deploy properties location is passed only when a readable file is found, so the
        // child must cope with the property being absent.
        final File deploySQLProps = getSQLPropertiesFileLocation();
        if (deploySQLProps != null) {
            processArguments.add("-Ddeployprops=" + deploySQLProps.getAbsolutePath());
        }

        EBP.log(false,"HCI001I",new Object[]{"PowerVSE User implementation called with jobname= " +
                jobName+" user id= "+ userId+" job return code= "+String.valueOf(highestJobRC) +
                " and user property= " + userPropertyValue});

        dispatch(processArguments, workingDirectory, EBPConfig.getPowerVSEUserPropertyImpl());
    }

    /**
     * Builds "java <args> -cp <classpath> <implementation>"; the -D arguments must stay before the
     * class name, because the java launcher reads them as system properties only there and passes
     * anything after the class name to main. The class path joins JCLJobInterpreter.ClassLib with
     * the platform path separator, such as ':' on Unix.
     */
    private int dispatch(final List<String> arguments, String workingDirectory, String implementation) {
        final List<String> remoteProcessArguments = new ArrayList<>();

        remoteProcessArguments.add("java");
        remoteProcessArguments.addAll(arguments);
        remoteProcessArguments.add("-cp");
        final String classPath = Arrays.asList(JCLJobInterpreter.ClassLib).stream().collect(Collectors.joining(File.pathSeparator));
        remoteProcessArguments.add(classPath);
        remoteProcessArguments.add(implementation);

        return executeProcessCMD(workingDirectory, implementation, remoteProcessArguments);
    }

    /**
     * Runs the arguments through cmd.exe /c on Windows and /bin/sh -c elsewhere, from the user's
     * home directory; with /bin/sh the first argument is the command string and later ones become
     * its positional parameters. inheritIO sends the child's output to this JVM's own streams, so
     * no pipes need draining here.
     */
    public int executeSystemProcessCMD(final List<String> shellArguments) {
        final boolean isWindows = System.getProperty("os.name")
                .toLowerCase().startsWith("windows");

        List<String> args = new ArrayList<>();
        if (isWindows) {
            args.add("cmd.exe");
            args.add("/c");
        } else {
            args.add("/bin/sh");
            args.add("-c");
        }
        args.addAll(shellArguments);

        final ProcessBuilder pb = new ProcessBuilder(args).inheritIO();
        pb.directory(new File(System.getProperty("user.home")));

        try {
            final Process process = pb.start();
            // Exit code 1 is reported as 16, as in executeProcessCMD; a failure to start or an
            // interrupted wait returns -2.
            int processRC = process.waitFor();
            if (processRC == 1) {
                processRC = 16;
            }

            return processRC;
        } catch (Exception e) {
            EBP.log(true, "HCI001E", new Object[]{"Issue when staring  dispatch process " + e.getMessage()});
            return -2;
        }
    }

    private int executeProcessCMD(String workingDirectory, String implementation, List<String> remoteProcessArguments) {
        final ProcessBuilder pb = new ProcessBuilder(remoteProcessArguments);
        pb.directory(new File(workingDirectory));

        try {
            final Process p = pb.start();

            // Both pipes are read on background threads while waitFor blocks, so a child that
            // writes a lot cannot stall on a full pipe buffer.
            final CompletableFuture<String> soutFut = readOutStream(p.getInputStream());
            final CompletableFuture<String> serrFut = readOutStream(p.getErrorStream());
            // The printing steps are not awaited, so their text can appear after this method has
            // returned; if reading failed, the future completes exceptionally and nothing is
            // printed.
            soutFut.thenApplyAsync(result -> {
                System.out.println(result);
                return "";
            });
            serrFut.thenApplyAsync(result -> {
                System.err.println(result);
                return "";
            });
            int processRC = p.waitFor();
            if (processRC == 1) processRC = 16;

            return processRC;
        } catch (Exception e) {
            EBP.log(true,"HCI001E",new Object[]{"Issue when staring "+Objects.toString(implementation, "")+" dispatch process "+e.getMessage()});
            return -2;
        }
    }


    /**
     * Read an output stream and collect all the output as a string. Closes the
     * stream at the end.
     *
     * @param is the input stream to be read
     */
    static CompletableFuture<String> readOutStream(InputStream is) {

        // Runs on the default CompletableFuture executor, the common fork-join pool; the text is
        // available only once the stream reaches end of file, when the child closes it.
        return CompletableFuture.supplyAsync(() -> {
            try {

                try (final InputStreamReader isr = new InputStreamReader(is); final BufferedReader br = new BufferedReader(isr)) {

                    final StringBuilder res = new StringBuilder();
                    String inputLine;
                    while ((inputLine = br.readLine()) != null) {
                        res.append(inputLine).append(System.lineSeparator());
                    }
                    return res.toString();
                }
            } catch (Throwable e) {
                throw new RuntimeException("problem with executing program", e);
            }
        });
    }

    /**
     * Tries to find the SQL Properties file in different location in the filesystem.
     *
     * @return essentially the location of deploy.properties if found or null
     */
    private File getSQLPropertiesFileLocation() {
        // Searches three places in order, trying deploy.properties, DEPLOY.properties and
        // DEPLOY.PROPERTIES in each: EBP.getHome(), then the process's current directory, then
        // every directory from Utils.DataLib(true), stopping at the first readable file.
        File f = null;
        String name = "deploy";
        final String work = EBP.getHome();
        try {
            f = new File(work + File.separator + name.toLowerCase() + ".properties");
            if (!f.canRead()) {
                f = new File(work + File.separator + name.toUpperCase() + ".properties");
                if (!f.canRead()) {
                    f = new File(work + File.separator + name.toUpperCase() + ".PROPERTIES");
                }
            }

            if (!f.canRead()) {
                f = new File(name.toLowerCase() + ".properties");
                if (!f.canRead()) {
                    f = new File(name.toUpperCase() + ".properties");
                    if (!f.canRead()) {
                        f = new File(name.toUpperCase() + ".PROPERTIES");
                    }
                }
            }

            if (!f.canRead()) {
                for (String aDatalib : com.welbenex.pgm.Utils.DataLib(true)) {
                    f = new File(aDatalib + File.separator + name.toLowerCase() + ".properties");
                    if (f.canRead())
                        break;
                    f = new File(aDatalib + File.separator + name.toUpperCase() + ".properties");
                    if (f.canRead())
                        break;
                    f = new File(aDatalib + File.separator + name.toUpperCase() + ".PROPERTIES");
                    if (f.canRead())
                        break;
                }
            }

            // f is checked again because the last candidate tried may not be readable; exceptions
            // are logged and also lead to null.
            return (f != null && f.canRead()) ? f : null;
        } catch (Exception e) {
            EBP.log(true, "HCI001E", new Object[]{"Issue " + e.getMessage() + " when searching for deploy.properties"});
        }
        return null;
    }
}
