/*
 * Contract for naming a request's caller and listing the URL patterns open to that user, or a
 * fixed set when security is off.
 */
package com.welbenex.api.services;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.HttpHeaders;

public interface SecurityService {
	public List<String> getUrlPatternsForUser(HttpHeaders httpheaders, String userName);

	public List<String> getUrlPatternsForDefault();

	public String getUserNameFromRequest(HttpHeaders httpheaders,
			HttpServletRequest request);
}
