/*
 * Answers GET requests under /securityinfo with JSON. The base path reports whether API security
 * is on, who the caller is and which URL patterns they may use, all worked out through the
 * injected SecurityService. The /version path returns the build date and version read from
 * EBPVersionConfig. Both methods carry @PermitAll, so no role is needed to reach them.
 */
package com.welbenex.api.controller;

import com.welbenex.api.dto.SecurityInfoDTO;
import com.welbenex.api.dto.VersionInfoDTO;
import com.welbenex.api.services.SecurityService;
import com.welbenex.ebp.EBPConfig;
import com.welbenex.ebp.EBPVersionConfig;

import jakarta.annotation.security.PermitAll;
import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

@Path("/securityinfo")
public class SecurityInfoController {
	@Inject
	SecurityService securityService;

	
	@GET
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@PermitAll
	public Response securityinfo(@Context HttpHeaders httpheaders,
			@Context HttpServletRequest request) {
		SecurityInfoDTO securityInfo = new SecurityInfoDTO();
    	String apiSecurity = EBPConfig.getPropertyString("apisecurity");
		// Only the exact value "no" turns security off; any other value, null included, takes the
		// secured path below.
		if ("no".equals(apiSecurity)) {
			securityInfo.setUserName("");
			securityInfo.setIsSecurityOn(false);
	    	securityInfo.setUrlPatterns(securityService.getUrlPatternsForDefault());
	        return Response.ok(securityInfo).build();			
		}
				
        // The name may be null when neither the container nor a valid Basic header identifies the
        // caller; security is then still reported on, with an empty pattern list.
        String userName = securityService.getUserNameFromRequest(httpheaders, request);
    	securityInfo.setIsSecurityOn(true);    	
    	securityInfo.setUserName(userName);
    	securityInfo.setUrlPatterns(securityService.getUrlPatternsForUser(httpheaders, userName));

        return Response.ok(securityInfo).build();
	}

	@GET
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@PermitAll
	@Path("/version")
	public Response version(@Context HttpHeaders httpheaders,
			@Context HttpServletRequest request) {
		VersionInfoDTO versionInfo = new VersionInfoDTO();    	
		
  		versionInfo.setBuildDate(EBPVersionConfig.getPropertyString("builddate"));
		versionInfo.setBuildVersion(EBPVersionConfig.getPropertyString("buildversion"));

        return Response.ok(versionInfo).build();
	}
}
