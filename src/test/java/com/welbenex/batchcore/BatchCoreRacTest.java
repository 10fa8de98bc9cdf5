package com.welbenex.batchcore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.welbenex.ecc.IRAC;
import com.welbenex.ecc.RACFactory;

import java.net.InetAddress;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Resource access control as the batch server creates it (RACFactory with no class named: the
 * suite's RAC over RACLookup), against an in-memory LDAP directory on loopback: users under
 * ou=people, groups (roles) with member DNs, and resource entries whose member values carry the
 * group's rule and whose rule attribute holds the default (UACC) rule.
 */
class BatchCoreRacTest {

	static final String BASE = "dc=example,dc=com";
	static InMemoryDirectoryServer ldap;

	@BeforeAll
	static void startDirectory() throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE);
		config.setSchema(null);
		config.addAdditionalBindCredentials("cn=Directory Manager", "admin");
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
		ldap = new InMemoryDirectoryServer(config);
		ldap.add("dn: " + BASE, "objectClass: domain", "dc: example");
		for (String ou : new String[] { "ou=people", "ou=groups", "ou=resources", "ou=jobclasses,ou=resources", "ou=datasets,ou=resources" })
			ldap.add("dn: " + ou + "," + BASE, "objectClass: organizationalUnit");
		ldap.add("dn: uid=ALICE,ou=people," + BASE, "objectClass: inetOrgPerson", "uid: ALICE", "userPassword: secret");
		ldap.add("dn: uid=BOB,ou=people," + BASE, "objectClass: inetOrgPerson", "uid: BOB", "userPassword: pw2");
		ldap.add("dn: cn=OPERATORS,ou=groups," + BASE, "objectClass: groupOfNames", "cn: OPERATORS", "member: uid=ALICE,ou=people," + BASE);
		ldap.add("dn: cn=AUDITORS,ou=groups," + BASE, "objectClass: groupOfNames", "cn: AUDITORS", "member: uid=BOB,ou=people," + BASE);
		// job class A: nobody submits, except the operators; the auditors are denied
		ldap.add("dn: cn=A,ou=jobclasses,ou=resources," + BASE, "objectClass: group", "racrule: deny:submit",
				"member: cn=OPERATORS,ou=groups," + BASE + ",racrule=allow:all",
				"member: cn=AUDITORS,ou=groups," + BASE + ",racrule=deny:submit");
		// generic data set profile PROD.*: everyone reads, operators alter
		ldap.add("dn: cn=PROD.*,ou=datasets,ou=resources," + BASE, "objectClass: group", "racrule: allow:read",
				"member: cn=OPERATORS,ou=groups," + BASE + ",racrule=allow:alter");
		// PROD.TAX.*: everyone reads, no one more
		ldap.add("dn: cn=PROD.TAX.*,ou=datasets,ou=resources," + BASE, "objectClass: group", "racrule: allow:read");
		ldap.startListening();
	}

	@AfterAll
	static void stopDirectory() {
		IRAC rac = RACFactory.getRAC(null, null);
		if (rac != null) rac.TearDown();
		if (ldap != null) ldap.shutDown(true);
	}

	static Properties racSettings() {
		Properties p = new Properties();
		p.setProperty("rac.connectionurl", "ldap://127.0.0.1:" + ldap.getListenPort());
		p.setProperty("rac.authentication", "simple");
		p.setProperty("rac.connectionname", "cn=Directory Manager");
		p.setProperty("rac.connectionpassword", "admin");
		p.setProperty("rac.userbase", "ou=people," + BASE);
		p.setProperty("rac.usersearch", "(uid={0})");
		p.setProperty("rac.rolebase", "ou=groups," + BASE);
		p.setProperty("rac.rolename", "cn");
		p.setProperty("rac.rolesearch", "(member={0})");
		p.setProperty("rac.resourcebase", "cn={0},ou={1},ou=resources," + BASE);
		p.setProperty("rac.resourcememberattribute", "member");
		p.setProperty("rac.resourceruleattribute", "racrule");
		return p;
	}

	@Test
	void withoutSettingsEveryoneIsLetInAndWithTheDirectoryTheRulesDecide() {
		IRAC rac = RACFactory.getRAC(null, null);
		rac.TearDown();
		// no rac.* settings: the RAC stays off, any user passes and every access is allowed
		assertFalse(rac.Setup(new Properties()));
		assertFalse(rac.IsRACon());
		assertEquals(List.of(), rac.Authenticate("ANYONE", "x"));
		assertTrue(rac.Authorize("ANYONE", null, 1, "A", "submit"));

		rac.TearDown();
		assertTrue(rac.Setup(racSettings()));
		assertTrue(rac.IsRACon());

		// authenticate: the password is checked by binding as the user; the groups come back
		assertNull(rac.Authenticate("BOB", "wrong"));
		List<String> bob = rac.Authenticate("BOB", "pw2");
		assertEquals(List.of("AUDITORS"), bob);
		List<String> alice = rac.Authenticate("ALICE", "secret");
		assertEquals(List.of("OPERATORS"), alice);
		assertNull(rac.Authenticate("NOBODY", "x"));
		assertEquals(List.of("OPERATORS"), rac.GetGroupsForUser("ALICE"));

		// job class: the group rule lets the operators submit; the default rule denies the others
		assertTrue(rac.Authorize("ALICE", alice, 1, "A", "submit"));
		assertFalse(rac.Authorize("BOB", bob, 1, "A", "submit"));
		// one group's deny holds against another group's allow
		assertFalse(rac.Authorize("CAROL", List.of("OPERATORS", "AUDITORS"), 1, "A", "submit"));
		// data sets: PROD.PAY.DATA has no profile of its own, PROD.PAY.* neither, PROD.* decides
		assertTrue(rac.Authorize("BOB", bob, 0, "PROD.PAY.DATA", "read"));
		assertFalse(rac.Authorize("BOB", bob, 0, "PROD.PAY.DATA", "update"));
		assertTrue(rac.Authorize("ALICE", alice, 0, "PROD.PAY.DATA", "update"));
		// PROD.TAX.* and its default rule decide, from the directory and then from the cache
		assertFalse(rac.Authorize("ALICE", alice, 0, "PROD.TAX.DATA", "update"));
		assertFalse(rac.Authorize("ALICE", alice, 0, "PROD.TAX.DATA", "update"), "from the cache");
		// no profile up to "*": no access
		assertFalse(rac.Authorize("ALICE", alice, 0, "TEST.PAY.DATA", "read"));
	}

	@Test
	void noUserOrAnUnreachableDirectoryIsNoAuthentication() {
		IRAC rac = RACFactory.getRAC(null, null);
		rac.TearDown();
		assertTrue(rac.Setup(racSettings()));
		assertNull(rac.Authenticate(null, "secret"));

		// the directory is configured but cannot be reached: no one is let in
		rac.TearDown();
		Properties down = racSettings();
		down.setProperty("rac.connectionurl", "ldap://127.0.0.1:1");
		assertFalse(rac.Setup(down));
		assertNull(rac.Authenticate("ALICE", "secret"));
		rac.TearDown();
	}
}
