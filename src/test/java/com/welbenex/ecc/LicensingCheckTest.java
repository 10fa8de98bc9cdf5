/*
 * Checks license failures without a real license file or license server. Before each test the
 * license file property is pointed into an empty temporary directory, and afterwards the previous
 * value is restored. The static state of HCILicensing then reflects only the missing file. The
 * network tests call HCILicensingNetwork.checkAndCount twice: once against a loopback HTTP server
 * that answers with a failure, and once against a port that was just closed. They check the return
 * code and the message ID that opens the reason.
 */
package com.welbenex.ecc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The license check with no license file, and the license server answers it rests on.
 * The license file property points into an empty temporary directory, so no real license file is seen.
 */
class LicensingCheckTest {

	/**
	 * JUnit creates a new empty directory for each test, so the resolved license file path never
	 * exists.
	 */
	@TempDir
	Path emptyDir;
	/**
	 * The property's value before the test, or null when it was unset; restore() clears the
	 * property in the null case.
	 */
	private String savedFileProperty;

	@BeforeEach
	void noLicenseFile() {
		savedFileProperty = System.getProperty(HCILicensing.LICENSE_FILE_PROPERTY);
		// The property names a file inside the empty directory, and HCILicensing then searches
		// only that path.
		System.setProperty(HCILicensing.LICENSE_FILE_PROPERTY, emptyDir.resolve(HCILicensing.HC_LIC_PROPERTIES1).toString());
	}

	@AfterEach
	void restore() {
		// System.setProperty rejects a null value, so an unset property has to be cleared instead.
		if (savedFileProperty == null) {
			System.clearProperty(HCILicensing.LICENSE_FILE_PROPERTY);
		} else {
			System.setProperty(HCILicensing.LICENSE_FILE_PROPERTY, savedFileProperty);
		}
	}

	@Test
	void noLicenseFileAnswersHCI103E() {
		String message = HCILicensing.LicenseCheck("hpaas-cbl-rts", 1, false);

		assertTrue(message.contains("HCI103E"), message);
		// LastLicenseCheck keeps this failed result, which is not 1. The message is kept as well,
		// and GetSubId stays null because no license was read.
		assertNotEquals(1, HCILicensing.LastLicenseCheck());
		assertEquals(message, HCILicensing.LastLicenseMessage());
		assertNull(HCILicensing.licenseFileFound);
		// searchPaths holds exactly the one path from the property, so no other location was
		// tried.
		assertArrayEquals(new String[] { emptyDir.resolve(HCILicensing.HC_LIC_PROPERTIES1).toString() },
				HCILicensing.searchPaths);
		assertNull(HCILicensing.GetSubId());
	}

	/*
	 * Loopback stand-in for the license server: it always refuses, answering every request with
	 * an expired subscription.
	 */
	@Test
	void expiredSubscriptionFromTheServerIsRefusedWithItsEndDate() throws IOException {
		// Port 0 lets the system pick a free port, and backlog 0 takes the default.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/licensecheck", exchange -> {
			byte[] body = ("<licensecheckresponse><failed code=\"10\"><reason>expired</reason>"
					+ "<enddate>2020-01-31 00:00:00</enddate></failed></licensecheckresponse>")
					.getBytes(StandardCharsets.UTF_8);
			// The length must match the bytes written, since sendResponseHeaders fixes the
			// Content-Length.
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/licensecheck";
			HCILicensing.LicenseCheckResult result = HCILicensingNetwork.checkAndCount("hpaas-cbl-rts", "batch",
					"SUB1", "user@host.example", null, url, null, 1, null, null, null, null);

			// The code attribute of the failed element becomes return_code; the reason starts with
			// HCI902E and carries the end date from the response.
			assertEquals(10, result.return_code);
			assertTrue(result.reason.startsWith("HCI902E") && result.reason.contains("2020-01-31"), result.reason);
		} finally {
			server.stop(0);
		}
	}

	@Test
	void unreachableServerIsRefused() throws IOException {
		int closedPort;
		// Binding a socket and closing it at once gives a loopback port with no listener, so the
		// connection is refused.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			closedPort = socket.getLocalPort();
		}
		HCILicensing.LicenseCheckResult result = HCILicensingNetwork.checkAndCount("hpaas-cbl-rts", "batch", "SUB1",
				"user@host.example", null, "http://127.0.0.1:" + closedPort + "/licensecheck", null, 1, null, null, null,
				null);

		// A connection failure comes back as return code 99999 with an HCI906E reason, not as an
		// exception.
		assertEquals(99999, result.return_code);
		assertTrue(result.reason.startsWith("HCI906E"), result.reason);
	}
}
