package com.welbenex.ebp;

import com.welbenex.jcl.JCLJobInterpreter;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class JCSPreProcessor {

    private static final String POWER_JOB_PROPS = "* $$ JOB";
    private static final String POWER_JOB_END = "* $$ EOJ";

    private static final String INCLUDE_STM = "+INC";
    private static final String EXEC_PROC = "// EXEC PROC";
    private static final String SYSIN_INCLUDE_STM = "++INC";

    /**
     * Captures the word-and-dot name after +INC, e.g. "+INC MY.LIB" gives "MY.LIB".
     */
    private static final Pattern INCLUDE_FILE_PATTERN = Pattern.compile("\\+INC\\s*([\\w.]+)");
    /**
     * Needs exactly one whitespace character on each side of EXEC, e.g. "// EXEC PROC=STEP1" gives
     * "STEP1".
     */
    private static final Pattern EXEC_PROC_PATTERN = Pattern.compile("\\/\\/\\sEXEC\\sPROC=(\\w+)");
    private static final Pattern HAS_SYSIN_INCLIDE = Pattern.compile("\\/\\/\\s+EXEC\\s((?!\\/\\/).)+?\\+INC\\s((?!\\/\\/).)+?\\/\\*\r\n", Pattern.DOTALL);

    private static final String EXEC_CARD = "// EXEC";
    private static final String END_OF_STREAM_DATA = "/*";
    private static final String SLASHSLASH = "//";
    private static final String LABEL_CARD = "/.";
    private static final String PUN_QUEUE = "* $$ PUN";
    private static final String LST_QUEUE = "* $$ LST";

    public static final List<String> isoPOWERVSEStrings = new ArrayList<>();

    static {
        isoPOWERVSEStrings.add("* \u00c5\u00c5 JOB");
        isoPOWERVSEStrings.add("* \u00c5\u00c5JOB");

        isoPOWERVSEStrings.add("* \u00c5\u00c5 LST");
        isoPOWERVSEStrings.add("* \u00c5\u00c5LST");

        isoPOWERVSEStrings.add("* \u00c5\u00c5 PUN");
        isoPOWERVSEStrings.add("* \u00c5\u00c5PUN");

        isoPOWERVSEStrings.add("* \u00c5\u00c5 EOJ");
        isoPOWERVSEStrings.add("* \u00c5\u00c5EOJ");
    }

    /**
     * This flag is kept as a field and is reset at the start of each call on this object.
     */
    private boolean startFound;

    public List<SingleJCLJob> parse(List<String> jobLines, String encoding, EBP.ParmsDict values) throws IOException {

        startFound = false;
        List<SingleJCLJob> jobs = new ArrayList<>();

        jobLines = addIncludeJobs(jobLines);
        jobLines = addProcs(jobLines);
        jobLines = replaceCurrencySymbolWithDollar(jobLines);
        jobLines = addSpaceToPowerVSECommands(jobLines);
        jobLines = addMissingSysinEndOfDataSymbols(jobLines);

        // One "// JOB" and one "/&" gives a count of 2, so the input is one job. Three or more
        // such cards send it down the splitting path.
        boolean isSingleJob = jobLines.stream()
                .filter(l -> l.startsWith("// JOB") || l.startsWith("/&"))
                .collect(Collectors.toList()).size() <= 2;

        if (isSingleJob) {
            SingleJCLJob jclJob = new SingleJCLJob(jobLines, values, encoding);
            // On the single-job path, the class is parsed from the first POWER JOB card.
            if (jobLines.stream().anyMatch(line -> line.startsWith(POWER_JOB_PROPS))) {
                jclJob.parseJobClass(jobLines.stream().filter(line -> line.startsWith(POWER_JOB_PROPS)).findFirst().get());
            }
            addAssignStatments(jclJob);
            // The check matches only a line exactly equal to "/. $EOJ". The split path adds the
            // label without this check.
            if(!jclJob.getJobLines().contains("/. $EOJ")){
                jclJob.addGoToEOJLabel();
            }
            jobs.add(jclJob);
            return jobs;
        }

        String powerJobProps = null;

        List<String> linesOfSingleJob = new ArrayList<>();
        for (String line : jobLines) {
            // POWER JOB and EOJ cards are not kept as job lines. The latest JOB card is attached
            // to each job that ends while it is set.
            if (line.startsWith(POWER_JOB_PROPS)) {
                powerJobProps = line;
                continue;
            } else if (line.startsWith(POWER_JOB_END)) {
                powerJobProps = null;
                continue;
            }

            linesOfSingleJob.add(line);
            // "/&" ends a job only if a "// JOB" card came before it; otherwise parsing fails.
            // Lines after the last "/&" are not made into a job.
            if (line.startsWith("/&")) {
                if (!startFound) {
                    throw new IllegalStateException("start not found");
                }
                SingleJCLJob job = new SingleJCLJob(linesOfSingleJob, values, encoding);
                if (powerJobProps != null) {
                    job.addPowerJobProps(powerJobProps);
                }
                jobs.add(job);
                linesOfSingleJob.clear();
                startFound = false;
            }
            // A second "// JOB" card before a "/&" card throws.
            if (line.startsWith("// JOB")) {
                if (startFound) {
                    throw new IllegalStateException("start already found");
                }
                startFound = true;
            }
        }

        jobs.forEach(this::addAssignStatments);
        jobs.forEach(jclJob -> jclJob.addGoToEOJLabel());

        return jobs;

    }

    private List<String> addMissingSysinEndOfDataSymbols(List<String> jobLines) {
        LinkedList<String> lines = new LinkedList<>();
        boolean execFound = false;
        for (String jobLine : jobLines) {
            if (jobLine.startsWith(EXEC_CARD) && !execFound) {
                execFound = true;
            } else if (jobLine.startsWith(END_OF_STREAM_DATA)) {
                execFound = false;
            } else if (isEndOfDataStream(jobLine, SLASHSLASH, "/&", LABEL_CARD, PUN_QUEUE, LST_QUEUE) && !lines.isEmpty() && lines.getLast().startsWith(EXEC_CARD)) {
                execFound = false;
            } else if (isEndOfDataStream(jobLine, SLASHSLASH, "/&", LABEL_CARD, PUN_QUEUE, LST_QUEUE) && execFound && !lines.getLast().startsWith(EXEC_CARD)) {
                if (!hasOnlyCommentsAfterExec(lines)) {
                    lines.add(END_OF_STREAM_DATA);
                }
                // If the ending card is itself an EXEC card, it opens a new step that is tracked
                // for data.
                execFound = jobLine.startsWith(EXEC_CARD);
            }
            lines.add(jobLine);
        }
        return new ArrayList<>(lines);
    }

    private List<String> replaceCurrencySymbolWithDollar(List<String> lines) {
        List<String> sanitized = new ArrayList<>();
        for (String line : lines) {
            // These two patterns are replaced wherever they appear in the line, not only at its
            // start.
            if (line.contains("\u00c5RC") || line.contains("GOTO \u00c5EOJ")) {
                line = line.replace("\u00c5", "$");
            }
            for (String isoPower : isoPOWERVSEStrings) {
                if (line.startsWith(isoPower)) {
                    line = line.replace("\u00c5", "$");
                    break;
                }
            }
            sanitized.add(line);
        }
        return sanitized;
    }

    /**
     * Walks backwards and returns true only if every line back to the nearest EXEC card starts
     * with "* ". It returns false if there is no EXEC card at all.
     */
    private boolean hasOnlyCommentsAfterExec(List<String> lines) {
        List<String> linesUntilNow = new ArrayList<>(lines);
        Collections.reverse(linesUntilNow);
        for (String line : linesUntilNow) {
            if (line.startsWith(EXEC_CARD)) {
                return true;
            } else if (!line.startsWith("* ")) {
                return false;
            }
        }
        return false;
    }

    private boolean isEndOfDataStream(String line, String... endOfDataStreamTokens) {
        for (String startString : endOfDataStreamTokens) {
            if (line.startsWith(startString)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each +INC card is replaced by the file's lines, and a +INC card with no matchable name is
     * dropped. Included files are not scanned again for nested includes.
     */
    private List<String> addIncludeJobs(List<String> jobLinesWithInclude) throws IOException {
        List<String> sanitised = sanitiseSysinIncludeFiles(jobLinesWithInclude);
        List<String> lines = new ArrayList<>();
        for (String jobLine : sanitised) {
            if (jobLine.startsWith(INCLUDE_STM)) {
                Matcher incMatcher = INCLUDE_FILE_PATTERN.matcher(jobLine);
                if (incMatcher.find()) {
                    String includeJCLFileName = incMatcher.group(1);
                    List<String> expandedLines = getFile(includeJCLFileName, ".jcl");
                    lines.addAll(expandedLines);
                }
            } else {
                // Cards marked "++INC" by the sanitise step lose one "+", so an include inside
                // SYSIN data stays as a literal "+INC" card.
                if(jobLine.startsWith(SYSIN_INCLUDE_STM)) {
                    jobLine = jobLine.substring(1, jobLine.length());
                }
                lines.add(jobLine);
            }
        }
        return lines;
    }

    /**
     * An EXEC PROC card whose text does not fit the pattern, e.g. with two spaces, is dropped
     * rather than kept.
     */
    private List<String> addProcs(List<String> jobLinesWithProcs) throws IOException {
        List<String> lines = new ArrayList<>();
        for (String jobLine : jobLinesWithProcs) {
            if (jobLine.startsWith(EXEC_PROC)) {
                Matcher procMatcher = EXEC_PROC_PATTERN.matcher(jobLine);

                if (procMatcher.find()) {
                    String includeJCLFileName = procMatcher.group(1);

                    List<String> expandedLines = getFile(includeJCLFileName, ".PROC");
                    lines.addAll(expandedLines);
                }

            } else {
                lines.add(jobLine);
            }
        }
        return lines;
    }

    private List<String> addSpaceToPowerVSECommands(List<String> jobLines) {
        List<String> sanitized = new ArrayList<>();
        for (String line : jobLines) {
            if (line.startsWith("* $$EOJ") || line.startsWith("* $$JOB") || line.startsWith("* $$LST")) {
                StringBuffer buffer = new StringBuffer(line);
                // Index 4 is just after "* $$", so "* $$EOJ" becomes "* $$ EOJ". Only these three
                // commands are rewritten.
                buffer.insert(4, " ");
                line = buffer.toString();
            }
            sanitized.add(line);
        }

        return sanitized;
    }

    private List<String> sanitiseSysinIncludeFiles(List<String> jobLines) {
        // The lines are joined with CRLF, the separator the pattern expects.
        String joinedString = String.join("\r\n", jobLines);

        Matcher m = HAS_SYSIN_INCLIDE.matcher(joinedString);
        while (m.find()){
            String foundString = m.group(0);
            String replacedString = foundString.replace(INCLUDE_STM, SYSIN_INCLUDE_STM);
            // replace changes every occurrence of the matched text, including identical blocks
            // elsewhere in the job.
            joinedString = joinedString.replace(foundString, replacedString);
        }

        return Arrays.asList(joinedString.split("\r\n"));
    }

    private List<String> getFile(String includeFileName, String extension) throws IOException {

        // Directories are searched in order, and the first one holding a match wins. The name
        // matches case-insensitively, either with or without the extension.
        for (String jclJobDir : JCLJobInterpreter.getJCLLib()) {
            File dir = new File(jclJobDir);
            if (!dir.exists() || !dir.isDirectory()) {
                continue;
            }
            File[] files = dir.listFiles((d, name) -> name.equalsIgnoreCase(includeFileName + extension) || name.equalsIgnoreCase(includeFileName));
            if (files == null || files.length == 0) {
                continue;
            }
            try {
                return Files.readAllLines(files[0].toPath(), EBPConfig.getDefaultJobCharset())
                        .stream()
                        .map(this::limitLineTo80Chars)
                        .collect(Collectors.toList());
            } catch (IOException e) {
                // A read failure is rethrown as an IOException that names the file but drops the
                // original cause.
                throw new IOException("Issue with reading the " + includeFileName + " file");
            }
        }

        throw new IllegalArgumentException("Include  " + Objects.toString(includeFileName, "") + " file not found in JCL libs");
    }

    private String limitLineTo80Chars(String line) {
        if (line.length() > 80) {
            line = line.substring(0, 80);
        }
        return line;
    }

    private void addAssignStatments(SingleJCLJob jclJob) {
        String jobClass = jclJob.getJobClass();
        // A job with no class uses the assign statements configured for class "0".
        if (jobClass == null) {
            jobClass = "0";
        }
        List<String> assgnStatements = EBPConfig.getAssignStatementForClass(jobClass);
        jclJob.addGlobalAssignStatements(assgnStatements);
    }
}
