/*
 * Works out who a request belongs to and which URL patterns that identity may reach.
 * getUserNameFromRequest prefers the container's remote user, else decodes a Basic Authorization
 * header and keeps its name only when EBP.OurRAC.Authenticate returns groups.
 * getUrlPatternsForUser looks up groups, falls back to authenticating with the header password,
 * and maps groups to patterns through WebXmlParser. getUrlPatternsForDefault gives a fixed list,
 * used when security is off.
 */
package com.welbenex.api.impl;

import com.welbenex.api.services.SecurityService;
import com.welbenex.api.utils.WebXmlParser;
import com.welbenex.ebp.EBP;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.HttpHeaders;

public class SecurityServiceImpl implements SecurityService {

	private static final String AUTHORIZATION_PROPERTY = "Authorization";
    private static final String AUTHENTICATION_SCHEME = "Basic";
	
	@Override
	public List<String> getUrlPatternsForUser(HttpHeaders httpheaders, String userName) {
		// Starts empty so a null name, or groups that cannot be found or authenticated, yields an
		// empty list rather than null.
		List<String> urlPatterns = new ArrayList<>();
		if (userName != null) {
			// Group lookup uses the upper-cased name, while Authenticate below gets the name as
			// given.
			List<String> userGroups = EBP.OurRAC.GetGroupsForUser(userName.toUpperCase());
			if (userGroups == null || userGroups.isEmpty()) {
				String password = getPasswordFromRequest(httpheaders);
				userGroups = EBP.OurRAC.Authenticate(userName, password);
				if (userGroups != null && !userGroups.isEmpty()) {
					urlPatterns = WebXmlParser.getUrlPatternsForRoles(userGroups);
				}
			} else {
				urlPatterns = WebXmlParser.getUrlPatternsForRoles(userGroups);
			}
		}
    	return urlPatterns;
	}

	@Override
	public List<String> getUrlPatternsForDefault() {
		// A new list is built on each call, so callers may change the result without affecting
		// later calls.
		List<String> urlPatterns = new ArrayList<>();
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

		return urlPatterns;
	}
	
	@Override
	public String getUserNameFromRequest(HttpHeaders httpheaders,
			HttpServletRequest request) {
		
		String userName = request.getRemoteUser();
		if (userName == null) {
			String usernameAndPassword = getCredentialsFromRequest(httpheaders);
			if (usernameAndPassword != null) {
				// Decoded text has the form name:password; e.g. "user:pw1" gives "user" and "pw1".
				// With no second token, no authentication is tried and the result stays null.
				StringTokenizer tokenizer = new StringTokenizer(usernameAndPassword, ":");
				String headerUserName = tokenizer.nextToken();
				String password = tokenizer.hasMoreTokens() ? tokenizer.nextToken() : null;
				if (password != null) {
					List<String> userGroups = EBP.OurRAC.Authenticate(headerUserName, password);
					if (userGroups != null && !userGroups.isEmpty()) {
						userName = headerUserName;
					}
				}
			}
		}
		return userName;
	}

	private String getPasswordFromRequest(HttpHeaders httpheaders) {
		String usernameAndPassword = getCredentialsFromRequest(httpheaders);
		if (usernameAndPassword != null) {
			StringTokenizer tokenizer = new StringTokenizer(usernameAndPassword, ":");
			// Skip the user name
			tokenizer.nextToken();
			String password = tokenizer.nextToken();
			return password;
		}
		return null;
	}
	
	private String getCredentialsFromRequest(HttpHeaders httpheaders) {
		List<String> authorization = httpheaders.getRequestHeaders().get(AUTHORIZATION_PROPERTY);
		if (authorization != null && !authorization.isEmpty()) {
            // Strips the "Basic " prefix and Base64-decodes the rest; only the first Authorization
            // value is used.
            String encodedUserPassword = authorization.get(0).replaceFirst(AUTHENTICATION_SCHEME + " ", "");
            return new String(Base64.getDecoder().decode(encodedUserPassword.getBytes()));
		}
		return null;
	}

}
