/*
 * Helpers for the job REST endpoints: they read the caller's user name from a Basic Authorization
 * header, turn a job deck into lines ready to submit, and look up JCL files in the configured JCL
 * libraries. A deck comes from JSON, a DTO or a file read by readFileContent. It goes through
 * parameter substitution in replaceSubstitionParameters, then getJobLinesFromJobDeck splits it
 * into lines. The file lookups walk the same library paths: each path is either a single file or a
 * directory whose direct children are searched.
 */
package com.welbenex.api.utils;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.welbenex.api.dto.JobExecute;
import com.welbenex.api.dto.JobFile;
import com.welbenex.api.dto.SubmitJobFileDTO;
import com.welbenex.ebp.EBPConfig;
import com.welbenex.pgm.Utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.HttpHeaders;

public class APIUtils {

    // ============================== CONSTANTS ==============================

    private static final String AUTHORIZATION_PROPERTY = "Authorization";
    /**
     * Only this literal followed by a space is stripped from the header value before Base64
     * decoding.
     */
    private static final String AUTHENTICATION_SCHEME = "Basic";

    /**
     * Ordered so that a CRLF deck is detected as CRLF before the lone CR or LF inside it can
     * match.
     */
    private static final String[] OS_LINE_SEPARATORS = new String[] {"\r\n", "\r", "\n"};

    //  =============================== METHODS ===============================

    /**
     * Gets user name.
     *
     * @param httpHeaders
     * @return
     */
    public static String getAuthorizedUser(HttpHeaders httpHeaders) {

        // Gets authorization header string from HTTP headers.
        List<String> authorization = httpHeaders.getRequestHeaders().get(AUTHORIZATION_PROPERTY);
        // Both public overloads collect the raw Authorization values and share the same decoding
        // below.
        return getAuthorizedUser(authorization);
    }

    public static String getAuthorizedUser(HttpServletRequest request) {

        // Gets authorization header string from HTTP headers.
        List<String> authorization = Collections.list(request.getHeaders(AUTHORIZATION_PROPERTY));
        // Collections.list turns the header Enumeration into a list so the request form reaches
        // the same path as the JAX-RS form.
        return getAuthorizedUser(authorization);
    }

    private static String getAuthorizedUser(List<String> authorization) {
        if (authorization != null && !authorization.isEmpty()) {
            // Only the first Authorization value is used; any later ones are ignored.
            String encodedUserPassword = authorization.get(0).replaceFirst(AUTHENTICATION_SCHEME + " ", "");

            // Decode.
            byte[] decodedBytes = Base64.getDecoder().decode(encodedUserPassword.getBytes());
            String usernameAndPassword = new String(decodedBytes);

            // Check if user name value is empty
            if (usernameAndPassword.charAt(0) == ':') {
                // An empty user part, such as ":secret", falls back to the same default name as a
                // missing header.
                return "EBP";
            }
            // Tokenize to get username.
            StringTokenizer tokenizer = new StringTokenizer(usernameAndPassword, ":");

            // Returns the text before the first colon, so "alice:secret" yields "alice".
            return tokenizer.nextToken();
        }

        // User/Password not provided or extracted.
        return "EBP";
    }

    public static String[] prepareJobLines(String jobJson, String jclFileContent) throws IOException, JsonParseException, JsonMappingException {
        // Extract the job object
        JobExecute job = new JobExecute();

        // With no JSON, a fresh JobExecute is used and its deck comes only from the file content.
        if (jobJson != null && !"".equals(jobJson)) {
            ObjectMapper objectMapper = new ObjectMapper();
            job = objectMapper.readValue(jobJson, JobExecute.class);
        }
        if (jclFileContent != null) {
            // File content overrides any deck given in the JSON.
            job.setDeck(jclFileContent);
        }

        // Substitution is skipped when no parameter names are given; the names are then used
        // unchanged as regex patterns.
        if(Objects.nonNull(job.getParamNames()) && job.getParamNames().size()>0) {
            String deckWithSubstitionValues = replaceSubstitionParameters(job.getDeck(), job.getParamNames(), job.getParamValues());
            job.setDeck(deckWithSubstitionValues);
        }
        String[] jobLines = getJobLinesFromJobDeck(job.getDeck());
        return jobLines;
    }

    public static String[] prepareJobLines(SubmitJobFileDTO job) throws IOException, JsonParseException, JsonMappingException {
        // Turns editor HTML back into plain text: "<br/>" and "</p>" become line breaks, "<p>" is
        // dropped, and "amp;" is removed so "&amp;" becomes "&".
        job.setDeck(job.getDeck().replaceAll("<br/>",System.lineSeparator()).replaceAll("<p>", "").replaceAll("</p>",System.lineSeparator()).replaceAll("amp;",""));
        if(Objects.nonNull(job.getParamNames()) && job.getParamNames().size()>0) {
            // Wraps each name as a regex for the placeholder form, so name DATE matches the
            // literal deck text "&&(DATE)".
            job.setParamNames(job.getParamNames().stream().map(paramName->"&&\\("+paramName+"\\)").collect(Collectors.toList()));
            String deckWithSubstitionValues = replaceSubstitionParameters(job.getDeck(), job.getParamNames(), job.getParamValues());
            job.setDeck(deckWithSubstitionValues);
        }
        String[] jobLines = getJobLinesFromJobDeck(job.getDeck());
        return jobLines;
    }

    private static String[] getJobLinesFromJobDeck(String deck) {

        // Combine, in the event there are multiple line separators (or none) in file
        String linesCombined = new String(deck.getBytes(EBPConfig.getDefaultJobCharset()), EBPConfig.getDefaultJobCharset());
        // Detects one separator style; in a deck with mixed endings, only that style is
        // normalised. For example, "A\nB" on a CRLF system becomes "A\r\nB".
        String lineSeparator = Arrays.stream(OS_LINE_SEPARATORS)
                .filter(linesCombined::contains)
                .findFirst()
                .orElse(System.lineSeparator());
        linesCombined = linesCombined.replaceAll(lineSeparator, System.lineSeparator());

        // Parse as array, using correct OS line separator
        String[] lines = linesCombined.split(System.lineSeparator());
        return lines;
    }

    private static String replaceSubstitionParameters(String deck, List<String> paramNames, List<String> paramValues) {
        // Names and values pair up by index, so the two lists must have the same length.
        if(paramNames.size()!=paramValues.size()) {
            throw new RuntimeException("Substition parameters are not matching! ParamNames has("+paramNames.size()+") ParamValues has("+paramValues.size()+") values.");
        }
        for(int i=0;i<paramNames.size();i++) {
            String paramName = paramNames.get(i);
            String paramValue = paramValues.get(i);
            if(paramValue==null) {
                throw new RuntimeException("Substition parameter value is not provided for paramName "+paramName);
            }
            // A null name is skipped silently, whereas a null value has already caused an
            // exception.
            if(paramName!=null && paramValue!=null) {
                // Values are inserted literally ('$' and '\' are common in JCL)
                deck = deck.replaceAll(paramName, Matcher.quoteReplacement(paramValue));
            }
        }
        return deck;
    }

    public static File searchFile(String fileName) {
        File jclFile = searchJCLLibs(fileName);
        if (jclFile == null) {
            // Unlike searchJCLLibs, a miss here is an error rather than a null.
            throw new RuntimeException("File '" + fileName + "' is not found under JCLLibs! ");
        }
        return jclFile;
    }

    public static String readFileContent(File jclFile) {
        String fileContent = null;
        try {
            List<String> msgLines = Files.readAllLines(jclFile.toPath(), EBPConfig.getDefaultJobCharset());
            // Rejoining with the system separator drops any final line break the file had.
            fileContent = String.join(System.lineSeparator(), msgLines);
        } catch (IOException e) {
            throw new RuntimeException("There was an issue reading the file " + e.getMessage(), e);
        }
        return fileContent;
    }

    public static File searchJCLLibs(String fileName) {
        File jclFile;
        // Search JCL Libs
        String[] jclLibPaths = Utils.JCLLib(true);
        for (String jclLibPath : jclLibPaths) {
            File jclLib = new File(jclLibPath);
            // A configured path may name a single file, matched by its own name, ignoring case.
            if (!jclLib.isDirectory() && jclLib.getName().equalsIgnoreCase(fileName)) {
                jclFile = jclLib;
                return jclFile;
            }
            if (jclLib.isDirectory()) {
                // Only the directory's direct children are examined; subdirectories are not
                // searched.
                Optional<File> file = Arrays.asList(jclLib.listFiles()).stream()
                        .filter(pred -> pred.getName().equalsIgnoreCase(fileName))
                        .findAny();
                if (file.isPresent()) {
                    return file.get();
                }
            }
        }
        return null;
    }

    /**
     * Search JCL Libs by keyword
     * @param search
     * @return
     */
    public static List<JobFile> searchJCLLibsByKeyword(String search) {
        Map<String, String> jclLibPropertyMap;
        // The keys are library property names; they are recorded with each hit so that equal file
        // names from different libraries can be told apart.
        jclLibPropertyMap = Utils.JCLLibPropertyMap(true);
        List<JobFile> jobFiles = new ArrayList<>();
        for (String property : jclLibPropertyMap.keySet()) {
            File jclLib = new File(jclLibPropertyMap.get(property));
            // Matching is a case-insensitive name prefix, limited to files with a JCL extension.
            if (!jclLib.isDirectory() && jclLib.getName().toUpperCase().startsWith(search.toUpperCase())
                    && "JCL".equals(getFileExtension(jclLib.getName().toUpperCase()))) {
                jobFiles.add(new JobFile(jclLib.getName(), jclLib.getAbsolutePath(), property));
            }
            if (jclLib.isDirectory()) {
                List<File> fileList = Arrays.asList(jclLib.listFiles()).stream()
                        .filter(pred -> pred.getName().toUpperCase().startsWith(search.toUpperCase()) && "JCL".equals(getFileExtension(pred.getName().toUpperCase())))
                        .collect(Collectors.toList());
                fileList.stream().forEach(file -> jobFiles
                        .add(new JobFile(file.getName().replaceFirst("[.][^.]+$", ""), file.getAbsolutePath(), property)));
            }
        }
        Collections.sort(jobFiles, Comparator.comparing(JobFile::getName));
        // Final order is by name, then by library property name.
        List<JobFile> result = jobFiles.stream().sorted(Comparator.comparing(JobFile::getName).thenComparing(JobFile::getJclLib)).collect(Collectors.toList());
        return result;
    }

    /**
     * Get file extension
     * @param fileName
     * @return
     */
    public static String getFileExtension(String fileName) {
        String extension = "";
        int i = fileName.lastIndexOf('.');
        // Requiring i > 0 means a name that starts with its only dot, such as ".profile", has no
        // extension; "A.JCL" gives "JCL" and "NOEXT" gives "".
        if (i > 0) {
            extension = fileName.substring(i + 1);
        }
        return extension;
    }

    /**
     * Get JCL by name
     * @param fileName
     * @return
     */
    public static File getJCLByName(String fileName) {
        String[] jclLibPaths;
        jclLibPaths = Utils.JCLLib(true);
        File result = null;
        for (String jclLibPath : jclLibPaths) {
            File jclLib = new File(jclLibPath);
            // Same lookup as searchJCLLibs, comparing upper-cased names instead of using
            // equalsIgnoreCase.
            if (!jclLib.isDirectory() && jclLib.getName().toUpperCase().equals(fileName.toUpperCase())) {
                result = jclLib;
                return result;
            }
            if (jclLib.isDirectory()) {
                List<File> fileList = Arrays.asList(jclLib.listFiles()).stream()
                        .filter(pred -> pred.getName().toUpperCase().equals(fileName.toUpperCase()))
                        .collect(Collectors.toList());
                if (!fileList.isEmpty()) {
                    // When a directory holds several case variants of the name, the first one in
                    // listing order is returned.
                    return fileList.get(0);
                }
            }
        }
        // Null when no library holds the name.
        return result;
    }
}
