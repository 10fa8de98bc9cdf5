package com.welbenex.api.impl;

import com.welbenex.api.services.SecurityService;
import com.welbenex.api.utils.WebXmlParser;
import com.welbenex.ebp.EBP;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.core.HttpHeaders;

/**
 * SecurityServiceImpl - implements methods defined by SecurityService
 * interface.
 * 
 */
public class SecurityServiceImpl implements SecurityService {

	// ============================== CONSTANTS
	// ==============================

	private static final String AUTHORIZATION_PROPERTY = "Authorization";
	private static final String AUTHENTICATION_SCHEME = "Basic";

    /**
     * Return url pattern(s) accessible for the specified user.
     *
     * @param httpHeaders - HTTP headers from the http request.
     * @param userName    - username of the EBP User.
     * @return url patterns in a list.
     */
	@Override
	public List<String> getUrlPatternsForUser(HttpHeaders httpHeaders, String userName) {
		List<String> urlPatterns = new ArrayList<String>();

		// User is authenticated?
		if(userName != null) {
			// Authentication/Authorization
			List<String> userGroups = EBP.OurRAC.GetGroupsForUser(userName.toUpperCase());
			// An existing group list for the upper-cased name is enough; the password is checked
			// only when that lookup gives no groups, and Authenticate gets the name as given.
			if(userGroups != null && !userGroups.isEmpty()) {
				urlPatterns = WebXmlParser.getUrlPatternsForRoles(userGroups);
			} else {
				// Authentication/Authorization
				String password = getPasswordFromRequest(httpHeaders);
				userGroups = EBP.OurRAC.Authenticate(userName, password);
				if(userGroups != null && !userGroups.isEmpty()) {
					urlPatterns = WebXmlParser.getUrlPatternsForRoles(userGroups);
				}
			}
		}

		// Never null: a null name or a failed authentication gives an empty list.
		return urlPatterns;
	}

	/**
	 * Return url pattern(s) for accessible/ready to release pages/urls
	 * independently of role/user.
	 * 
	 * @return urlPatterns.
	 */
	@Override
	public List<String> getUrlPatternsForDefault() {
		List<String> urlPatterns = new ArrayList<String>();

		// Page/URL mapping for index.html page.
		urlPatterns.add("");
		urlPatterns.add("/index.html");

		// Page/URL mapping for console releated pages.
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

		// Page/URL mapping for job related pages.
		urlPatterns.add("/api/job");
		urlPatterns.add("/api/job/submit");
		urlPatterns.add("/api/jobclass");
		urlPatterns.add("/api/initiator");
		urlPatterns.add("/api/securityinfo");

		// Page/URL mapping for file related pages.
		urlPatterns.add("/api/file");
		urlPatterns.add("/api/file/delete");
		urlPatterns.add("/api/file/copy");
		urlPatterns.add("/api/file/save");
		urlPatterns.add("/api/file/download");

		return urlPatterns;
	}

    /**
     * Return user name from the incoming request via the standard servlet
     * authentication mechanism. If it can not be retrieved from there,
     * then check to see if there is a basic authentication header and get
     * the user name from there once its credentials have been authenticated.
     *
     * @param httpHeaders - HTTP headers from the http request.
     * @param request - the incoming request.
     * @return user name.
     */
	@Override
	public String getUserNameFromRequest(HttpHeaders httpHeaders, HttpServletRequest request) {
		// A user set by the container wins; the Authorization header is read only when
		// getRemoteUser is null.
		String userName = request.getRemoteUser();
		if(userName == null) {
			String usernameAndPassword = getCredentialsFromRequest(httpHeaders);
			if(usernameAndPassword != null) {
				int colon = usernameAndPassword.indexOf(':');
				// The split is at the first colon, so the password may hold colons: "bob:a:b"
				// gives user "bob", password "a:b". With no colon the password is null,
				// Authenticate is skipped and the name is cleared.
				userName = colon >= 0 ? usernameAndPassword.substring(0, colon) : usernameAndPassword;
				String password = colon >= 0 ? usernameAndPassword.substring(colon + 1) : null;
				List<String> userGroups = password != null ? EBP.OurRAC.Authenticate(userName, password) : null;
				if(userGroups == null || userGroups.isEmpty()) {
					// A header name is returned only when Authenticate gives at least one group.
					userName = null;
				}
			}
		}

		return userName;
	}

	// ========================= PRIVATE METHODS
	// =========================

	// Get password from the basic authentication header.
	private String getPasswordFromRequest(HttpHeaders httpHeaders) {

		// Gets username and password string from incoming request.
		String usernameAndPassword = getCredentialsFromRequest(httpHeaders);

		// Tokenize to get username and/or password.
		if (usernameAndPassword != null) {
			int colon = usernameAndPassword.indexOf(':');
			// Same first-colon split as getUserNameFromRequest; credentials without a colon give a
			// null password.
			return colon >= 0 ? usernameAndPassword.substring(colon + 1) : null;
		}

		// User/Password not provided or extracted.
		return null;
	}

	// Gets the username and password string from incoming request for web service calls.
	private String getCredentialsFromRequest(HttpHeaders httpHeaders) {

		// Gets authorization header string from HTTP headers.
		List<String> authorization = httpHeaders.getRequestHeaders().get(AUTHORIZATION_PROPERTY);

		// Process the authentication string.
		if (authorization != null && !authorization.isEmpty()) {

			// Extract the authentication encoded string.
			String encodedUserPassword = authorization.get(0).replaceFirst(AUTHENTICATION_SCHEME + " ", "");

			// Decode.
			byte[] decodedBytes;
			// Only the first Authorization value is used. Text that is not valid Base64 is treated
			// like a missing header.
			try {
				decodedBytes = Base64.getDecoder().decode(encodedUserPassword.getBytes());
			} catch (IllegalArgumentException e) {
				// User/Password not provided or extracted.
				return null;
			}
			// Bytes are decoded with the platform default charset.
			return new String(decodedBytes);
		}

		// User/Password not provided or extracted.
		return null;
	}
}
