/*
 * Accepts a job deck in the body of a PUT or POST request and queues it for execution. service
 * works in three guarded phases. First it settles the character encoding, checks Basic
 * credentials, validates parameters and checks the HTTP method. Next it reads the body into lines,
 * picks the job type from the first line it recognises, and turns the deck into one or more
 * SingleJCLJob objects. Last it submits each job in turn through submitJob. A failure in any phase
 * writes an error response through EBPJavax.genError and returns at once.
 */
package com.welbenex.ebp;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Servlet implementation class SUBMIT
 */
public class SUBMIT extends HttpServlet
{
	private static final long serialVersionUID = 1008L;

	/**
	 * No request parameter is required by this service.
	 */
	private final static String[] REQPARMS = new String[]
	{};

	private static final Pattern[] REQDATATYPES = new Pattern[]
	{};

	private final static String[] OPTPARMS = new String[]
	{"deck", "class", "hold", "scan", "copy", "generate", "type", "jclName", "jclLib", "^[a-zA-Z0-9_$]+$"};
	/**
	 * Patterns follow the order of OPTPARMS: deck and jclName accept anything, class takes letters
	 * and digits in any case, hold, scan and copy take yes or no, generate takes jcl, xml or text,
	 * and type takes one of the listed job kinds.
	 */
	private static final Pattern[] OPTDATATYPES = new Pattern[]
	{Pattern.compile(".*"), Pattern.compile("[A-Z0-9]+", Pattern.CASE_INSENSITIVE),
			Pattern.compile("(yes|no)", Pattern.CASE_INSENSITIVE), Pattern.compile("(yes|no)", Pattern.CASE_INSENSITIVE),
			Pattern.compile("(yes|no)", Pattern.CASE_INSENSITIVE), Pattern.compile("(jcl|xml|text)", Pattern.CASE_INSENSITIVE),
			Pattern.compile("(JCL|JCS|JEC|COBOL|JAVA|PYTHON|SCRIPT)", Pattern.CASE_INSENSITIVE), Pattern.compile(".*")};

	/**
	 * Prefix removed from the Authorization header before the rest is Base64-decoded.
	 */
	private static final String AUTHENTICATION_SCHEME = "Basic";

	/**
	 * Defaults line up with the first six optional names: deck and class empty, hold, scan and
	 * copy "no", generate "text".
	 */
	private final static String[] OPTDEFAULTS = new String[]
	{"", "", "no", "no", "no", "text"};

	/**
	 * @see Servlet#service(ServletRequest, ServletResponse)
	 */
	public void service(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
	{
		MultiReadHttpServletRequest requestCached = null;
		EBP.ParmsDict values = null;
		String encoding = null;
		try
		{
			values = new EBP.ParmsDict();
			requestCached = new MultiReadHttpServletRequest(request);
			encoding = requestCached.getCharacterEncoding();
			// A request that names no charset, or a blank one, falls back to the configured
			// default job charset. The chosen name later decodes the body and is passed to each
			// job for submission.
			if (encoding == null || encoding.trim().isEmpty())
			{
				encoding = EBPConfig.getDefaultJobCharset().name();
			}
			logToEBPAndTomcat("Current encoding " + encoding);
			// Checked before anything reads the body, so an unknown name fails with HCI184E rather
			// than with an exception from InputStreamReader or Charset.forName further on.
			if (!Charset.isSupported(encoding))
			{
				EBP.log(values, "HCI184E", new Object[]
				{encoding});
				EBPJavax.genError(response, requestCached.getRequestURI(), values);
				return;
			}
			String basicAuth = request.getHeader("Authorization");
			// The header is read from the unwrapped request. When authenticate refuses, it leaves
			// the user name in values under authUser for the message below.
			if (!authenticate(basicAuth, values))
			{
				EBP.log(values, "HCI001E", new Object[]
				{"Could not authenticate user " + values.get("authUser")});
				EBPJavax.genError(response, request.getRequestURI(), values);
				return;
			}
			logToEBPAndTomcat("Authentication successful");
			// checkAll signals a validation failure by returning true, and values is then handed
			// to genError.
			if (EBPJavax.checkAll(requestCached, EBP.Services.SUBMIT, REQPARMS, REQDATATYPES, OPTPARMS, OPTDATATYPES, OPTDEFAULTS,
					values))
			{
				EBPJavax.genError(response, requestCached.getRequestURI(), values);
				return;
			}
			// Any method other than PUT or POST is rejected with HCI704E, and only after the
			// parameter checks have passed.
			if (!requestCached.getMethod().equalsIgnoreCase("PUT") && !requestCached.getMethod().equalsIgnoreCase("POST"))
			{
				EBP.log(values, "HCI704E", new Object[]
				{});
				EBPJavax.genError(response, requestCached.getRequestURI(), values);
				return;
			}
			// An explicit user parameter is copied under ETP_JOB_SUBMIT_USER, alongside the SYSUID
			// that authenticate set from the credentials.
			if (values.get("user") != null)
			{
				values.put("ETP_JOB_SUBMIT_USER", values.get("user"));
				logToEBPAndTomcat("Current user " + values.get("user"));
			}

		}
		catch (Exception e)
		{
			logToEBPAndTomcat("Issue before parsing " + e.getMessage());
			e.printStackTrace();
			values.put("message", e.getMessage());
			values.put("code", "HCI003S");
			EBPJavax.genError(response, request.getRequestURI(), values);
			return;
		}

		logToEBPAndTomcat("Authentication successful");
		List<SingleJCLJob> standaloneJobs = new ArrayList<>();
		try
		{

			// The whole body is read here, after validation, with the encoding settled above.
			List<String> jobLines = parseInputStreamIntoLines(requestCached.getInputStream(), encoding, values);

			// findJobType throws when no line is recognised, and the catch below reports that as
			// HCI003S.
			EBP.JobType jobType = findJobType(jobLines);
			if (jobType == EBP.JobType.JCS)
			{
				JCSPreProcessor jobParser = new JCSPreProcessor();
				standaloneJobs = jobParser.parse(jobLines, encoding, values);
			}
			else if (jobType == EBP.JobType.JCL)
			{
				JCLPreProcessor jclPreProcessor = new JCLPreProcessor();
				standaloneJobs = jclPreProcessor.parse(jobLines, encoding, values);
			}
			else
			{
				// COBOL, Python and script decks are not split: the whole line list becomes a
				// single job sharing this request's values.
				standaloneJobs.add(new SingleJCLJob(jobLines, values, encoding));
			}

		}
		catch (Exception e)
		{
			logToEBPAndTomcat("Issue during parsing");
			logToEBPAndTomcat(e.getMessage());
			e.printStackTrace();
			values.put("message", e.getMessage());
			values.put("code", "HCI003S");
			EBPJavax.genError(response, requestCached.getRequestURI(), values);
			return;
		}
		logToEBPAndTomcat("Parsing successful");
		try
		{
			// Jobs are submitted in list order. A null result means submitJob has already written
			// the error response, so service returns and later jobs in the list are not submitted.
			for (SingleJCLJob job : standaloneJobs)
			{
				// values is replaced by each job's own dict, so the success document and log line
				// describe the last job submitted.
				values = submitJob(requestCached, response, job, encoding);
				if (values == null)
				{
					return;
				}
			}
			EBPJavax.genXMLDocument("submit", response, values, true);
			EBP.log(true, "HCI001D", new Object[]
			{"Submit job '" + values.get("job") + "' name '" + values.get("jobname") + "' queued to class '" + values.get("class")
					+ "'"});
		}
		catch (Exception e)
		{
			logToEBPAndTomcat("Issue during submitting");
			logToEBPAndTomcat(e.getMessage());
			e.printStackTrace();
			values.put("message", e.getMessage());
			values.put("code", "HCI003S");
			EBPJavax.genError(response, requestCached.getRequestURI(), values);
			return;
		}
		logToEBPAndTomcat("Submitting jobs successful");
	}

	/**
	 * Maps the numeric result of EBP.submitJobWithCharset to a message. On 0 it logs HCI151I and
	 * returns the job's values. Each listed failure code logs its own message, writes the error
	 * response and returns null. A code that is not listed also returns values, which service then
	 * treats as success.
	 */
	private EBP.ParmsDict submitJob(HttpServletRequest request, HttpServletResponse response, SingleJCLJob job, String encoding)
			throws NumberFormatException, UnsupportedEncodingException
	{
		EBP.ParmsDict values = job.values;
		switch (EBP.submitJobWithCharset(job.getInputStream(encoding), values, Charset.forName(encoding)))
		{
			case 0:
				// A non-numeric job value throws NumberFormatException here, which service catches
				// and reports as HCI003S.
				int jn = Integer.parseInt(values.get("job"));
				EBP.log(values, "HCI151I", new Object[]
				{jn, values.get("jobname")});
				break;

			case 201:
				EBP.log(values, "HCI706E", new Object[]
				{values.get("class")});
				EBPJavax.genError(response, request.getRequestURI(), values);
				return null;
			case 202:
				EBP.log(values, "HCI722E", new Object[]
				{values.get("jobtype"), values.get("class")});
				EBPJavax.genError(response, request.getRequestURI(), values);
				return null;
			case 203:
				EBP.log(values, "HCI705E", new Object[]
				{values.get("class"), values.get("jobtype"), values.get("decktype")});
				EBPJavax.genError(response, request.getRequestURI(), values);
				return null;
			case 204:
				EBP.log(values, "HCI707E", new Object[]
				{values.get("jobtype")});
				EBPJavax.genError(response, request.getRequestURI(), values);
				return null;
			case 205:
				EBP.log(values, "HCI708E", new Object[]
				{values.get("message"), values.get("class")});
				EBPJavax.genError(response, request.getRequestURI(), values);
				return null;
			case 206:
				EBP.log(values, "HCI731E", new Object[]
				{});
				EBPJavax.genError(response, request.getRequestURI(), values);
				return null;
			case 207:
				EBP.log(values, "HCI175E", new Object[]
				{values.get("SYSUID"), "SUBMIT", "JOB CLASS", values.get("class")});
				EBPJavax.genError(response, request.getRequestURI(), values);
				return null;
			case 208:
				EBP.log(values, "HCI737E", new Object[]
				{values.get("class")});
				EBPJavax.genError(response, request.getRequestURI(), values);
				return null;
			case 215:
				EBP.log(values, "HCI001E", new Object[]
				{"Could not generate the job ID. Job submission abended"});
				EBPJavax.genError(response, request.getRequestURI(), values);
				return null;

		}
		return values;
	}

	/**
	 * Reads the body into lines of at most 80 characters with NUL characters removed. Because NULs
	 * are stripped after truncation, a line can end up shorter than 80.
	 */
	private List<String> parseInputStreamIntoLines(InputStream inputStream, String encoding, EBP.ParmsDict values) throws IOException
	{

		List<String> lines = new ArrayList<>();
		try (InputStreamReader inputreader = new InputStreamReader(inputStream, encoding);
				BufferedReader reader = new BufferedReader(inputreader);)
		{

			// Matches a line of the form jclPath=P&deck=D: P is recorded under jclPath and only D
			// is kept as the line.
			Pattern jclPathPattern = Pattern.compile("jclPath=(.*)&deck=(.*)");
			String line;
			while ((line = reader.readLine()) != null)
			{
				Matcher matcher = jclPathPattern.matcher(line);
				if (matcher.matches())
				{
					String jclPath = matcher.group(1);
					values.put("jclPath", jclPath);
					line = matcher.group(2);
				}
				// A leading deck= is dropped, so deck=//A JOB becomes //A JOB. A line that is
				// exactly deck= is kept, because the length must exceed 5.
				if (line.length() > 5 && line.startsWith("deck="))
				{
					line = line.substring(5);
				}
				if (line.length() > 80)
				{
					line = line.substring(0, 80);
				}

				// Strip NUL characters from the line
				line = line.replace("\0", "");
				lines.add(line);
			}
		}
		return lines.stream().collect(Collectors.toList());
	}

	/**
	 * Strips the Basic prefix, decodes the rest with the platform default charset and takes the
	 * first two colon-separated tokens as user name and password. Any exception, such as an absent
	 * header, bad Base64 or a missing second token, makes the result true exactly when OurRAC is
	 * null.
	 */
	private boolean authenticate(String basicAuth, EBP.ParmsDict values)
	{

		try
		{
			String encodedUserPassword = basicAuth.replaceFirst(AUTHENTICATION_SCHEME + " ", "");

			String usernameAndPassword = new String(Base64.getDecoder().decode(encodedUserPassword.getBytes()));

			StringTokenizer tokenizer = new StringTokenizer(usernameAndPassword, ":");
			String username = tokenizer.nextToken();
			String password = tokenizer.nextToken();

			// With no OurRAC set the credentials are not checked, and any header that decodes into
			// two tokens is accepted.
			if (EBP.OurRAC != null)
			{
				if (EBP.OurRAC.Authenticate(username, password) == null)
				{
					values.put("authUser", username);
					return false;
				}
			}
			if (username != null && !username.trim().isEmpty())
			{
				values.put("SYSUID", username);
			}
			return true;
		}
		catch (Exception e)
		{
			return EBP.OurRAC == null;
		}
	}

	/**
	 * Messages go both to the EBP log as HCI001I and to standard output, and only when submit
	 * logging is enabled in EBPConfig.
	 */
	private void logToEBPAndTomcat(String message)
	{
		if (EBPConfig.isSubmitLogEnabled())
		{
			EBP.log(true, "HCI001I", new Object[]
			{message});
			System.out.println(message);
		}
	}

	/**
	 * Returns the type given by the first line that matches a rule, and lines that match none are
	 * skipped. Order matters: "// " and "*" are tested before "//", so "// JOB X" is JCS while
	 * "//X JOB" is JCL. A line of two or more characters starting with (char) 5 counts as COBOL,
	 * and the listed shebang lines give PYTHON or SCRIPT.
	 */
	private EBP.JobType findJobType(List<String> lines)
	{

		for (String aLine : lines)
		{
			if (aLine.startsWith("// ") || aLine.startsWith("*"))
			{
				return EBP.JobType.JCS;
			}
			if (aLine.startsWith("//"))
			{
				return EBP.JobType.JCL;
			}
			if (aLine.length() > 1 && aLine.charAt(0) == (char) 5)
			{
				return EBP.JobType.COBOL;
			}
			if (aLine.startsWith("#!/usr/bin/python"))
			{
				return EBP.JobType.PYTHON;
			}
			if (aLine.startsWith("#!/bin/sh") || aLine.startsWith("#!/bin/bash") || aLine.startsWith("#!/bin/csh"))
			{
				return EBP.JobType.SCRIPT;

			}
		}

		// Also reached for an empty deck, since then no line is examined.
		throw new IllegalArgumentException("Could not find Job Type");
	}
}
