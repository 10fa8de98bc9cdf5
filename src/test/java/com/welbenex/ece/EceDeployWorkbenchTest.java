/*
 * Runs the workbench deploy scenario once for the whole class and then checks what it left behind.
 * runDeployScenario starts the cloud stub process, waits for it to print its proxy port, writes
 * the subscription settings into a fresh working directory, runs ide/workbench.sh with that port
 * and the stub's keystore in WORKBENCH_VMARGS, and loads scenario-result.txt into result. Each
 * test then looks for its lines through assertStep and opens the archives, nested jars and
 * deploy.properties copies written under wb or under the temporary deployed directory. The stub
 * process is stopped once all tests are done.
 */
package com.welbenex.ece;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welbenex.ece.internal.ui.wizards.ArchivePackage;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The deploy plug-in's jobs in the workbench ("ide/workbench.sh --scenario deploy", under Xvfb):
 * the deploy settings editor on an ETP project's deploy.properties, the ETP archive export with the
 * options of the export page, and the cloud deploy to the instance the cloud service lists. The
 * cloud service is the loopback stand-in of stubs/cloud, reached through the workbench JVM's proxy
 * and trust settings; the subscription settings are the elasticcobol.properties of the workbench's
 * working directory. The scenario writes the archives and the saved deploy.properties; the tests
 * open them.
 */
class EceDeployWorkbenchTest {

	@TempDir
	static Path tmp;

	private static Process standIn;
	private static Path wb;
	/**
	 * Lines of scenario-result.txt, or one line naming the log when no such file exists, so every
	 * assertStep then fails with that hint.
	 */
	private static List<String> result;

	@BeforeAll
	static void runDeployScenario() throws Exception {
		Path root = Paths.get("").toAbsolutePath();
		// Location of the compiled ArchivePackage; its parent gets ide-ece, the directory the
		// scenario writes to and the tests read as wb.
		Path classes = Paths.get(ArchivePackage.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		wb = classes.getParent().resolve("ide-ece");
		String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();

		// Runs the stub's source file directly with the java launcher; its keystore and the wars
		// it receives go under tmp.
		standIn = new ProcessBuilder(java, root.resolve("stubs/cloud/CloudStandIn.java").toString(), "keystore=" + tmp.resolve("standin.p12"),
				"storepass=standin-pw", "out=" + tmp.resolve("deployed")).redirectErrorStream(true).start();
		BufferedReader standInOut = new BufferedReader(new InputStreamReader(standIn.getInputStream(), StandardCharsets.UTF_8));
		String proxyPort = null;
		// Reads output until the ready line; if the process ends first, proxyPort stays null and
		// the assertion below fails.
		for (String line; proxyPort == null && (line = standInOut.readLine()) != null;) {
			if (line.startsWith("ready proxyPort=")) {
				// Keeps only the digits after proxyPort=, dropping the rest of the line.
				proxyPort = line.replaceAll("ready proxyPort=(\\d+).*", "$1");
			}
		}
		assertNotNull(proxyPort, "the cloud stand-in did not start");
		// Keeps reading the stub's merged output so a full pipe cannot block the process while the
		// scenario runs.
		new Thread(() -> {
			try {
				while (standInOut.readLine() != null) {
					// drain
				}
			} catch (IOException e) {
				// stand-in ended
			}
		}).start();

		// The scenario starts from an empty workspace, so no project left from an earlier run is
		// reused.
		deleteTree(wb.resolve("workspace"));
		Path cwd = Files.createDirectories(tmp.resolve("cwd"));
		Files.write(cwd.resolve("elasticcobol.properties"), List.of("elasticcobol.subscription_id=SUB-0001",
				"elasticcobol.email_address=developer@example.com", "elasticcobol.rest=licensing.vendor.example/rest/2018-01-01/"));
		ProcessBuilder pb = new ProcessBuilder("bash", root.resolve("ide/workbench.sh").toString(), "--scenario", "deploy",
				wb.resolve("workspace").toString()).directory(cwd.toFile()).redirectErrorStream(true)
				.redirectOutput(wb.resolveSibling("ide-ece.log").toFile());
		Files.createDirectories(wb);
		pb.environment().put("WB", wb.toString());
		pb.environment().put("CLASSES", classes.toString());
		// Sends the workbench JVM's HTTPS calls through the stub's proxy port and trusts the
		// stub's keystore, so cloud calls reach the stub.
		pb.environment().put("WORKBENCH_VMARGS", "-Dhttps.proxyHost=localhost -Dhttps.proxyPort=" + proxyPort + " -Djavax.net.ssl.trustStore="
				+ tmp.resolve("standin.p12") + " -Djavax.net.ssl.trustStorePassword=standin-pw");
		Process p = pb.start();
		// A scenario still running after 15 minutes is killed; the tests then judge whatever
		// result file exists.
		if (!p.waitFor(15, TimeUnit.MINUTES)) {
			p.destroyForcibly();
		}
		Path res = wb.resolve("scenario-result.txt");
		result = Files.exists(res) ? Files.readAllLines(res) : List.of("no scenario-result.txt, see " + wb.resolveSibling("ide-ece.log"));
	}

	private static void deleteTree(Path dir) throws IOException {
		if (Files.exists(dir)) {
			try (java.util.stream.Stream<Path> paths = Files.walk(dir)) {
				// Reverse order deletes children before their directories; a failed delete is
				// ignored.
				paths.sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
			}
		}
	}

	@AfterAll
	static void stopStandIn() {
		if (standIn != null) {
			// Asks the process to end without waiting for it.
			standIn.destroy();
		}
	}

	private static void assertStep(String step) {
		// A step passes when some line starts with ok, three spaces and the step text; the failure
		// message prints all of result.
		assertTrue(result.stream().anyMatch(l -> l.startsWith("ok   " + step)), step + " in " + result);
	}

	/**
	 * Reads a whole entry as UTF-8 text and fails the test when the entry is absent.
	 */
	private static String entry(Path archive, String name) throws IOException {
		try (ZipFile z = new ZipFile(archive.toFile())) {
			ZipEntry e = z.getEntry(name);
			assertNotNull(e, name + " in " + archive.getFileName());
			return new String(z.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static boolean has(Path archive, String name) throws IOException {
		try (ZipFile z = new ZipFile(archive.toFile())) {
			return z.getEntry(name) != null;
		}
	}

	/**
	 * Reads the nested jar as a stream inside the outer archive, without extracting it;
	 * JarInputStream takes the manifest itself, so it need not show up in the names.
	 */
	private static List<String> nestedEntries(Path archive, String nested) throws IOException {
		List<String> names = new ArrayList<String>();
		try (ZipFile z = new ZipFile(archive.toFile());
				JarInputStream in = new JarInputStream(z.getInputStream(z.getEntry(nested)))) {
			for (ZipEntry e; (e = in.getNextEntry()) != null;) {
				names.add(e.getName());
			}
		}
		return names;
	}

	/** deploy.properties as the editor saved it ("saved") or as the exports read it ("exported"). */
	private static Properties deployProperties(String which) throws IOException {
		Properties p = new Properties();
		try (InputStream in = Files.newInputStream(wb.resolve("deploy.properties." + which))) {
			p.load(in);
		}
		return p;
	}

	@Test
	void editorFormAndTextPagesStayInStep() {
		assertStep("etpapp has the ETP nature of com.welbenex.ece.core (active)");
		assertStep("deploy.properties opens in the deploy settings editor");
		assertStep("form page: display_name shows the file's value");
		assertStep("text page follows the form");
		assertStep("form page follows the text page");
		assertStep("saved");
	}

	@Test
	void editorClosesWhenItsProjectIsClosedOffTheUiThread() {
		assertStep("project closed by a job: the deploy settings editor closes");
	}

	@Test
	void warHoldsClassesLibrariesResourcesAndDescriptors() throws Exception {
		assertStep("export etp-internal.war");
		Path war = wb.resolve("etp-internal.war");
		for (String name : new String[] { "WEB-INF/classes/com/pay/Payroll.class", "WEB-INF/classes/app.properties", "WEB-INF/lib/util.jar",
				"index.html", "META-INF/MANIFEST.MF" }) {
			assertTrue(has(war, name), name);
		}
		String web = entry(war, "WEB-INF/web.xml");
		// display_name from the exported deploy.properties must appear as web.xml's display-name.
		assertTrue(web.contains("<display-name>" + deployProperties("exported").getProperty("display_name") + "</display-name>"), web);
		assertTrue(web.contains("<servlet-name>PAYROLL</servlet-name>") && web.contains("<servlet-class>com.pay.Payroll</servlet-class>")
				&& web.contains("<servlet-name>REPORTS</servlet-name>"), web);
		// the alternative of ${session_timeout[warn:...;30]}
		assertTrue(web.contains("<session-timeout>30</session-timeout>"), web);
		assertStep("export wizard writes");
	}

	@Test
	void cloudDeployUploadsTheWarToTheListedInstance() throws Exception {
		// Each step is a prefix, so the rest of the scenario's line may vary.
		assertStep("licence check still refuses: ");
		assertStep("cloud instance list: localhost|Tomcat stand-in|developer@example.com|");
		assertStep("cloud deploy result dialog [Cloud Deploy: Application Deployment Success:");
		assertStep("cloud deploy: the temporary war is removed");
		Path uploaded = tmp.resolve("deployed/etpapp.war");
		assertTrue(Files.isRegularFile(uploaded));
		assertTrue(has(uploaded, "WEB-INF/web.xml") && has(uploaded, "WEB-INF/classes/com/pay/Payroll.class"));
	}

	@Test
	void deployPropertiesGoesInsideOnlyWithTheInternalOption() throws Exception {
		Path internal = wb.resolve("etp-internal.war");
		// The internal war carries the exported deploy.properties byte for byte, and its
		// context.xml holds no Parameter.
		assertEquals(new String(Files.readAllBytes(wb.resolve("deploy.properties.exported")), StandardCharsets.UTF_8),
				entry(internal, "WEB-INF/classes/deploy.properties"));
		assertFalse(entry(internal, "META-INF/context.xml").contains("Parameter"));

		assertStep("export etp-tomcat.war");
		Path tomcat = wb.resolve("etp-tomcat.war");
		assertFalse(has(tomcat, "WEB-INF/classes/deploy.properties"));
		// This option leaves the file out of the war, points context.xml at tomcat-conf and writes
		// the file there.
		assertTrue(entry(tomcat, "META-INF/context.xml").contains("<Parameter name=\"deploy.properties.path\" value=\""
				+ wb.resolve("tomcat-conf") + "\"/>"));
		assertTrue(Files.isRegularFile(wb.resolve("tomcat-conf/deploy.properties")));

		assertStep("export etp-wildfly.war");
		Path wildfly = wb.resolve("etp-wildfly.war");
		assertFalse(has(wildfly, "WEB-INF/classes/deploy.properties"));
		// This option makes the war depend on the com.payroll.configuration module and writes that
		// module with the file beside it.
		assertTrue(entry(wildfly, "WEB-INF/jboss-deployment-structure.xml").contains("<module name=\"com.payroll.configuration\"/>"));
		Path module = wb.resolve("wildfly/modules/com/payroll/configuration/main");
		assertTrue(Files.readString(module.resolve("module.xml")).contains("name=\"com.payroll.configuration\""));
		assertTrue(Files.isRegularFile(module.resolve("deploy.properties")));
	}

	@Test
	void cloudUrlOfDeployPropertiesGoesIntoTheDescriptor() throws Exception {
		assertStep("export etp-cloudurl.war");
		assertTrue(entry(wb.resolve("etp-cloudurl.war"), "WEB-INF/web.xml")
				.contains("<param-value>http://config.example/payroll/deploy.properties</param-value>"));
		// Without a cloud URL web.xml holds no context-param.
		assertFalse(entry(wb.resolve("etp-internal.war"), "WEB-INF/web.xml").contains("context-param"));
	}

	@Test
	void smapAndCompressOptions() throws Exception {
		assertStep("export etp-smap.war");
		// The SMAP goes in only with the smap option; that export also stores entries
		// uncompressed, while etp-internal deflates them.
		assertFalse(has(wb.resolve("etp-internal.war"), "WEB-INF/classes/com/pay/PAYROLL.smap"));
		assertTrue(has(wb.resolve("etp-smap.war"), "WEB-INF/classes/com/pay/PAYROLL.smap"));
		try (ZipFile compressed = new ZipFile(wb.resolve("etp-internal.war").toFile()); ZipFile stored = new ZipFile(wb.resolve("etp-smap.war").toFile())) {
			assertEquals(ZipEntry.DEFLATED, compressed.getEntry("WEB-INF/web.xml").getMethod());
			assertEquals(ZipEntry.STORED, stored.getEntry("WEB-INF/web.xml").getMethod());
		}
	}

	@Test
	void earNestsTheSettingsAndApplicationJars() throws Exception {
		assertStep("export etp.ear");
		Path ear = wb.resolve("etp.ear");
		assertTrue(entry(ear, "META-INF/application.xml").contains("<display-name>"));
		assertTrue(nestedEntries(ear, "ejb_settings.jar").contains("META-INF/ejb-jar.xml"));
		assertTrue(nestedEntries(ear, "web_settings.war").contains("WEB-INF/web.xml"));
		assertTrue(nestedEntries(ear, "resources.jar").contains("app.properties"));
		// The top manifest lists the application jar, resources and lib/util.jar; util.jar's own
		// manifest lists only the first two.
		assertEquals("application.jar resources.jar lib/util.jar",
				new Manifest(new ByteArrayInputStream(entry(ear, JarFile.MANIFEST_NAME).getBytes(StandardCharsets.UTF_8))).getMainAttributes()
						.getValue("Class-Path"));
		try (ZipFile z = new ZipFile(ear.toFile()); JarInputStream lib = new JarInputStream(z.getInputStream(z.getEntry("lib/util.jar")))) {
			assertEquals("application.jar resources.jar", lib.getManifest().getMainAttributes().getValue("Class-Path"));
		}
	}

	@Test
	void propertyFileRoundTripThroughTheEditor() throws Exception {
		Properties p = deployProperties("saved");
		assertEquals("Payroll Online", p.getProperty("display_name"));
		assertEquals("/payroll", p.getProperty("context_root"));
		// untouched keys keep their values, escapes included
		assertEquals("a\\b:c", p.getProperty("custom.key"));
		assertEquals("payapp", p.getProperty("_projects"));
		assertEquals("com.pay.Reports", p.getProperty("servlet.REPORTS"));
		// a value equal to the form's default is not written
		assertFalse(p.containsKey("session_timeout"));
		// Collects the key of each non-comment line, which must hold an = or substring throws; the
		// saved file must list keys in ascending order.
		List<String> keys = new ArrayList<String>();
		for (String line : Files.readAllLines(wb.resolve("deploy.properties.saved"))) {
			if (!line.startsWith("#")) {
				keys.add(line.substring(0, line.indexOf('=')));
			}
		}
		List<String> sorted = new ArrayList<String>(keys);
		sorted.sort(null);
		assertEquals(sorted, keys);
		// The scenario also leaves the image file scenario-deploy.png in wb.
		assertTrue(new File(wb.toFile(), "scenario-deploy.png").isFile());
	}

	@Test
	void cloudDeployCarriesTheProjectsDeploySettings() throws Exception {
		Properties deployed = new Properties();
		deployed.load(new java.io.StringReader(entry(tmp.resolve("deployed/etpapp.war"), "WEB-INF/classes/deploy.properties")));
		// Properties equality compares every key and value, so the uploaded war carries exactly
		// the exported settings.
		assertEquals(deployProperties("exported"), deployed);
	}
}
