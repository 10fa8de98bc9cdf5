/*
 * Builds one LDAP filter that ORs the role-name attribute against every pattern of a batch, runs a
 * one-level search under the search base, and turns each returned entry into a ResourceData keyed
 * by the pattern it matched. read parses the default rules and the member values of one entry, and
 * uses isUserDN to decide whether a member is a user or a group. The configuration fields are set
 * once in the constructor, so one instance can serve any number of batches.
 */
package com.welbenex.ecc;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * Reads the access rules of several data set profiles with one LDAP search: the entries under the
 * search base whose role-name attribute is one of the patterns. Rules are read as for a single
 * resource: "allow:x"/"deny:x" values of the rule attribute are the defaults (UACC); member values
 * "DN,rule=allow:x/deny:y" give the rights of a user (DN matching the user pattern) or of a group
 * (the role-name value of the DN).
 */
class LDAPMultiSearchExecutor {

	private static final Logger LOGGER = Logger.getLogger(LDAPMultiSearchExecutor.class.getName());

	/**
	 * Rights are lowercased, comma-joined access names, for example "read,update". A default is
	 * null when the entry has no rule of that kind, and a map is null rather than empty when it
	 * has no entries.
	 */
	static class ResourceData {
		String allowDefault;
		String denyDefault;
		Map<String, String> allowAccessToGroup;
		Map<String, String> denyAccessToGroup;
		Map<String, String> allowAccessToUser;
		Map<String, String> denyAccessToUser;
	}

	private final String searchBase;
	private final String memberAttr;
	private final String ruleAttr;
	private final String roleName;
	private final String objectClass;
	private final String userPattern;
	private final boolean debug;

	LDAPMultiSearchExecutor(String searchBase, String memberAttr, String ruleAttr, String roleName,
			String objectClass, String userPattern, boolean debug) {
		this.searchBase = searchBase;
		this.memberAttr = memberAttr;
		this.ruleAttr = ruleAttr;
		// The role-name attribute names the filter attribute, the attribute returned by the search
		// and the RDN that names a group inside a member DN, so it falls back to cn when not set.
		this.roleName = roleName == null || roleName.isEmpty() ? "cn" : roleName;
		this.objectClass = objectClass;
		this.userPattern = userPattern;
		this.debug = debug;
	}

	Map<String, ResourceData> executeMultiSearch(DirContext ctx, List<String> patterns, String userDN,
			int batchNo, int batchCount, int totalPatterns, int firstIndex) throws NamingException {
		// With objectClass "x" and the patterns A.* and B, the filter is
		// (&(objectClass=x)(|(cn=A.\2a)(cn=B))).
		StringBuilder filter = new StringBuilder("(&");
		if (objectClass != null && !objectClass.isEmpty()) {
			filter.append("(objectClass=").append(escape(objectClass)).append(')');
		}
		filter.append("(|");
		for (String pattern : patterns) {
			filter.append('(').append(roleName).append('=').append(escape(pattern)).append(')');
		}
		filter.append("))");
		if (debug) {
			// The batch numbers and the pattern range only feed this log line.
			LOGGER.log(Level.FINEST, "HCI835D    batch " + batchNo + "/" + batchCount + ": patterns " + firstIndex
					+ "-" + (firstIndex + patterns.size() - 1) + " of " + totalPatterns + " for " + userDN);
		}
		SearchControls controls = new SearchControls();
		controls.setSearchScope(SearchControls.ONELEVEL_SCOPE);
		controls.setReturningAttributes(new String[] { roleName, memberAttr, ruleAttr });

		Map<String, ResourceData> result = new HashMap<>();
		NamingEnumeration<SearchResult> answer = ctx.search(searchBase, filter.toString(), controls);
		try {
			while (answer.hasMore()) {
				Attributes attrs = answer.next().getAttributes();
				Attribute name = attrs.get(roleName);
				if (name == null) continue;
				String pattern = null;
				for (String p : patterns) {
					// There is no break here, so when two patterns differ only in case, the result
					// is stored under the later one.
					if (p.equalsIgnoreCase(String.valueOf(name.get()))) pattern = p;
				}
				if (pattern != null) result.put(pattern, read(attrs));
			}
		} finally {
			// The finally block closes the enumeration even when reading an entry throws.
			answer.close();
		}
		return result;
	}

	private ResourceData read(Attributes attrs) throws NamingException {
		ResourceData data = new ResourceData();
		Attribute rules = ruleAttr == null ? null : attrs.get(ruleAttr);
		for (int i = 0; rules != null && i < rules.size(); i++) {
			// Rule values are lowercased before the prefix test, so "Allow:READ" yields "read".
			String rule = String.valueOf(rules.get(i)).toLowerCase();
			if (rule.startsWith("allow:")) {
				data.allowDefault = join(data.allowDefault, rule.substring(6));
			} else if (rule.startsWith("deny:")) {
				data.denyDefault = join(data.denyDefault, rule.substring(5));
			}
		}
		Map<String, String> allowGroup = new HashMap<>(), denyGroup = new HashMap<>();
		Map<String, String> allowUser = new HashMap<>(), denyUser = new HashMap<>();
		Attribute members = memberAttr == null ? null : attrs.get(memberAttr);
		for (int i = 0; members != null && i < members.size(); i++) {
			String member = String.valueOf(members.get(i));
			// With the rule attribute "rule" and the member
			// "cn=PAYROLL,ou=grp,rule=allow:read/deny:alter", the entity is "cn=PAYROLL,ou=grp",
			// allow is "read" and deny is "alter". The +2 skips the comma and the equals sign, and
			// at <= 0 drops values that have no marker or start with one.
			int at = member.toLowerCase().indexOf(("," + ruleAttr + "=").toLowerCase());
			if (at <= 0) continue;
			String entity = member.substring(0, at);
			String rule = member.substring(at + ruleAttr.length() + 2);
			String allow = null, deny = null;
			for (String part : rule.split("/")) {
				String[] kv = part.split(":");
				if (kv.length != 2) continue;
				if (kv[0].equalsIgnoreCase("allow")) allow = join(allow, kv[1].toLowerCase());
				if (kv[0].equalsIgnoreCase("deny")) deny = join(deny, kv[1].toLowerCase());
			}
			// Users are keyed by their full DN, while groups are keyed only by the role-name RDN
			// value, "PAYROLL" in the example.
			if (isUserDN(entity)) {
				if (allow != null) allowUser.merge(entity, allow, LDAPMultiSearchExecutor::join);
				if (deny != null) denyUser.merge(entity, deny, LDAPMultiSearchExecutor::join);
			} else {
				String group = null;
				for (String rdn : entity.split(",")) {
					String[] kv = rdn.split("=");
					if (kv.length == 2 && kv[0].trim().equalsIgnoreCase(roleName)) {
						group = kv[1].trim();
						break;
					}
				}
				if (group == null) continue;
				if (allow != null) allowGroup.merge(group, allow, LDAPMultiSearchExecutor::join);
				if (deny != null) denyGroup.merge(group, deny, LDAPMultiSearchExecutor::join);
			}
		}
		data.allowAccessToGroup = allowGroup.isEmpty() ? null : allowGroup;
		data.denyAccessToGroup = denyGroup.isEmpty() ? null : denyGroup;
		data.allowAccessToUser = allowUser.isEmpty() ? null : allowUser;
		data.denyAccessToUser = denyUser.isEmpty() ? null : denyUser;
		return data;
	}

	private boolean isUserDN(String dn) {
		if (userPattern == null || userPattern.isEmpty()) return false;
		// The user pattern "uid={0},ou=people" becomes uid=.+\s*,\s*ou=people, which matches
		// "UID=jdoe, ou=People" because the match ignores case. A pattern that yields an invalid
		// regex counts as not a user.
		String regex = userPattern.replace("\\", "\\\\").replace(".", "\\.").replace("{0}", ".+")
				.replace(",", "\\s*,\\s*");
		try {
			return dn.matches("(?i)" + regex);
		} catch (RuntimeException e) {
			return false;
		}
	}

	/**
	 * When the first value is null, the second value is returned unchanged. Map.merge also uses
	 * this to append the rights for a key that repeats.
	 */
	private static String join(String a, String b) {
		return a == null ? b : a + "," + b;
	}

	// RFC 4515 escapes; the wildcard of a profile name is part of the name, not a filter wildcard
	private static String escape(String value) {
		// For example, SYS1.* becomes SYS1.\2a, so the asterisk is matched literally by the
		// server.
		StringBuilder sb = new StringBuilder();
		for (char c : value.toCharArray()) {
			switch (c) {
				case '\\': sb.append("\\5c"); break;
				case '*': sb.append("\\2a"); break;
				case '(': sb.append("\\28"); break;
				case ')': sb.append("\\29"); break;
				case '\0': sb.append("\\00"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
