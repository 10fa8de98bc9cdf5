/*
 * Takes a multipart upload of a standard-label listing and stores the VSAM file names it finds as
 * configuration properties for the calling user. service validates parameters and then either
 * resets the stored labels or handles an upload. For an upload it reads the encoding part as
 * UTF-8, uses that part's first line to decode the label file part, and passes the lines to
 * parseAndAddToConfig. That method scans the joined text with STDLBL_PATTERN, writes each accepted
 * entry with EBPConfig.setPropertyString, and returns the stored keys plus a generated timestamp
 * for the XML reply.
 */
package com.welbenex.ebp;

import com.welbenex.api.utils.APIUtils;
import com.welbenex.jcl.DCB;

import jakarta.servlet.ServletException;
import jakarta.servlet.annotation.MultipartConfig;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.Part;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Servlet implementation class StandardLabelUploadServlet
 */
@MultipartConfig

public class StandardLabelUploadServlet extends HttpServlet
{

	private static final String		EBP_STDLBL_VSAM_PREFIX						= "stdlblvsam.";

	private static final String		EBP_STDLBL_SEQ_PREFIX						= "stdlblseq.";

	/**
	 * A match starts at a line whose first character is a word character or hyphen followed by
	 * three blanks. Group 1 is the next word, group 2 the text after FILE IDENTIFIER, and group 3
	 * the rest of the line after FILE TYPE. DOTALL lets group 2 run across lines.
	 */
	private static Pattern			STDLBL_PATTERN								= Pattern
			.compile("^[\\w-]\\s{3}(\\w+).*?FILE IDENTIFIER\\s+(.*?)\\s*?FILE TYPE\\s+(.*?)$", Pattern.MULTILINE
					| Pattern.UNICODE_CASE | Pattern.DOTALL);

	private static final String		STANDARD_LABEL_RESET						= "StandardLabelsReset";
	private static final String		STANDARD_ENCODING							= "encoding";
	private static final String		STANDARD_LOAD								= "stdlbl_load";
	private static final String		STANDARD_LBL_FILE							= "stdlbl_file";

	private final static String		REQPARMS[]									=
	{};

	private final static String		DEFAULTS[]									=
	{};

	private static final Pattern	REQDATATYPES[]								=
	{};

	private final static String		OPTPARMS[]									=
	{STANDARD_LABEL_RESET, STANDARD_ENCODING, STANDARD_LOAD};

	private static final Pattern	OPTDATATYPES[]								=
	{};

	/**
	 * @see Servlet#service(ServletRequest, ServletResponse)
	 *
	 */
	@Override
	public void service(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
	{
		String user = APIUtils.getAuthorizedUser(request);

		EBP.ParmsDict values = new EBP.ParmsDict();
		if (EBPJavax.checkAll(request, EBP.Services.STANDARDLABELS, REQPARMS, REQDATATYPES, OPTPARMS, OPTDATATYPES, DEFAULTS, values))
		{
			EBPJavax.genError(response, request.getRequestURI(), values);
			return;
		}

		// A reset request ignores any uploaded parts and answers with the parameters just
		// validated.
		if (values.containsKey(STANDARD_LABEL_RESET))
		{
			EBPConfig.resetStandardLabelProperties();
			EBPJavax.genXMLDocument("StandardLabelUpload", response, values, true);
			return;
		}
		String encoding;
		List<String> textAslines;
		try
		{
			// The first line of the encoding part, in upper case, names the charset. An empty or
			// missing part, or an illegal name that makes isSupported throw, ends here with
			// HCI001E.
			encoding = (parseInputStream(request.getPart(STANDARD_ENCODING), StandardCharsets.UTF_8).get(0)).toUpperCase();
			Charset.isSupported(encoding);
			textAslines = null;
		}
		catch (Exception e)
		{
			EBP.log(values, "HCI001E", new Object[]
			{"Invalid encoding"});
			EBPJavax.genXMLDocument("StandardLabelUpload", response, values, true);
			return;
		}

		try
		{
			// A legal but unsupported charset name fails here in Charset.forName and is reported
			// as a parsing error.
			textAslines = parseInputStream(request.getPart(STANDARD_LBL_FILE), Charset.forName(encoding));
		}
		catch (Exception e)
		{
			EBP.log(values, "HCI001E", new Object[]
			{"Error when parsing the file"});
			EBPJavax.genError(response, request.getRequestURI(), values);
			return;
		}
		EBPJavax.genXMLDocument("StandardLabelUpload", response, parseAndAddToConfig(textAslines, user), true);
	}

	private EBP.ParmsDict parseAndAddToConfig(List<String> lines, String userName)
	{

		final EBP.ParmsDict values = new EBP.ParmsDict();

		// Lines are joined with the same separator that is searched for below, so cutting group 2
		// at the first separator keeps only the identifier's own line.
		String joinedLines = String.join(System.lineSeparator(), lines);
		Matcher match = STDLBL_PATTERN.matcher(joinedLines);
		while (match.find())
		{
			try
			{
				String fileID = match.group(1);
				String filename = match.group(2);
				filename = filename.substring(0, filename.indexOf(System.lineSeparator())).trim();
				String filetype = match.group(3).trim();

				// Entries whose ID is NONE are skipped. Of the rest, only VSAM types for which
				// DCB.exists(filename, filename) is true are stored, under stdlblvsam. plus the
				// ID, and echoed in the reply.
				if ("NONE".equals(fileID))
				{
					continue;
				}
				if (filetype.startsWith("VSAM") && DCB.exists(filename, filename))
				{
					EBPConfig.setPropertyString(EBP_STDLBL_VSAM_PREFIX + fileID, filename, userName);
					values.put(EBP_STDLBL_VSAM_PREFIX + fileID, filename);
				}
			}
			catch (Exception e)
			{
				EBP.log(true, "HCI001E", new Object[]
				{"Issue with uploading of standard labels " + e.getMessage()});
			}

		}
		// The shared standardLabelWithPaths map is replaced by an empty one after every upload,
		// even when nothing was stored.
		EBP.standardLabelWithPaths = new ConcurrentHashMap<>();
		values.put("generated", EBP.getDateTime());
		return values;
	}

	/**
	 * Reads a part into trimmed lines, so leading blanks are gone before STDLBL_PATTERN is
	 * applied.
	 */
	private List<String> parseInputStream(Part part, Charset charset) throws IOException
	{
		List<String> lines = new ArrayList<>();
		try (InputStreamReader isr = new InputStreamReader(part.getInputStream(), charset);)
		{

			if (isr != null)
			{
				try (BufferedReader reader = new BufferedReader(isr))
				{
					String line = reader.readLine();
					while (line != null)
					{
						lines.add(line.trim());
						line = reader.readLine();
					}
				}
			}
		}
		return lines;
	}

}
