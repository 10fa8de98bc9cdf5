package com.welbenex.api.utils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.welbenex.api.dto.JobExecute;
import com.welbenex.api.dto.JobFile;
import com.welbenex.api.dto.SubmitJobFileDTO;
import com.welbenex.ebp.EBPConfig;
import com.welbenex.pgm.Utils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.core.HttpHeaders;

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

public class APIUtils {
	
    private static final String AUTHORIZATION_PROPERTY = HttpHeaders.AUTHORIZATION;
    private static final String AUTHENTICATION_SCHEME = "Basic";
	private static final String[] OS_LINE_SEPARATORS = new String[] {"\r\n", "\r", "\n"}; // Windows, OS9, UNIX and all above
	
	/**
	 * Description: Get logged in username. If it is null return as "EBP"
	 * 
	 * @return Return the user as "EBP" if null
	 */
	public static String getAuthorizedUser(HttpHeaders httpheaders) {
		List<String> authorization = httpheaders.getRequestHeaders().get(AUTHORIZATION_PROPERTY);
		return getAuthorizedUser(authorization);
	}
	
	public static String getAuthorizedUser(HttpServletRequest request) {
		List<String> authorization = Collections.list(request.getHeaders(AUTHORIZATION_PROPERTY));
		return getAuthorizedUser(authorization);
	}
	
	private static String getAuthorizedUser(List<String> authorization) {
		if (authorization != null && !authorization.isEmpty()) {
			String encodedUserPassword = authorization.get(0).replaceFirst(AUTHENTICATION_SCHEME + " ", "");
			String usernameAndPassword = new String(Base64.getDecoder().decode(encodedUserPassword.getBytes()));
			// An empty user part, as in ":pw", maps to "EBP". An empty decoded string throws here
			// on charAt(0).
			if (usernameAndPassword.charAt(0) == ':')
				return "EBP";
			StringTokenizer tokenizer = new StringTokenizer(usernameAndPassword, ":");
			// Returns the text before the first ':', or the whole decoded text when there is no
			// ':'.
			return tokenizer.nextToken();
		} else
			return "EBP";
	}
	
	/**
	 * Description: 
	 * If the json string is provided convert it to a JobExecute dto object,
	 * else use an empty JobExecute dto object. Add params to the paramNames and paramValues
	 * if exists. Reset the deck with jclFileContent if provided.
	 * 
	 * @param rs json string
	 * @param params key value pairs for substitution params if exists.
	 * @param jclFileContent preferred jcl deck if deck is not provided in the dto
	 * @return string array of job deck lines
	 * @throws Exception
	 */
	public static String[] prepareJobLines(String rs, Map<String, String> params, String jclFileContent) throws Exception {
		JobExecute job = new JobExecute();
		if (rs != null && !rs.trim().isEmpty()) {
			ObjectMapper objectMapper = new ObjectMapper();
			job = objectMapper.readValue(rs, JobExecute.class);
		}
		
		if(params != null && !params.isEmpty()) {
		    for (Map.Entry<String, String> entry : params.entrySet()) {
				job.addParamNamesItem(entry.getKey());
				job.addParamValuesItem(entry.getValue());
			}
		}
		
		// File content replaces any deck from the JSON. Substitution below then applies to
		// whichever deck is kept.
		if(jclFileContent != null) {
			job.setDeck(jclFileContent);
		}
		if(Objects.nonNull(job.getParamNames()) && job.getParamNames().size() > 0) {
			String deckWithSubstitionValues = replaceSubstitionParameters(job.getDeck(), job.getParamNames(), job.getParamValues());
			job.setDeck(deckWithSubstitionValues);
		}	
		 
		return getJobLinesFromJobDeck(job.getDeck());
	}
	
	/**
	 * Description:
	 * Prepare the job lines without additional substitution params.
	 * 
	 * @param rs json string
	 * @param jclFileContent preferred jcl deck if deck is not provided in the dto
	 * 
	 * @return string array of job deck lines
	 * @throws Exception
	 */
	public static String[] prepareJobLines(String rs, String jclFileContent) throws Exception {
		return prepareJobLines(rs, null, jclFileContent);
	}
	
	
	public static String[] prepareJobLines(SubmitJobFileDTO job) throws Exception {
		// Turns "<br/>" and "</p>" into line breaks and drops "<p>". Every "amp;" is removed, so
		// "&amp;X" becomes "&X", which substitution can then match.
		job.setDeck(job.getDeck().replaceAll("<br/>", System.lineSeparator()).replaceAll("<p>", "").replaceAll("</p>", System.lineSeparator()).
				replaceAll("amp;", ""));
		
		if(Objects.nonNull(job.getParamNames()) && job.getParamNames().size() > 0) {
			// Each name becomes the regex "&&\\(NAME\\)", which matches the literal text
			// "&&(NAME)". Because it ends with ")" and starts with "&", no prefix or boundary
			// lookahead is added later.
			job.setParamNames(job.getParamNames().stream().map(paramName -> "&&\\("+paramName+"\\)").collect(Collectors.toList()));
			String deckWithSubstitionValues = replaceSubstitionParameters(job.getDeck(), job.getParamNames(), job.getParamValues());
			job.setDeck(deckWithSubstitionValues);
		}	
		 
		return getJobLinesFromJobDeck(job.getDeck());
	}
	
	/**
	 * Description: split JobDeck/JclFileContent to string array 
	 * 
	 * @param deck JobDeck/JclFileContent
	 * @return string array of job deck lines
	 */
	private static String[] getJobLinesFromJobDeck(String deck) {
		// Encoding and decoding with the job charset replaces characters that charset cannot
		// encode.
		String linesCombined =  new String(deck.getBytes(EBPConfig.getDefaultJobCharset()), EBPConfig.getDefaultJobCharset());
		// The first separator found is used, checked in the order CRLF, CR, LF. CRLF is tested
		// first so "A\r\nB" is not split on a lone CR.
		String lineSeparator = Arrays.stream(OS_LINE_SEPARATORS).filter(linesCombined::contains).findFirst().orElse(System.lineSeparator());
		linesCombined = linesCombined.replaceAll(lineSeparator, System.lineSeparator());
		return linesCombined.split(System.lineSeparator());
	}
	
	/**
	 * Description: Replace JCL deck with substitution parameter values 
	 * 
	 * @param deck JobDeck/JclFileContent
	 * @param paramNames substitution parameter names
	 * @param paramValues substitution parameter values
	 * @return JobDeck string with substitution values
	 */
	private static String replaceSubstitionParameters(String deck, List<String> paramNames, List<String> paramValues) {
		// Names and values are paired by index, so the counts must match. A null value throws, and
		// a null name is skipped.
		if(paramNames.size() != paramValues.size()) {
			throw new RuntimeException("Substition parameters are not matching! ParamNames has("+paramNames.size()+")"
					+ " ParamValues has("+paramValues.size()+") values.");
		}
		for (int i = 0; i < paramNames.size(); i++) {
			String paramName = paramNames.get(i);
			String paramValue = paramValues.get(i);
			if(paramValue == null) {
				throw new RuntimeException("Substition parameter value is not provided for paramName "+paramName);
			}
			if(paramName != null && paramValue != null) {
				if(!paramName.startsWith("&"))
					paramName = "&"+paramName;
				
				// The lookahead stops "&A" from matching inside "&AB" or "&A@". Names are used as
				// regex patterns, while values are quoted, so "$" and "\" in a value are kept
				// literally.
				String nameEnd = paramName.endsWith(")") ? "" : "(?![\\w@#$])";
			    deck = deck.replaceAll(paramName + nameEnd, Matcher.quoteReplacement(paramValue));
			}
		}
		return deck;
	}
	
    public static File searchFile(String fileName) {
    	File jclFile = APIUtils.searchJCLLibs(fileName);
		if(jclFile == null) {
			throw new RuntimeException("File '"+fileName+"' is not found under JCLLibs! ");
		}
		return jclFile;
    }
    
    public static String readFileContent(File jclFile) {
    	String fileContent = null;
		try {
			List<String> msgLines = Files.readAllLines(jclFile.toPath(), EBPConfig.getDefaultJobCharset());
	        // Lines are rejoined with the platform separator, and any trailing line break is not
	        // kept.
	        fileContent =  String.join(System.lineSeparator(), msgLines);
		} catch (IOException e) {
			throw new RuntimeException("There was an issue reading the file "+e.getMessage(), e);
		}
        
        return fileContent;
    }
	
	public static File searchJCLLibs(String fileName) {
		String[] jclLibPaths = Utils.JCLLib(true);
		for (String jclLibPath : jclLibPaths) {
			File jclLib = new File(jclLibPath);
			// Entries are tried in JCLLib order and the first match wins. Names compare
			// case-insensitively, and directories are searched one level deep only.
			if(!jclLib.isDirectory() && jclLib.getName().equalsIgnoreCase(fileName)) {
				return jclLib;
			} if(jclLib.isDirectory()){
				Optional<File> file = Arrays.asList(jclLib.listFiles()).stream().filter(pred -> pred.getName().equalsIgnoreCase(fileName)).findAny();
				if(file.isPresent()) {
					return file.get();
				}
			}
		}
		
		return null;
 	}
	
	public static List<JobFile> searchJCLLibsByKeyword(String search) {
		Map<String, String> jclLibPropertyMap = Utils.JCLLibPropertyMap(true);
		List<JobFile> jobFiles = new ArrayList<JobFile>();
		for (String property : jclLibPropertyMap.keySet()) {
			File jclLib = new File(jclLibPropertyMap.get(property));
			
			if(!jclLib.isDirectory() && jclLib.getName().toUpperCase().startsWith(search.toUpperCase())
					&& "JCL".equals(getFileExtension(jclLib.getName().toUpperCase()))) {
				jobFiles.add(new JobFile(jclLib.getName(), jclLib.getAbsolutePath(), property));
			} if(!jclLib.isDirectory()){
				continue;
			}

			List<File> fileList = Arrays.asList(jclLib.listFiles()).stream().
					filter(pred -> pred.getName().toUpperCase().startsWith(search.toUpperCase()) 
							&& "JCL".equals(getFileExtension(pred.getName().toUpperCase()))).collect(Collectors.toList());
			
			// Matches found inside a directory lose their extension ("PAY.JCL" becomes "PAY"). A
			// single-file entry keeps its full name.
			fileList.stream().forEach(file -> jobFiles.add(new JobFile(file.getName().replaceFirst("[.][^.]+$", ""), file.getAbsolutePath(), property)));
		}
		
		Collections.sort(jobFiles, Comparator.comparing(JobFile::getName));
		
		// The final order is by name, then by library property.
		return jobFiles.stream().sorted(Comparator.comparing(JobFile::getName).thenComparing(JobFile::getJclLib)).collect(Collectors.toList());
	}
	
	/**
	 * Description: Get the file extension.
	 *  
	 * @param fileName
	 * @return file extension
	 */
	public static String getFileExtension(String fileName) {
		String extension = "";
		
		int i = fileName.lastIndexOf('.');
		// With i > 0, a leading-dot name like ".JCL" has no extension. "A.B.JCL" gives "JCL".
		if (i > 0) {
		    extension = fileName.substring(i+1);
		}
		return extension;
	}
	
	public static File getJCLByName(String fileName) {
		String[] jclLibPaths = Utils.JCLLib(true);
		
		for (String jclLibPath : jclLibPaths) {
			File jclLib = new File(jclLibPath);
			// Within a directory, the first listed match is returned. listFiles gives no
			// guaranteed order.
			if(!jclLib.isDirectory() && jclLib.getName().toUpperCase().equals(fileName.toUpperCase())) {
				return jclLib;
			} 
			if(jclLib.isDirectory()){
				List<File> fileList = Arrays.asList(jclLib.listFiles()).stream().
						filter(pred -> pred.getName().toUpperCase().equals(fileName.toUpperCase())).collect(Collectors.toList());
				if(!fileList.isEmpty()) {
					return fileList.get(0);
				} 
			}
		}
		
		return null;
 	}

}
