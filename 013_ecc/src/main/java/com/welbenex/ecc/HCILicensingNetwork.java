/*
 * Performs the license server's network exchanges and collects the host facts they send.
 * getMacAndIP and getTimestamp fill shared static fields of HCILicensing (OurIP, OurMAC,
 * OurSYSTEM, OurTS) and return query-string fragments built from them. checkAndCount sends a
 * license check and turns the XML reply into a LicenseCheckResult. getLicense downloads a license
 * file and writes it to disk. checktransactionlicense posts a JSON body and returns a string taken
 * from the reply. Each network method replaces JVM-wide HTTPS defaults before connecting, so those
 * defaults remain for any later HTTPS connection in the process.
 */
package com.welbenex.ecc;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.PasswordAuthentication;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Locale;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Holds only static helpers and a logger; every value cached between calls lives in static fields
 * of HCILicensing.
 */
@SuppressFBWarnings(value = {"SECWHV", "SECWTM"}, justification = "Trust-all SSL required for customers behind corporate proxies with self-signed certificates")
class HCILicensingNetwork {

  // Parse, SSL-setup and I/O failures in the helpers below are logged here at WARNING and turned
  // into return values instead of being thrown.
  private static final Logger LOGGER = Logger.getLogger(HCILicensingNetwork.class.getName());

  // Cached once OurMAC is non-null. The returned text starts with the IP value itself and then
  // carries the mac and system parameters. checkAndCount appends it straight after the timestamp
  // fragment.
  static String getMacAndIP() {
    // After the first call OurMAC is never null again, because it is set just below, so later
    // calls skip the interface scan even if that scan found nothing.
    if (HCILicensing.OurMAC != null) {
      return "" + HCILicensing.OurIP + "&mac=" + HCILicensing.OurMAC + "&system=" + HCILicensing.OurSYSTEM;
    }
    // Setting all three fields first makes "unknown" the fallback for every value the scan or the
    // property lookups fail to fill. It also marks the cache as filled.
    HCILicensing.OurMAC = "unknown";
    HCILicensing.OurIP = "unknown";
    HCILicensing.OurSYSTEM = "unknown";
    try {
      Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
      while (networkInterfaces.hasMoreElements()) {
        NetworkInterface networkInterface = networkInterfaces.nextElement();
        // Only interfaces that are up and not loopback are examined, and within them only
        // addresses that are neither loopback nor link-local.
        if (!networkInterface.isLoopback() && networkInterface.isUp()) {
          Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
          while (addresses.hasMoreElements()) {
            InetAddress inetAddress = addresses.nextElement();
            if (!inetAddress.isLoopbackAddress()) {
              if (!inetAddress.isLinkLocalAddress()) {
                if (inetAddress.getHostAddress().matches("")) {
                  StringBuilder macStringBuilder = new StringBuilder();
                  // getHardwareAddress can return null, for example on virtual interfaces, which
                  // leaves the MAC text empty for that address.
                  byte[] macBytes = networkInterface.getHardwareAddress();
                  if (macBytes != null) {
                    for (int i = 0; i < macBytes.length; ++i) {
                      macStringBuilder.append(String.format("", macBytes[i], (i < macBytes.length - 1) ? "-" : ""));
                    }
                  }
                  String macaddr2 = macStringBuilder.toString();

                  // The length guard keeps substring(0, 3) from throwing
                  // StringIndexOutOfBoundsException on short interface names. A match here
                  // overwrites any IP and MAC chosen earlier, so the last matching interface wins.
                  if (networkInterface.getName().length() > 2 && "".equals(networkInterface.getName().substring(0, 3))) {
                    HCILicensing.OurIP = inetAddress.getHostAddress();
                    HCILicensing.OurMAC = macaddr2;
                    continue;
                  }

                  // Same guard as above. This prefix test also overwrites earlier choices for
                  // every matching address.
                  if (networkInterface.getName().length() > 2 && "".equals(networkInterface.getName().substring(0, 2))) {
                    HCILicensing.OurIP = inetAddress.getHostAddress();
                    HCILicensing.OurMAC = macaddr2;
                    continue;
                  }

                  // Fallback: any other qualifying address is taken only while no address has been
                  // chosen yet, so the first such address is kept.
                  if ("unknown".equals(HCILicensing.OurIP)) {
                    HCILicensing.OurIP = inetAddress.getHostAddress();
                    HCILicensing.OurMAC = macaddr2;
                    continue;
                  }
                }
              }
            }
          }
        }
      }
    } catch (SocketException ex) {
    }
    // OS name and architecture are normalised by turning spaces into hyphens and lower-casing with
    // Locale.ROOT. For example "Windows 10" with arch "amd64" gives OurSYSTEM "windows-10-amd64".
    String os = System.getProperty("os.name");
    if (os == null) {
      os = "unknown";
    } else {
      os = os.replace(' ', '-').toLowerCase(Locale.ROOT);
    }
    String arch = System.getProperty("os.arch");
    if (arch == null) {
      arch = "unknown";
    } else {
      arch = arch.replace(' ', '-').toLowerCase(Locale.ROOT);
    }
    HCILicensing.OurSYSTEM = os + "-" + arch;
    // A non-empty forced MAC replaces whatever the scan found. HC_FORCE_MAC must not be null here.
    if (!HCILicensing.HC_FORCE_MAC.isEmpty()) {
      HCILicensing.OurMAC = HCILicensing.HC_FORCE_MAC;
    }
    // An empty MAC can come from a null hardware address or from a forced value. It is reported as
    // "unknown" so the mac parameter is never blank.
    if (HCILicensing.OurMAC.isEmpty()) {
      HCILicensing.OurMAC = "unknown";
    }
    return "" + HCILicensing.OurIP + "&mac=" + HCILicensing.OurMAC + "&system=" + HCILicensing.OurSYSTEM;
  }

  // Formats the current instant in UTC to whole seconds using the pattern shown. A new
  // SimpleDateFormat is made per call because instances are not thread-safe. The value is stored
  // in OurTS, which checkAndCount later hashes, so the request and the expected hash share one
  // timestamp.
  static String getTimestamp() {
    java.util.Date date = new java.util.Date();
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
    HCILicensing.OurTS = sdf.format(date);
    return "&timestamp=" + HCILicensing.OurTS;
  }

  // Builds a parser from a named JDK-internal factory loaded through the system class loader. Each
  // of the four failure types is logged and returns null. Callers treat null as a reply with no
  // usable root element.
  static Document parseXmlString(InputSource is) {
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance("com.sun.org.apache.xerces.internal.jaxp.DocumentBuilderFactoryImpl", ClassLoader.getSystemClassLoader());
    dbf.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
    dbf.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
    try {
      DocumentBuilder db = dbf.newDocumentBuilder();
      return db.parse(is);
    } catch (javax.xml.parsers.ParserConfigurationException e) {
      LOGGER.log(Level.WARNING, e.getMessage(), e);
      return null;
    } catch (SAXException e) {
      LOGGER.log(Level.WARNING, e.getMessage(), e);
      return null;
    } catch (IOException e) {
      LOGGER.log(Level.WARNING, e.getMessage(), e);
      return null;
    } catch (java.lang.SecurityException e) {
      LOGGER.log(Level.WARNING, e.getMessage(), e);
      return null;
    }
  }

  // Returns the data of the element's first child only when that child is text or CDATA, and
  // otherwise returns "", never null. Text split across several nodes yields only its first piece.
  static String getCharacterDataFromElement(Element e) {
    org.w3c.dom.Node child = e.getFirstChild();
    if (child instanceof org.w3c.dom.CharacterData) {
      org.w3c.dom.CharacterData cd = (org.w3c.dom.CharacterData) child;
      return cd.getData();
    }
    return "";
  }

  // Builds the check URL from the timestamp, host facts, optional count and core figures, program,
  // type, Java version, validity and product version. It sends the subscription id, email and
  // optional domain as headers and reads the XML reply. A root named licensecheckresponse is
  // searched for passed, then failed, then error elements. Local failures, and a passed reply
  // whose validity hash does not match, give code 99999; an error element gives 999; an
  // unrecognised reply gives 9999. count must not be null.
  @SuppressFBWarnings(value = "SECSSSRFUC", justification = "URL from license properties file or system property, not external user input")
  static HCILicensing.LicenseCheckResult checkAndCount(String product, String type, String subid, String email, String domain, String url, String validity, Integer count, String macandip, String coresavail, String coresassigned, String errmsg) {
    // corelimit and graceperiod start as "1" and "0" so the Integer.parseInt calls at the end
    // succeed when a reply omits those elements or the request fails early.
    String return_code = "", checkagain = "", corelimit = "1", endate = "";
    String graceperiod = "0";

    HCILicensing.LicenseCheckResult result = new HCILicensing.LicenseCheckResult();
    if (HCILicensing.DEBUG) {
      System.out.println("Calling license server");
    }
    BufferedReader rd = null;
    try {
      // The socket factory and hostname verifier are installed as defaults for every
      // HttpsURLConnection. They must be set before openConnection below so this connection picks
      // them up.
      SSLContext sslContext = SSLContext.getInstance(HCILicensing.SSL_LEVEL);
      HostnameVerifier allHostsValid = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
          return true;
        }
      };
      TrustManager[] trustAllCerts = new TrustManager[]{new X509TrustManager() {
        public java.security.cert.X509Certificate[] getAcceptedIssuers() {
          return null;
        }

        public void checkClientTrusted(X509Certificate[] certs, String authType) {
        }

        public void checkServerTrusted(X509Certificate[] certs, String authType) {
        }
      }};

      // Initilize the trust manager.
      sslContext.init(null, trustAllCerts, new java.security.SecureRandom());
      HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
      HttpsURLConnection.setDefaultHostnameVerifier(allHostsValid);

      // Calling getTimestamp here also refreshes OurTS, which must happen before the validity hash
      // is computed from it.
      String macstoadd = getTimestamp();
      // When the caller supplies macandip, getMacAndIP is not called, so OurMAC must already be
      // set, or the validity matching below fails on null.
      if (macandip == null) {
        macstoadd += getMacAndIP();
      } else {
        macstoadd += macandip;
      }
      url = url + "?product=" + product + macstoadd;
      // count is sent only when it differs from 1.
      if (count.intValue() != 1) {
        url = url + "&count=" + count;
      }
      if (coresavail != null) {
        url = url + "&cores=" + coresavail;
      }
      if (coresassigned != null) {
        url = url + "&flexible_cores=" + coresassigned;
      }
      url = url + "&program=" + HCILicensing.getMainClassName();
      url = url + "&type=" + type;
      url = url + "" + System.getProperty("java.version");
      boolean matched = false;
      // validity is a comma-separated list of entries that start with a MAC. The entry starting
      // with OurMAC is sent without its MAC and the one separator character after it. Other
      // entries containing '~' after the first character are kept and handed back. Each entry must
      // be at least as long as OurMAC, or substring throws.
      if (validity != null) {
        if (!("".equals(validity))) {  // Includes possible multiple validity strings
          String returnstr = "";
          String sep = "";
          // Example: OurMAC "AA" and validity "AA~h1,BB~h2" send "&validity=h1", and validity
          // becomes "BB~h2". With "CC~h3" alone, nothing matches but it is kept, so nothing is
          // sent and validity stays "CC~h3".
          for (String valstr : validity.split(",")) {
            if (valstr.substring(0, HCILicensing.OurMAC.length()).equals(HCILicensing.OurMAC)) {
              matched = true;
              url = url + "&validity=" + valstr.substring(HCILicensing.OurMAC.length() + 1);
            } else if (valstr.indexOf('~') > 0) {
              returnstr += sep + valstr;
              sep = ",";
            }
          }
          if (matched) {
            validity = returnstr; // Strip valid string for the matching MAC and send back any others
          } else {
            if (!(returnstr.isEmpty())) {
              validity = returnstr;
            } else {
              // With no match and nothing kept, the whole original string is sent and no earlier
              // entries are carried into the result.
              url = url + "&validity=" + validity;
              validity = "";  // Not in the list
            }
          }
        }
      }
      url = url + "&productversion=" + HCILicensing.Message(999);
      // When an HTTPS proxy is configured and both proxy user and password are given, a JVM-wide
      // default Authenticator is installed that answers every authentication request with them.
      if (System.getProperty("https.proxyHost", null) != null) {
        final String username = System.getProperty("https.proxyUser", null);
        final String password = System.getProperty("https.proxyPassword", null);
        if (username != null && password != null) {
          Authenticator.setDefault(new Authenticator() {
            @Override
            public PasswordAuthentication getPasswordAuthentication() {
              return new PasswordAuthentication(username,
                      password.toCharArray());
            }
          });
        }
      }
      URL myUrl = new URL(url);
      String protocol = myUrl.getProtocol();

      // Both branches use 10-second connect and read timeouts. The HTTPS branch also reports,
      // unless QUIET, when the handler did not return an HttpsURLConnection. The system properties
      // are set only after this connection was created.
      if ("https".equals(protocol)) {
        HttpURLConnection conn = (HttpURLConnection) myUrl.openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);

        if (!(conn instanceof HttpsURLConnection)) {
          if (!(HCILicensing.QUIET)) {
            System.out.println(HCILicensing.Message(908));
          }
          System.setProperty("UseSunHttpHandler", "true");
        }
        conn.setRequestProperty("HC-SUBSCRIPTION-ID", subid);
        conn.setRequestProperty("HC-EMAIL-ADDRESS", email);
        if (domain != null) {
          conn.setRequestProperty("HC-DOMAIN", domain);
        }

        System.setProperty("jsse.enableSNIExtension", "false");
        // getInputStream sends the request. An HTTP error status or unreachable host throws
        // IOException, which ends in code 99999 with message 906.
        rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
      } else {
        HttpURLConnection conn = (HttpURLConnection) myUrl.openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);
        conn.setRequestProperty("HC-SUBSCRIPTION-ID", subid);
        conn.setRequestProperty("HC-EMAIL-ADDRESS", email);
        if (domain != null) {
          conn.setRequestProperty("HC-DOMAIN", domain);
        }

        rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
      }

      StringBuilder sb = new StringBuilder();
      String line;
      // Lines are joined without separators, which is enough for parsing the XML reply.
      while ((line = rd.readLine()) != null) {
        sb.append(line);
      }
      String bodyrtn = sb.toString();
      // The reader is closed here and again in finally; a second close of a BufferedReader has no
      // effect.
      rd.close();

      // Prepare for parsing the XML response
      InputSource myInputSource = new InputSource();
      myInputSource.setCharacterStream(new StringReader(bodyrtn));
      NodeList passedList = null;
      NodeList failedList = null;
      NodeList errorList = null;

      Document document = null;
      Element rootel = null;

      document = parseXmlString(myInputSource);

      if (document != null) {
        rootel = document.getDocumentElement();
      }

      // Any root element with another name leaves all three lists null, so the reply falls through
      // to code 9999.
      if ((rootel != null) && ("licensecheckresponse".equals(rootel.getNodeName()))) {
        passedList = rootel.getElementsByTagName("passed");
        failedList = rootel.getElementsByTagName("failed");
        errorList = rootel.getElementsByTagName("error");
      }

      // Checks run in the order passed, failed, error. A reply holding several of them is judged
      // by the first present in that order, and only the first element of each kind is read.
      if ((passedList != null) && (passedList.getLength() > 0)) {
        Element el = (Element) passedList.item(0);
        return_code = el.getAttribute("code");
        NodeList reasonList = el.getElementsByTagName("reason");
        if ((reasonList != null) && (reasonList.getLength() > 0)) {
          result.reason = getCharacterDataFromElement((Element) reasonList.item(0));
        } else {
          result.reason = "License OK";
        }
        NodeList checkagainList = el.getElementsByTagName("checkagain");
        if ((checkagainList != null) && (checkagainList.getLength() > 0)) {
          checkagain = getCharacterDataFromElement((Element) checkagainList.item(0));
        }
        // The expected validity token is derived from the license file version and OurTS, which
        // was set by getTimestamp in this same call. A passed reply must contain a validity
        // element; otherwise item(0) is null and reading it throws.
        String hashstr = HCILicensingCrypto.simpleCrypt(HCILicensing.HC_LIC_FILE_VERSION, HCILicensing.OurTS, "", false);
        hashstr = HCILicensingCrypto.obfuscate(hashstr);
        NodeList validityList = el.getElementsByTagName("validity");
        String valstr = getCharacterDataFromElement((Element) validityList.item(0));
        // A mismatch downgrades the passed reply to code 99999 and message 905. The remaining
        // fields, including the new validity entry, are still filled in below.
        if ((valstr == null) || (checkagain == null) || (!valstr.equals(hashstr))) {
          return_code = "99999";
          result.reason = HCILicensing.Message(905);
        }
        validity = (validity == null) ? "" : validity;
        if (!(validity.isEmpty())) {
          validity += ",";
        }
        String macstr = "ERROR";
        if (macandip == null) {
          macstr = HCILicensing.OurMAC;
        } else {
          String vallist[] = macandip.split("&");
          for (String onestr : vallist) {
            String strings[] = onestr.split("=");
            if (strings.length == 2 && "mac".equals(strings[0])) {
              macstr = strings[1];
            }
          }
        }
        validity += macstr + "~" + hashstr;

        NodeList enddateList = el.getElementsByTagName("enddate");
        if ((enddateList != null) && (enddateList.getLength() > 0)) {
          endate = getCharacterDataFromElement((Element) enddateList.item(0));
        } else {
          endate = "";
        }

        NodeList corelimitList = el.getElementsByTagName("corelimit");
        if ((corelimitList != null) && (corelimitList.getLength() > 0)) {
          corelimit = getCharacterDataFromElement((Element) corelimitList.item(0));
        } else {
          corelimit = "1";
        }

        NodeList licenseList = el.getElementsByTagName("type");
        if ((licenseList != null) && (licenseList.getLength() > 0)) {
          result.licensetype = getCharacterDataFromElement((Element) licenseList.item(0));
        }

        NodeList graceList = el.getElementsByTagName("grace_period");
        if ((graceList != null) && (graceList.getLength() > 0)) {
          graceperiod = getCharacterDataFromElement((Element) graceList.item(0));
        } else {
          graceperiod = "0";
        }

        // When checking again after checkagain seconds would pass the UTC end date, checkagain is
        // cut to the seconds left plus 10. For example, 86400 with the end one hour away becomes
        // "3610". A non-numeric checkagain or an unparsable end date leaves it unchanged.
        if (!endate.isEmpty()) {
          try {
            Integer ags = Integer.parseInt(checkagain);
            SimpleDateFormat ft = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            ft.setTimeZone(TimeZone.getTimeZone("UTC"));
            java.util.Date datefromendate = ft.parse(endate);
            Calendar cal = Calendar.getInstance();
            java.util.Date today = cal.getTime();
            cal.add(Calendar.SECOND, ags);
            java.util.Date newdate = cal.getTime();
            if (newdate.after(datefromendate)) {
              checkagain = "" + (10 + ((datefromendate.getTime() - today.getTime()) / 1000));
            }
          } catch (java.lang.NumberFormatException ne) {
          } catch (java.text.ParseException pe) {
          }
        }
        // The core limit from the reply is applied through the native helper. State 4 only adds a
        // FINE log entry.
        HCILicensingNative.limitCores(corelimit, errmsg);
        if (HCILicensingNative.limitcoresState == 4) {
          Logger.getLogger(HCILicensing.class.getName()).log(Level.FINE, "", HCILicensing.Message(909));
        }
      } else if ((failedList != null) && (failedList.getLength() > 0)) {
        Element el = (Element) failedList.item(0);
        return_code = el.getAttribute("code");
        NodeList reasonList = el.getElementsByTagName("reason");
        if ((reasonList != null) && (reasonList.getLength() > 0)) {
          if (Integer.parseInt(return_code) == 10) {
            NodeList enddateList = el.getElementsByTagName("enddate");
            if ((enddateList != null) && (enddateList.getLength() > 0)) {
              el = (Element) enddateList.item(0);
              endate = getCharacterDataFromElement(el);
            } else {
              endate = "";
            }
            result.reason = HCILicensing.Message(902, 10, new Object[]{endate});
          } else if ((Integer.parseInt(return_code) == 20) || (Integer.parseInt(return_code) == 21) || (Integer.parseInt(return_code) == 22)) {
            NodeList corelimitList = el.getElementsByTagName("corelimit");
            if ((corelimitList != null) && (corelimitList.getLength() > 0)) {
              el = (Element) corelimitList.item(0);
              // A core limit read from a failed reply also becomes result.corelimit below, so it
              // must be numeric.
              corelimit = getCharacterDataFromElement(el);
            } else {
              corelimit = "1";
            }
            result.reason = HCILicensing.Message(902, Integer.parseInt(return_code), new Object[]{corelimit});
          } else {
            result.reason = HCILicensing.Message(902, Integer.parseInt(return_code), new Object[]{HCILicensing.OurMAC});
          }
        } else {
          result.reason = "Failed checking Elastic COBOL subscription. .";
        }
      } else if ((errorList != null) && (errorList.getLength() > 0)) {
        Element el = (Element) errorList.item(0);
        return_code = "999";
        result.reason = HCILicensing.Message(902, 11, new Object[]{el.getTextContent()});
      } else {
        return_code = "9999";
        result.reason = HCILicensing.Message(903);
      }
    } catch (MalformedURLException me) {
      return_code = "99999";
      result.reason = HCILicensing.Message(904);
    } catch (IOException ie) {
      return_code = "99999";
      result.reason = HCILicensing.Message(906, "unable to contact licensing server");
    } catch (java.security.NoSuchAlgorithmException | java.security.KeyManagementException e) {
      return_code = "99999";
      result.reason = HCILicensing.Message(907);
    } finally {

      if (rd != null) {
        try {
          rd.close();
        } catch (final IOException e) {
        }
      }

    }
    // Values from the reply are converted here. A non-numeric corelimit or grace_period from a
    // passed reply throws NumberFormatException to the caller.
    result.return_code = Integer.parseInt(return_code);
    result.checkagain = checkagain;
    result.corelimit = Integer.parseInt(corelimit);
    result.validity = validity;
    result.graceperiod = Integer.parseInt(graceperiod);
    result.enddate = endate;
    return result;
  }

  // Returns a two-element array: "true" with the file text when the download and disk write
  // succeed, otherwise "false" with a message. The license URL system property, when set, replaces
  // the shared file-service URL by swapping licensecheck for licensefile. Subscription id and
  // email are sent as Basic credentials.
  @SuppressFBWarnings(value = "SECSSSRFUC", justification = "URL from license properties file or system property, not external user input")
  static String[] getLicense(String subid, String email) {
    BufferedReader rd = null;
    String result[] = new String[2];
    result[0] = "false";
    String lfs1 = System.getProperty("heirloom.licenseurl");
    if (lfs1 != null) {
      HCILicensing.HC_LICFILE_SERVICE1 = lfs1.replace("licensecheck", "licensefile");
    }
    // getTimestamp's fragment begins with '&', so the query becomes "?&timestamp=..." and OurTS is
    // refreshed as a side effect.
    String lfs = HCILicensing.HC_LICFILE_SERVICE1 + "?" + getTimestamp();
    java.io.File f = null;
    SSLContext sslContext;
    try {
      sslContext = SSLContext.getInstance(HCILicensing.SSL_LEVEL);
    } catch (NoSuchAlgorithmException e) {
      LOGGER.log(Level.WARNING, e.getMessage(), e);
      result[1] = "Unable to initialize SSL context";
      return result;
    }
    HostnameVerifier allHostsValid = new HostnameVerifier() {
      @Override
      public boolean verify(String hostname, SSLSession session) {
        return true;
      }
    };

    // Create a trust manager that does not validate certificate chains
    TrustManager[] trustAllCerts = new TrustManager[]{new X509TrustManager() {
      @Override
      public java.security.cert.X509Certificate[] getAcceptedIssuers() {
        return null;
      }

      @Override
      public void checkClientTrusted(X509Certificate[] certs, String authType) {
      }

      @Override
      public void checkServerTrusted(X509Certificate[] certs, String authType) {
      }
    }};

    // Initilize the trust manager.
    try {
      sslContext.init(null, trustAllCerts, new java.security.SecureRandom());
    } catch (KeyManagementException ex) {
      LOGGER.log(Level.WARNING, ex.getMessage(), ex);
      result[1] = "Unable to initialize SSL key management";
      return result;
    }
    // These defaults are JVM-wide, like those in checkAndCount, and are set before the connection
    // is opened.
    HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
    HttpsURLConnection.setDefaultHostnameVerifier(allHostsValid);

    HttpURLConnection conn = null;
    URL myUrl = null;
    try {
      myUrl = new URL(lfs);
    } catch (MalformedURLException ex) {
      LOGGER.log(Level.WARNING, ex.getMessage(), ex);
      result[1] = "Malformed license URL";
      return result;
    }
    String usandpw = subid + ":" + email;
    String credentials;
    try {
      // UTF-8 is a charset every JVM must support, so the fallback to the platform default
      // encoding is not expected to run.
      credentials = "Basic " + Base64.getEncoder().encodeToString(usandpw.getBytes("UTF-8"));
    } catch (UnsupportedEncodingException ex) {
      credentials = "Basic " + Base64.getEncoder().encodeToString(usandpw.getBytes());
    }
    try {
      conn = (HttpURLConnection) myUrl.openConnection();
    } catch (IOException ex) {
      LOGGER.log(Level.WARNING, ex.getMessage(), ex);
      result[1] = "Unabled to open https connection";
      return result;
    }
    conn.setRequestProperty("Authorization", credentials);
    conn.setConnectTimeout(10000);
    conn.setReadTimeout(10000);

    if (!(conn instanceof HttpsURLConnection)) {
      if (!(HCILicensing.QUIET)) {
        System.out.println(HCILicensing.Message(908));
      }
      System.setProperty("UseSunHttpHandler", "true");
    }

    System.setProperty("jsse.enableSNIExtension", "false");

    // HttpURLConnection throws IOException from getInputStream for error statuses. The status is
    // then read so that 401 gives message 912, other codes give message 910 with the number, and a
    // failure to read the status gives 911.
    try {
      rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
    } catch (IOException ex) {
      try {
        Integer iresp;
        iresp = conn.getResponseCode();
        if (iresp == 401) {
          result[1] = HCILicensing.Message(912);
        } else {
          result[1] = HCILicensing.Message(910, iresp.toString());
        }
        return result;
      } catch (Exception innerioe) {
        result[1] = HCILicensing.Message(911);
        return result;
      }
    }
    StringBuilder sb = new StringBuilder();
    String line;
    try {
      // A read error is logged, and whatever was read so far is still parsed.
      while ((line = rd.readLine()) != null) {
        sb.append(line);
      }
    } catch (IOException ex) {
      LOGGER.log(Level.WARNING, ex.getMessage(), ex);
    } finally {
      try {
        rd.close();
      } catch (final IOException e) {
      }
    }
    String xml = sb.toString();
    InputSource myInputSource = new InputSource();
    myInputSource.setCharacterStream(new StringReader(xml));
    NodeList myNodeList = null;
    Document document = null;
    document = parseXmlString(myInputSource);
    Element rootel = null;
    if (document != null) {
      rootel = document.getDocumentElement();
    }
    if (rootel != null) {
      myNodeList = rootel.getElementsByTagName("file");
    }
    String fileBody = "";
    // Only the first file element is used. Success is set before writing and is set back to
    // "false" when the write or rename fails.
    if ((myNodeList != null) && (myNodeList.getLength() > 0)) {
      Element el = (Element) myNodeList.item(0);
      fileBody = getCharacterDataFromElement(el);
      fileBody = fileBody.replaceAll("", "\n");
      result[0] = "true";
      result[1] = fileBody;

      // Write the license file
      String where = System.getProperty("heirloom.licensefile");
      if (where == null) {
        where = System.getProperty("user.home") + java.io.File.separator;
        where += HCILicensing.HC_LIC_PROPERTIES1;
      }
      try {
        f = new java.io.File(where);
        // The temporary file is created in the target's directory so the rename stays on one file
        // system and readers never see a half-written file. A path with no parent directory makes
        // createTempFile use the default temporary directory.
        java.io.File tmpf = java.io.File.createTempFile("elasticcobol", ".properties", f.getParentFile());
        try (PrintWriter out = new PrintWriter(tmpf)) {
          out.println(fileBody);
          out.flush();
        }
        if (HCILicensingFileIO.atomicRename(tmpf, f)) {
          return result;
        }
        result[0] = "false";
        result[1] = HCILicensing.Message(914, where);
        return result;
      } catch (IOException e) {

        result[0] = "false";
        result[1] = HCILicensing.Message(914, where);
        return result;
      }

    }
    // Reached when the reply is unparsable or has no file element.
    result[1] = HCILicensing.Message(913);
    return result;
  }

  // Returns either the string extracted from the reply or a message, and both are plain strings.
  // The URL comes from the environment variable, then the system property. With neither set, lfs
  // stays "", and new URL fails, giving the malformed-URL message. Unlike the other two methods,
  // it installs no hostname verifier.
  @SuppressFBWarnings(value = "SECSSSRFUC", justification = "URL from license properties file or system property, not external user input")
  static String checktransactionlicense(String subid, String email) {
    String lfs = "";
    HttpURLConnection conn = null;
    URL myUrl = null;

    String s = System.getenv("heirloom_licenseurl");
    if ((s == null) || ("".equals(s))) {
      s = System.getProperty("heirloom.licenseurl", null);
    }
    if (s != null) {
      lfs = s;
    }

    SSLContext sslContext;
    try {
      sslContext = SSLContext.getInstance(HCILicensing.SSL_LEVEL);
    } catch (NoSuchAlgorithmException ex) {
      LOGGER.log(Level.WARNING, ex.getMessage(), ex);
      return "Unable to initialize SSL context";
    }

    // Create a trust manager that does not validate certificate chains
    TrustManager[] trustAllCerts = new TrustManager[]{new X509TrustManager() {
      @Override
      public java.security.cert.X509Certificate[] getAcceptedIssuers() {
        return null;
      }

      @Override
      public void checkClientTrusted(X509Certificate[] certs, String authType) {
      }

      @Override
      public void checkServerTrusted(X509Certificate[] certs, String authType) {
      }
    }};

    // Initilize the trust manager.
    try {
      sslContext.init(null, trustAllCerts, new java.security.SecureRandom());
    } catch (KeyManagementException ex) {
      LOGGER.log(Level.WARNING, ex.getMessage(), ex);
      return "Unable to initialize SSL key management";
    }
    HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
    try {
      myUrl = new URL(lfs);
    } catch (MalformedURLException ex) {
      LOGGER.log(Level.WARNING, ex.getMessage(), ex);
      return "Malformed transaction license URL";
    }
    try {
      conn = (HttpURLConnection) myUrl.openConnection();
    } catch (IOException ex) {
      LOGGER.log(Level.WARNING, ex.getMessage(), ex);
      return "Unabled to open https connection";
    }

    if (!(conn instanceof HttpsURLConnection)) {
      System.setProperty("UseSunHttpHandler", "true");
    }

    // Backslashes are doubled and double quotes are removed so the hand-built JSON stays well
    // formed. For example, a"b\c becomes ab\\c.
    subid = subid.replace("\\", "\\\\").replace("\"", "");
    email = email.replace("\\", "\\\\").replace("\"", "");

    String json = "{\"subid\":\"" + subid + "\",\"email\":\"" + email + "\"}";
    // A ProtocolException is only logged, and the request continues with the connection's default
    // method.
    try {
      conn.setRequestMethod("POST");
    } catch (ProtocolException ex) {
      LOGGER.log(Level.WARNING, ex.getMessage(), ex);
    }

    conn.setConnectTimeout(10000);
    conn.setReadTimeout(10000);
    // writeBytes writes one byte per char, so the char count always equals the number of bytes
    // sent.
    conn.setRequestProperty("Content-length", String.valueOf(json.length()));
    conn.setRequestProperty("Content-Type", "application/json");
    conn.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 5.0;Windows98;DigExt)");
    conn.setDoOutput(true);
    conn.setDoInput(true);
    // A write failure is only logged; the read below then usually fails and reports the status.
    try (DataOutputStream wr = new DataOutputStream(conn.getOutputStream())) {
      wr.writeBytes(json);
    } catch (IOException ie) {
      LOGGER.log(Level.WARNING, ie.getMessage(), ie);
    }

    BufferedReader rd;
    try {
      rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
    } catch (IOException ex) {
      // A 401 status gives message 401. Any other error status is returned as its bare number, for
      // example "500", and a status that cannot be read gives message 911.
      try {
        Integer iresp;
        iresp = conn.getResponseCode();
        if (iresp == 401) {
          return HCILicensing.Message(401);
        } else {
          return iresp.toString();
        }
      } catch (Exception innerioe) {
        return HCILicensing.Message(911);
      }
    }
    StringBuilder sb = new StringBuilder();
    String line;
    try {
      while ((line = rd.readLine()) != null) {
        sb.append(line);
      }
    } catch (IOException ex) {
      LOGGER.log(Level.WARNING, ex.getMessage(), ex);
    } finally {
      try {
        rd.close();
      } catch (final IOException e) {
      }
    }
    String body = sb.toString();

    String licstr = "";
    try {
      // The extracted text is cut at the first single quote. Any exception, such as a missing
      // piece, leaves licstr empty, which becomes message 916.
      licstr = body.split("")[1].split("'")[0];
    } catch (Exception e) {
    }
    if ("".equals(licstr)) {
      return HCILicensing.Message(916);
    }
    return licstr;
  }

}
