/*
 * Handles a request to undefine the job class named by the required class parameter, which must
 * consist of letters and digits. After checkAll passes, EBP.undefineJobClass is called, and a true
 * result is reported as HCI706E with the class in upper case. An exception is logged through SLF4J
 * and reported with its localized message under code UNDEFINE. Otherwise the reply is an undefine
 * XML document built from the validated values.
 */
package com.welbenex.ebp;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Servlet implementation class UNDEFINE
 */
public class UNDEFINE extends HttpServlet
{

	Logger											log					= LoggerFactory.getLogger(UNDEFINE.class);

	private static final long						serialVersionUID	= 1009L;

	private final static String[]					REQPARMS			=
	{"class"};

	private static final Pattern[]					REQDATATYPES		=
	{Pattern.compile("[a-zA-Z0-9]+")};

	private final static String[]					OPTPARMS			=
	{};

	private final static String[]					OPTDEFAULTS			=
	{};
	private static final Pattern[]					OPTDATATYPES		=
	{};

	/**
	 * @see Servlet#service(ServletRequest, ServletResponse)
	 *
	 */
	@Override
	public void service(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
	{
		EBP.ParmsDict values = new EBP.ParmsDict();
		if (EBPJavax.checkAll(request, EBP.Services.UNDEFINE, REQPARMS, REQDATATYPES, OPTPARMS, OPTDATATYPES, OPTDEFAULTS, values))
		{
			EBPJavax.genError(response, request.getRequestURI(), values);
			return;
		}
		try
		{
			if (EBP.undefineJobClass(values))
			{
				EBP.log(values, "HCI706E", new Object[] {values.get("class").toUpperCase()});
				EBPJavax.genError(response, request.getRequestURI(), values);
				return;
			}
		}
		catch (Exception e)
		{
			String msg = e.getLocalizedMessage();
			values.put("message", msg);
			values.put("code", "UNDEFINE");
			log.error(msg, e);
			EBPJavax.genError(response, request.getRequestURI(), values);
			return;
		}

		EBPJavax.genXMLDocument("undefine", response, values, true);
	}

}
