/*
 * Works out which URL patterns a caller may reach, using HTTP Basic credentials from the
 * Authorization header. getCredentialsFromRequest strips the scheme and Base64-decodes the first
 * header value into a "user:password" string, which the name and password helpers split at the
 * first colon. getUrlPatternsForUser passes the name and password, or just the upper-cased name,
 * to EBP.OurRAC and hands any groups it returns to WebXmlParser for patterns.
 */
package com.welbenex.api.impl;

import com.welbenex.api.services.SecurityService;
import com.welbenex.api.utils.WebXmlParser;
import com.welbenex.ebp.EBP;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.core.HttpHeaders;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.StringTokenizer;

public class SecurityServiceImpl implements SecurityService {
	
	private static final String AUTHORIZATION_PROPERTY = HttpHeaders.AUTHORIZATION;
	private static final String AUTHENTICATION_SCHEME = "Basic";

	@Override
	public List<String> getUrlPatternsForUser(HttpHeaders httpheaders, String userName) {
		List<String> urlPatterns = new ArrayList<String>();
		if (userName != null)  {
			List<String> userGroups;
			// When no Authorization header is present, groups are first looked up by the
			// upper-cased name, and the password passed in the fallback below is null.
			if (getCredentialsFromRequest(httpheaders) != null) {
				String password = getPasswordFromRequest(httpheaders);
				userGroups = EBP.OurRAC.Authenticate(userName, password);
			} else {
				userGroups = EBP.OurRAC.GetGroupsForUser(userName.toUpperCase());
				if(userGroups == null || userGroups.isEmpty()) {
					String password = getPasswordFromRequest(httpheaders);
					userGroups = EBP.OurRAC.Authenticate(userName, password);
				}
			}
			// Null or empty groups leave the initial empty list as the result.
			if(userGroups != null && !userGroups.isEmpty())
				urlPatterns = WebXmlParser.getUrlPatternsForRoles(userGroups);
		}	
		return urlPatterns;
	}

	@Override
	public List<String> getUrlPatternsForDefault() {
		// A new list is built on each call, so callers may change it without affecting later
		// calls.
		List<String> urlPatterns = new ArrayList<String>();
		urlPatterns.add("");
		urlPatterns.add("/index.html");
		urlPatterns.add("/list");
		urlPatterns.add("/define");
		urlPatterns.add("/undefine");
		urlPatterns.add("/start");
		urlPatterns.add("/stop");
		urlPatterns.add("/quiesce");
		urlPatterns.add("/lock");
		urlPatterns.add("/config");
		urlPatterns.add("/console");
		urlPatterns.add("/release");
		urlPatterns.add("/backup");
		urlPatterns.add("/restart");
		urlPatterns.add("/checkpoint");
		urlPatterns.add("/cancel");
		urlPatterns.add("/purge");
		urlPatterns.add("/api/job");
		urlPatterns.add("/api/job/submit");
		urlPatterns.add("/api/jobclass");
		urlPatterns.add("/api/initiator");
		urlPatterns.add("/api/securityinfo");
		urlPatterns.add("/api/file");
		urlPatterns.add("/api/file/delete");
		urlPatterns.add("/api/file/copy");
	    urlPatterns.add("/api/file/save");
	    urlPatterns.add("/api/file/download");
		return urlPatterns;
	}

	@Override
	public String getUserNameFromRequest(HttpHeaders httpheaders, HttpServletRequest request) {
		// A container-authenticated user takes precedence over the header.
		String userName = request.getRemoteUser();
		if (userName == null) {
			String usernameAndPassword = getCredentialsFromRequest(httpheaders);
			if(usernameAndPassword != null) {
				StringTokenizer tokenizer = new StringTokenizer(usernameAndPassword, ":");
				// Takes the text before the first colon, so "alice:pw" gives "alice"; an empty
				// decoded value makes nextToken throw NoSuchElementException.
				userName = tokenizer.nextToken();
			}
		}
		
		return userName;
	}

	/**
	 * Description: Decode username and password based on Authorization type (Basic is only supported) 
	 * and get password from the request headers.
	 * @return The password of authorized user else null
	 */
	private String getPasswordFromRequest(HttpHeaders httpheaders) {
		String usernameAndPassword = getCredentialsFromRequest(httpheaders);
		if(usernameAndPassword != null) {
			// Splits at the first colon so the password may itself contain colons: "bob:a:b" gives
			// "a:b", and no colon gives null.
			int separator = usernameAndPassword.indexOf(':');
			return separator >= 0 ? usernameAndPassword.substring(separator + 1) : null;
		}
		return null;
	}

	private String getCredentialsFromRequest(HttpHeaders httpheaders) {
		List<String> authorization = httpheaders.getRequestHeaders().get(AUTHORIZATION_PROPERTY);
		if (authorization != null && !authorization.isEmpty()) {
			// Only the first header value is used; the Base64 decoder throws
			// IllegalArgumentException on malformed input, and the bytes become text in the
			// platform default charset.
			String encodedUserPassword = authorization.get(0).replaceFirst(AUTHENTICATION_SCHEME + " ", "");
			return new String(Base64.getDecoder().decode(encodedUserPassword.getBytes()));
		}
		return null;
	}
}
