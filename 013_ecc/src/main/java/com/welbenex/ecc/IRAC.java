package com.welbenex.ecc;

import java.util.List;
import java.util.Properties;

/**
 * Resource access control (RAC) as the servers use it: set up from the rac.* settings, then
 * authenticate users, list their groups and authorize their access to resources.
 */
public interface IRAC {

	boolean Setup(Properties properties);

	void TearDown();

	boolean IsRACon();

	List<String> GetGroupsForUser(String user);

	List<String> Authenticate(String user, String password);

	boolean Authorize(String user, List<String> groups, int resourceType, String resourceName, String access);

	String Attribute(String what, String user);

	List<String> AuthorizeOverideUser(String user);
}
