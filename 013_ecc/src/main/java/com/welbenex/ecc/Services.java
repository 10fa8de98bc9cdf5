/*
 * Finds cloud instances that can take a deployment and pushes a packaged application to one of
 * them, reporting the outcome in SWT dialogs. A search reads subscription settings from a
 * properties file once, caches them in static fields, queries a REST service for XML and keeps
 * each usable instance as a string array in a shared static list. Callers read that list
 * incrementally through getFoundInstances, then pass a chosen host to deployToInstance or
 * ftpToInstance, which stream the file in about fifty progress steps and check the server reply
 * for "OK". So a search must run before deployToInstance, which takes protocol and credentials
 * from the list entry whose host matches.
 */
package com.welbenex.ecc;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;
import javax.swing.JOptionPane;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.ModalContext;
import org.eclipse.swt.widgets.Display;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Services driver
 */
public class Services {

	private static final Logger LOGGER = Logger.getLogger(Services.class.getName());

	/**
	 * Credentials and protocol of the instance picked by the latest deployToInstance call; reset
	 * at its start and also read by both error dialogs.
	 */
	private static String deploy_user = "";
	private static String deploy_protocol = "";
	private static String deploy_password = "";

	// production url...
	public static final String HC_INSTANCE_CHECK_SERVICE = "https://paas.vendor.example/rest/2018-01-01/connect";
	/**
	 * The deploying user name is appended to this text when an error message contains "401".
	 */
	public static final String DEPLOY_AUTHENTICATION_FAILURE = "Authentication failure against server while attempting to deploy. User=>";
	/**
	 * Subscription settings cached by searchInstanceProducts; the properties file is read again
	 * only while one of them is empty.
	 */
	static String subid = "";
	static String email = "";
	public static final String PLUGIN_ID = "com.welbenex.ece.core";
	static String rest = "";
	static String restURL;
	/**
	 * Shared result list: each entry holds host, product, owner, deploy port, protocol, paas
	 * status, user and password in that order, or a four-element failure entry.
	 */
	private static Vector<String[]> deployInstancesList = new Vector<String[]>();

	/**
	 * Builds the query string that starts the search URL, a UTC second-precision stamp in ISO-like
	 * form, so further parameters must be joined with "&".
	 */
	private static String getTimeStamp() {
		Date currentDate = new Date();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		String tStamp = dateFormat.format(currentDate);
		return "?timestamp=" + tStamp;
	}

	private static Document parseXmlString(InputSource xml_string) {
		// Uses the JDK's internal Xerces factory loaded through the system class loader,
		// independent of any parser the plugin's own class loader would find.
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance("com.sun.org.apache.xerces.internal.jaxp.DocumentBuilderFactoryImpl",
				ClassLoader.getSystemClassLoader());

		// An empty allowed-protocol list blocks loading any external DTD or schema during parsing.
		dbFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
		dbFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");

		try {
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			return dBuilder.parse(xml_string);
		} catch (ParserConfigurationException e) {
			LOGGER.log(Level.WARNING, e.getMessage(), e);
		} catch (SAXException e) {
			LOGGER.log(Level.WARNING, e.getMessage(), e);
		} catch (IOException e) {
			LOGGER.log(Level.WARNING, e.getMessage(), e);
		}
		// Reached after any configuration, parse or read failure has been logged; callers treat
		// null as no document.
		return null;
	}

	/**
	 * Fills deployInstancesList with running, ready instances that expose a deploy port for the
	 * given type ("servlet" or "application"), optionally only those owned by the configured
	 * email.
	 */
	public static void searchInstanceProducts(String type, Boolean ownedOnly) {

		if (subid.isEmpty() || email.isEmpty() || restURL.isEmpty()) {
			// load the subscription properties
			String userHomePMsg = System.getProperty("user.home");
			// Turns the code location into a directory by stripping the class path, the jar name
			// and a WEB-INF/lib suffix, and decoding %20 as a space.
			String codeSrcPMsg = Services.class.getProtectionDomain().getCodeSource().getLocation().getPath().replaceFirst("com/welbenex/ecc/Services.class", "/")
					.replaceFirst("/ecobol.jar", "/").replaceFirst("/WEB-INF/lib", "/").replaceAll("%20", " ");
			Properties props = null;
			try {
				props = new Properties();
			} catch (Exception e) {
				JOptionPane.showMessageDialog(null, "Licensing issue - unable to read properties file ");
			}
			// Lookup order is the working directory, then the user's home, then the code location;
			// a dialog appears only when all three fail.
			try {
				props.load(new FileInputStream("elasticcobol.properties"));
			} catch (IOException e) {
				try {
					props.load(new FileInputStream(userHomePMsg + File.separator + "elasticcobol.properties"));
				} catch (IOException e1) {

					try {
						props.load(new FileInputStream(codeSrcPMsg + "elasticcobol.properties"));
					} catch (IOException e2) {
						JOptionPane.showMessageDialog(null,
								"Unable to locate elasticcobol.properties file containing your subscription information.\n");
					}
				}
			}
			subid = props.getProperty("elasticcobol.subscription_id");
			email = props.getProperty("elasticcobol.email_address");

			// if the rest flag is there, use it, else fall back to v2018-01-01...
			rest = props.getProperty("elasticcobol.rest");

			if (rest == null || rest.trim().isEmpty()) {// Not overridden in properties file.
				// fall back to HC_INSTANCE_CHECK_SERVICE url without ec.rest property flag
				restURL = HC_INSTANCE_CHECK_SERVICE;
			} else {// If it is in props file, make it part of the secure HTTP url.
				// Make sure it is well formed.

				if ((rest.startsWith("licensing.vendor.example/rest/")) || (rest.startsWith("admin.vendor.example/rest/"))) {

					restURL = "https://" + rest + "connect";

				} else {

					JOptionPane.showMessageDialog(null, "The rest flag in elasticcobol.properties file is incorrect.\n\n" + "\"" + rest + "\". \n\n "
							+ "A valid flag should be as follows:\n\n" + "\"licensing.vendor.example/rest/[...]\"  Or \n\n " + "\"admin.vendor.example/rest/[...]\" ");

					// Clearing restURL makes the next call reload the properties file instead of
					// reusing the rejected value.
					rest = "";
					restURL = "";
					return;
				}
			}
		}

		// Cleared before every search, so entry indexes given to getFoundInstances count from this
		// search's first result.
		deployInstancesList.clear();

		try {
			URL url = new URL(restURL + getTimeStamp() + "&generate=xml");

			HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
			// The service identifies the subscription through these two request headers, not
			// through the URL.
			con.setRequestProperty("HC_SUBSCRIPTION_ID", subid);
			con.setRequestProperty("HC_EMAIL_ADDRESS", email);

			// An interrupted thread stops here or in the loop below, leaving the list empty or
			// partly filled.
			if (Thread.currentThread().isInterrupted())
				return; // better safe than sorry?

			BufferedReader reader = new BufferedReader(new InputStreamReader((InputStream) con.getInputStream()));
			String inputLine;
			String output = "";

			// Lines are joined without separators; the XML parser does not need them.
			while ((inputLine = reader.readLine()) != null) {
				output += inputLine;
			}
			reader.close();

			InputSource is = new InputSource();
			is.setCharacterStream(new StringReader(output));
			Document doc = null;
			doc = parseXmlString(is);

			if (doc != null) {
				doc.getDocumentElement().normalize();

				NodeList nList = doc.getElementsByTagName("connect");

				// yield when cancelled from inside this loop
				for (int index = 0; index < nList.getLength(); index += 1) {
					if (Thread.currentThread().isInterrupted())
						return; // better safe than sorry

					org.w3c.dom.Node nNode = nList.item(index);

					if (nNode.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) {

						Element eElement = (Element) nNode;

						String status = eElement.getAttribute("status");

						// Both attributes are compared ignoring case: only "running" instances
						// whose paas_status is "ready" are kept.
						if (status.equalsIgnoreCase("running")) {

							String paas_status = eElement.getAttribute("paas_status");

							if ((paas_status.equalsIgnoreCase("ready"))) {

								String servletDeployPort = getTagValue("servlet_container_deploy_port", eElement);

								String appServerDeployPort = getTagValue("application_server_deploy_port", eElement);

								// The requested type must have a non-empty deploy port element,
								// otherwise the instance is skipped.
								if ((type.equalsIgnoreCase("servlet") && !servletDeployPort.equalsIgnoreCase("")) || (type.equalsIgnoreCase("application") && !appServerDeployPort.equalsIgnoreCase(""))) {
									String deployHost = getTagValue("dns", eElement);
									// Host falls back from dns to application to externalip, then
									// to "h-" plus the instance id up to its first dash, e.g.
									// "abc-123" gives "h-abc".
									if ((deployHost == null) || deployHost.equalsIgnoreCase(""))
										deployHost = getTagValue("application", eElement);
									if ((deployHost == null) || deployHost.equalsIgnoreCase(""))
										deployHost = getTagValue("externalip", eElement);
									if ((deployHost == null) || deployHost.equalsIgnoreCase(""))
										deployHost = "h-" + getTagValue("instanceid", eElement).split("-")[0];
									String theHost = null;
									String protocol = null;
									String user = null;
									String password = null;
									// theHost receives the deploy port text, and the sc_*
									// attributes of the same port element give protocol and
									// credentials.
									if (type.equalsIgnoreCase("servlet") && !servletDeployPort.equalsIgnoreCase("")) {
										theHost = servletDeployPort;
										protocol = getTagAttributeValue("servlet_container_deploy_port", "sc_protocol", eElement);
										user = getTagAttributeValue("servlet_container_deploy_port", "sc_user", eElement);
										password = getTagAttributeValue("servlet_container_deploy_port", "sc_password", eElement);
									}
									if (type.equalsIgnoreCase("application") && !appServerDeployPort.equalsIgnoreCase("")) {
										theHost = appServerDeployPort;
										protocol = getTagAttributeValue("application_server_deploy_port", "sc_protocol", eElement);
										user = getTagAttributeValue("application_server_deploy_port", "sc_user", eElement);
										password = getTagAttributeValue("application_server_deploy_port", "sc_password", eElement);
									}
									String instanceOwner = getTagValue("owner", eElement);
									// With ownedOnly set, the owner must equal the configured
									// email ignoring case.
									if (!ownedOnly || (ownedOnly && instanceOwner.equalsIgnoreCase(email))) {
										if (theHost != null && protocol != null)
											deployInstancesList
													.add(new String[] { deployHost, getTagValue("product", eElement), instanceOwner, theHost, protocol, paas_status, user, password });
									}
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			// Any failure adds one four-element entry whose first field names the failure, so list
			// readers see it as a result row.
			deployInstancesList.add(new String[] { "Failure to get Instances", e.getMessage(), e.getLocalizedMessage(), e.toString() });

		}
		return;
	}

	/**
	 * Encodes each character's low byte as Base64, three at a time; elements is the number of real
	 * output characters, and later slots become '='. For "Ma", elements is (8+2)/3 = 3, so the
	 * result is "TWE=".
	 */
	private static String b64(final String original) {
		String encoded = "";
		// Create an array containing the 64 valid Base64 characters
		// If padding is required, use '='.
		char[] encodingTable = new char[] { 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', 'a', 'b', 'c',
				'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z', '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
				'+', '/' };
		int length = original.length();
		int end = length;
		int integer, t1, t2, t3; // to store the 3 bytes process as an int
		int index = 0;
		int n = 0; // to keep the number of characters processed
		int elements = ((length * 4) + 2) / 3;

		while (index < end) {
			t1 = original.charAt(index++) & 0xFF;
			// A missing second or third character counts as zero bits; the '=' check below hides
			// the characters built from them.
			t2 = (index < end) ? (original.charAt(index++) & 0xff) : 0;
			t3 = (index < end) ? (original.charAt(index++) & 0xff) : 0;

			integer = (t1 << 16) + (t2 << 8) + t3;

			int a = (integer >>> (3 * 6)) & 0x3f;
			int b = (integer >>> (2 * 6)) & 0x3f;
			int c = (integer >>> (1 * 6)) & 0x3f;
			int d = integer & 0x3f;

			encoded += encodingTable[a];
			n++;
			encoded += encodingTable[b];
			n++;
			encoded += (n < elements) ? encodingTable[c] : '=';
			n++;
			encoded += (n < elements) ? encodingTable[d] : '=';
			n++;
		}

		return encoded;

	}

	/**
	 * Reads the stream byte by byte until end and decodes with the platform charset; a read
	 * failure yields an empty string.
	 */
	private static String readStream(InputStream is) {
		try {
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			int i = is.read();
			while (i != -1) {
				bo.write(i);
				i = is.read();
			}
			return bo.toString();
		} catch (IOException e) {
			return "";
		}

	}

	/**
	 * Deploys the archive at contextFullPath through the container's text manager interface, only
	 * when the matching entry's protocol is the one string checked below; any other protocol does
	 * nothing.
	 */
	public static void deployToInstance(String deployHost, String port, String contextFullPath, IProgressMonitor monitor) throws InterruptedException {

		int p = 0;
		deploy_user = "";
		deploy_protocol = "";
		deploy_password = "";

		// Takes the first entry whose host equals deployHost ignoring case; with no match,
		// protocol stays empty and nothing is deployed.
		Enumeration<String[]> e = deployInstancesList.elements();
		while (e.hasMoreElements()) {
			String thisInstance[] = e.nextElement();
			if (deployHost.equalsIgnoreCase(thisInstance[0])) {
				deploy_protocol = thisInstance[4];
				deploy_user = thisInstance[6];
				deploy_password = thisInstance[7];
				break;
			}
		}

		// On an authentication challenge this handler removes itself and offers no credentials, so
		// the Basic header set below is the only login sent.
		Authenticator.setDefault(new Authenticator() {
			public PasswordAuthentication getPasswordAuthentication() {
				// don't send any password in response to auth. challenge...
				Authenticator.setDefault(null);
				return null;
			}
		});

		if (deploy_protocol.equalsIgnoreCase("Apache Tomcat")) {
			try {

				// A list request runs first, its body read and discarded; an authentication or
				// connection failure here reaches the error dialog before any upload.
				String uriString = "http://" + deployHost + ":" + port + "/manager/text/list";
				URL url = new URL(uriString);
				HttpURLConnection connection = (HttpURLConnection) url.openConnection();
				// Zero timeouts mean the connection and reads wait without limit.
				connection.setConnectTimeout(0);
				connection.setReadTimeout(0);
				connection.setDoInput(true);
				connection.setRequestMethod("GET");

				if (!deploy_user.equalsIgnoreCase("")) {
					String auth = deploy_user + ":" + deploy_password;
					String auth64 = b64(auth);
					String authHeaderValue = "Basic " + auth64;
					connection.setRequestProperty("Authorization", authHeaderValue);
				}

				BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
				while ((br.readLine()) != null) {

				}

				br.close();

				File file = new File(contextFullPath);
				// The context path runs from the last '/' to the last '.', spaces made
				// underscores, e.g. "/home/u/My App.war" gives "/My_App".
				final String slashContext = contextFullPath.substring(contextFullPath.lastIndexOf('/'), contextFullPath.lastIndexOf('.')).replaceAll(" ", "_");

				uriString = "http://" + deployHost + ":" + port + "/manager/text/deploy?path=" + slashContext + "&update=true";
				url = new URL(uriString);
				connection = (HttpURLConnection) url.openConnection();
				connection.setConnectTimeout(0);
				connection.setReadTimeout(0);

				if (!deploy_user.equalsIgnoreCase("")) {
					String auth = deploy_user + ":" + deploy_password;
					String auth64 = b64(auth);
					String authHeaderValue = "Basic " + auth64;
					connection.setRequestProperty("Authorization", authHeaderValue);
				}

				// Fixed-length streaming sends Content-Length from the file size instead of
				// buffering the whole body.
				connection.setFixedLengthStreamingMode((int) (file.length()));
				connection.setDoOutput(true);
				connection.setInstanceFollowRedirects(false);
				connection.setRequestMethod("PUT");
				connection.setRequestProperty("Content-Type", "application/octet-stream");

				OutputStream outputStream = connection.getOutputStream();

				InputStream inputStream;
				String response;

				final int filesize = (int) file.length();
				// Splits the file into about fifty blocks; each adds 2 to the percent label, so a
				// 1000-byte file is sent as fifty 20-byte blocks reaching 98% on the last.
				final int blocksize = (filesize / 50);
				FileInputStream fis = new FileInputStream(contextFullPath);
				byte[] data = new byte[blocksize];
				int byteRead = -1;
				p = 0;
				while ((byteRead = fis.read(data)) != -1) {
					if (byteRead > 0) {
						outputStream.write(data, 0, byteRead);
						outputStream.flush();
						monitor.worked(1);
						monitor.subTask(p + "%");
						// Throws InterruptedException when the monitor was cancelled, ending the
						// upload between blocks.
						ModalContext.checkCanceled(monitor);
						p = p + 2;
					}
				}
				fis.close();

				outputStream.close();

				// Status codes below 400 are read from the normal stream, others from the error
				// stream, so the server's error text is still shown.
				if (Integer.valueOf(connection.getResponseCode()) < Integer.valueOf(HttpsURLConnection.HTTP_BAD_REQUEST)) {
					inputStream = connection.getInputStream();
				} else {
					inputStream = connection.getErrorStream();
				}

				response = readStream(inputStream);
				if (response.contains("OK")) {
					response = "OK";
				}

				connection.disconnect();

				final String logUrl = "http://" + deployHost + ":82/tomcatlogs/catalina.out";

				final String launchUrl = "http://" + deployHost + ":" + port + slashContext + "/index.html";

				// Success is decided only by the reply starting with "OK".
				boolean pass = response.startsWith("OK");
				if (pass) {

					// syncExec runs the dialog on the UI thread and blocks this worker until it
					// returns.
					Display.getDefault().syncExec(new Runnable() {

						@Override
						public void run() {
							CustomDialogs pd = new CustomDialogs("Cloud Deploy", CustomDialogs.messageType.CloudDeployPass);
							pd.message = "Application Deployment Success:";
							pd.launchURL = launchUrl;
							pd.logURL = logUrl;
							pd.open();
						}

					});
				} // if "OK"
				else {

					Display.getDefault().syncExec(new Runnable() {

						@Override
						public void run() {
							CustomDialogs pd = new CustomDialogs("Cloud Deploy", CustomDialogs.messageType.CloudDeployFail);
							pd.message = "Application Deployment Failure:";
							pd.logURL = logUrl;
							pd.open();

						}

					});

				} // if "Failed"
			} catch (IOException e1) {
				// handle error

				Display.getDefault().syncExec(new Runnable() {

					@Override
					public void run() {
						CustomDialogs cd = new CustomDialogs("Cloud Deploy Error", CustomDialogs.messageType.GeneralError);
						cd.message = "Application Deployment Error:";
						// Matches "401" anywhere in the message except its first character.
						if (e1.getMessage().indexOf("401") > 0) {
							cd.generalErrmsg = DEPLOY_AUTHENTICATION_FAILURE + deploy_user;
						} else {
							cd.generalErrmsg = e1.toString();
						}
						System.out.println("Failed to deploy: " + e1.getMessage() + "\n" + e1.getLocalizedMessage() + "\n" + e1.toString());
						cd.open();
					}

				});
			}
		}
	}

	/**
	 * Uploads the archive as a multipart POST to a script on port 82 of the host, then follows
	 * progress lines the server sends back.
	 */
	public static void ftpToInstance(String deployHost, String port, String contextFullPath, String appPath, String usagemode, IProgressMonitor monitor) throws InterruptedException {
		File uploadFile = new File(contextFullPath);

		final String fattyServletName = "/cgi-bin/deploy.py";

		final String mainPage = appPath;
		final String persistenceURL = "http://" + deployHost + ":82" + fattyServletName + "?serverType=" + usagemode;
		try {
			// The current time in hex serves as the multipart boundary.
			String boundary = Long.toHexString(System.currentTimeMillis());
			String crlf = "\r\n";
			URL url = new URL(persistenceURL);
			HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
			// Chunked mode streams the body in chunks of about a fiftieth of the file instead of
			// buffering it.
			httpConn.setChunkedStreamingMode((int) uploadFile.length() / 50);
			httpConn.setDoOutput(true);
			httpConn.setDoInput(true);
			httpConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

			httpConn.setRequestMethod("POST");

			OutputStream outputStream = httpConn.getOutputStream();
			PrintWriter writer = new PrintWriter(new OutputStreamWriter(outputStream, "UTF-8"), true);

			writer.append("--" + boundary).append(crlf);
			writer.append("Content-Disposition: form-data; name=\"binaryFile\"; filename=\"" + uploadFile.getName() + "\"").append(crlf);
			writer.append("Content-Type: " + URLConnection.guessContentTypeFromName(uploadFile.getName())).append(crlf);
			writer.append("Content-Transfer-Encoding: binary").append(crlf);
			// The writer is flushed before raw file bytes go to the same stream, keeping part
			// headers ahead of the data.
			writer.append(crlf).flush();

			final int filesize = (int) uploadFile.length();
			final int blocksize = (filesize / 50);
			FileInputStream fis = new FileInputStream(contextFullPath);
			byte[] data = new byte[blocksize];
			int byteRead = -1;
			int p = 0;
			while ((byteRead = fis.read(data)) != -1) {
				if (byteRead > 0) {
					outputStream.write(data, 0, byteRead);
					outputStream.flush();
					monitor.worked(1);
					monitor.subTask(" " + p + "% - FTP file to Server");
					ModalContext.checkCanceled(monitor);
					// Adds 1 per block, so the upload fills about the first half of the progress
					// and server-reported percentages continue from there.
					p = p + 1;
				}
			}
			fis.close();

			writer.append(crlf).flush();

			writer.append("--" + boundary + "--").append(crlf);
			writer.flush();
			outputStream.close();

			fis.close();

			BufferedReader reader = new BufferedReader(new InputStreamReader(httpConn.getInputStream()));
			String inputLine;
			String response = "";
			String resDetails = "";
			String resInfo = "";
			int previousPercent = 0;
			// progress reported by the server continues from the upload progress
			while ((inputLine = reader.readLine()) != null) {
				// DETAILS text accumulates for the failure check, INFO replaces the status label,
				// and other lines form the reply tested for "OK".
				if (inputLine.startsWith("DETAILS")) {
					resDetails += inputLine.substring("DETAILS".length());
				} else if (inputLine.startsWith("INFO")) {
					resInfo = inputLine.substring("INFO".length());
					monitor.subTask(" " + p + "% - " + resInfo);
				} else if (inputLine.startsWith("PERCENT")) {
					monitor.worked(previousPercent);
					p = p + previousPercent;
					monitor.subTask(" " + p + "% - " + resInfo);
					previousPercent = Integer.parseInt(inputLine.substring("PERCENT".length()).trim());
				} else {
					response += inputLine;
				}
			}
			reader.close();
			// Adds whatever is left so the monitor ends at 100 even when the last PERCENT value
			// was never applied.
			monitor.worked(100 - p);
			monitor.subTask(" 100% - " + resInfo);

			InputSource is = new InputSource();
			is.setCharacterStream(new StringReader(response));

			final String launchUrl = "http://" + deployHost + ":" + port + "/" + mainPage;
			final String logUrl = "http://" + deployHost + ":82/geronimologs/geronimo.log";

			boolean pass = response.startsWith("OK");

			String seDetailsVal = "";

			if (pass) {

				Display.getDefault().syncExec(new Runnable() {

					@Override
					public void run() {

						CustomDialogs pd = new CustomDialogs("Cloud Deploy", CustomDialogs.messageType.CloudDeployPass);
						pd.message = "Application Deployment Success:";
						pd.launchURL = launchUrl;
						pd.logURL = logUrl;
						pd.open();

					}

				});
			} // if "OK"
			else {
				// Only this one server message is mapped to a readable second line; other failures
				// leave it empty.
				if (resDetails.indexOf("Application cannot be deployed as it contains deployment-ids which are in use") != -1)
					seDetailsVal = "Deployment id (or SYSID) already in use by another application";

				final String mssg2 = seDetailsVal;

				Display.getDefault().syncExec(new Runnable() {

					@Override
					public void run() {

						CustomDialogs pd = new CustomDialogs("Cloud Deploy", CustomDialogs.messageType.CloudDeployFail);
						pd.message = "Application Deployment Failure:";
						pd.message2 = mssg2;
						pd.logURL = logUrl;
						pd.open();
					}

				});

			} // if "Failed"

		} catch (IOException e1) {
			Display.getDefault().syncExec(new Runnable() {

				@Override
				public void run() {
					CustomDialogs cd = new CustomDialogs("Cloud Deploy Error", CustomDialogs.messageType.GeneralError);
					cd.message = "Application Deployment Error:";
					if (e1.getMessage().indexOf("401") > 0) {
						// This method sets no credentials, so the user named is the one left by
						// the latest deployToInstance call.
						cd.generalErrmsg = DEPLOY_AUTHENTICATION_FAILURE + deploy_user;
					} else {
						cd.generalErrmsg = e1.toString();
					}
					System.out.println("Failed to deploy: " + e1.getMessage() + "\n" + e1.getLocalizedMessage() + "\n" + e1.toString());
					cd.open();
				}

			});
		}
	}

	/**
	 * Returns entries from currentEntry to the end so a caller can poll while a search fills the
	 * list, or null when none are new; with five entries and currentEntry 3, it returns entries 3
	 * and 4.
	 */
	public static Vector<String[]> getFoundInstances(int currentEntry) {
		if (deployInstancesList.size() == currentEntry) {
			return null;
		}
		Vector<String[]> values = new Vector<String[]>();
		for (int i = currentEntry; i < deployInstancesList.size(); i++) {
			values.add(deployInstancesList.get(i));
		}
		return values;
	}

	/**
	 * Returns the text of the first child of the first matching descendant; a missing tag makes
	 * item(0) null, and the resulting exception becomes "".
	 */
	private static String getTagValue(String sTag, Element eElement) {
		try {
			if (eElement.getElementsByTagName(sTag) == null) {
				return "";
			}
			NodeList nlList = eElement.getElementsByTagName(sTag).item(0).getChildNodes();
			if (nlList == null) {
				return "";
			}
			org.w3c.dom.Node nValue = nlList.item(0);
			if (nValue == null) {
				return "";
			}
			return nValue.getNodeValue();
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Callers use this only after getTagValue found text in mainTag, so that element exists; DOM
	 * getAttribute gives "" for an absent attribute.
	 */
	private static String getTagAttributeValue(String mainTag, String sTag, Element eElement) {
		org.w3c.dom.Node someNode = eElement.getElementsByTagName(mainTag).item(0);
		if (someNode.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) {
			Element someElement = (Element) someNode;
			String attrVal = someElement.getAttribute(sTag);
			if (attrVal == null) {
				return "";
			}
			return attrVal;
		} else {
			return "";
		}
	}

}
