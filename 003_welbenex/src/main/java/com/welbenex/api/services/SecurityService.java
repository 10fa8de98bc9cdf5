/*
 * Contract for naming a request's user and deciding which URL patterns that user, or a default
 * caller, may access.
 */
package com.welbenex.api.services;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.core.HttpHeaders;

import java.util.List;

public interface SecurityService {

	public List<String> getUrlPatternsForUser(HttpHeaders httpheaders, String userName);
	
	public List<String> getUrlPatternsForDefault();
	
    public String getUserNameFromRequest(HttpHeaders httpheaders, HttpServletRequest request);
}
