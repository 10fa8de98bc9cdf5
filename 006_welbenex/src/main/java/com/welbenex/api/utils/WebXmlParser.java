/*
 * Finds the URL patterns a user may reach by reading WEB-INF/web.xml under the batch server home.
 * Each security-constraint whose role names include one of the given roles, or the wildcard *,
 * adds its url-pattern values to the result, each pattern once and in document order. A missing
 * file or null roles give an empty list, and a read error returns whatever patterns were found
 * before it, instead of throwing.
 */
package com.welbenex.api.utils;

import com.welbenex.ebp.EBP;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads the security constraints of the web application's WEB-INF/web.xml.
 */
public class WebXmlParser {

	/**
	 * @return the URL patterns of the security constraints that admit one of the roles
	 */
	public static List<String> getUrlPatternsForRoles(List<String> roles) {
		List<String> urlPatterns = new ArrayList<>();
		File webXml = new File(EBP.getHome() + File.separator + "WEB-INF" + File.separator + "web.xml");
		if (roles == null || !webXml.isFile()) {
			return urlPatterns;
		}
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Refusing any DOCTYPE makes a file that declares a DTD fail to parse; that failure
			// lands in the catch below and is logged.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Document doc = factory.newDocumentBuilder().parse(webXml);
			NodeList constraints = doc.getElementsByTagNameNS("*", "security-constraint");
			for (int i = 0; i < constraints.getLength(); i++) {
				Element constraint = (Element) constraints.item(i);
				if (!admits(constraint, roles)) {
					continue;
				}
				NodeList patterns = constraint.getElementsByTagNameNS("*", "url-pattern");
				for (int j = 0; j < patterns.getLength(); j++) {
					String pattern = patterns.item(j).getTextContent().trim();
					// The contains check keeps the result free of duplicates when several
					// constraints name the same pattern.
					if (!urlPatterns.contains(pattern)) {
						urlPatterns.add(pattern);
					}
				}
			}
		} catch (Exception e) {
			// Any failure, from setting up the parser to a malformed file, is logged, and the
			// patterns collected so far are returned.
			EBP.log(true, "HCI001E", new Object[] { "web.xml could not be read: " + e.getMessage() });
		}
		return urlPatterns;
	}

	private static boolean admits(Element constraint, List<String> roles) {
		NodeList roleNames = constraint.getElementsByTagNameNS("*", "role-name");
		for (int k = 0; k < roleNames.getLength(); k++) {
			String role = roleNames.item(k).getTextContent().trim();
			// A role name of * admits every caller, even when the role list is empty.
			if (role.equals("*")) {
				return true;
			}
			for (String aRole : roles) {
				// Roles are compared ignoring case, so a user role "admin" matches a role-name of
				// ADMIN.
				if (aRole.equalsIgnoreCase(role)) {
					return true;
				}
			}
		}
		return false;
	}
}
