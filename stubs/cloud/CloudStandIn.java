/*
 * Stand-in for the cloud service that the IDE's cloud deploy talks to (com.welbenex.ecc.Services,
 * used by the ETP export wizard). The real service is a server that lists a subscriber's running
 * instances and runs a Tomcat manager on each of them; it can't be had here. This program plays
 * both parts on the loopback interface:
 *
 *  - the instance list: Services asks https://<host>/rest/.../connect?timestamp=..&generate=xml with
 *    the headers HC_SUBSCRIPTION_ID and HC_EMAIL_ADDRESS. The host name is the one fixed in the code
 *    or in elasticcobol.properties (elasticcobol.rest), so the client reaches this program through
 *    the JVM's own proxy settings (-Dhttps.proxyHost=localhost -Dhttps.proxyPort=<proxy port>): the
 *    program answers the proxy CONNECT itself and speaks TLS with a self-signed key made with the
 *    JDK's keytool (trusted by the client with -Djavax.net.ssl.trustStore=<keystore>). The answer
 *    lists one running, ready instance whose deploy host is this machine's loopback name and whose
 *    deploy port is the manager below, with the user and password given here.
 *  - the instance's Tomcat manager (plain HTTP): GET /manager/text/list and
 *    PUT /manager/text/deploy?path=/<name>&update=true with Basic authentication; the uploaded war
 *    is written to <out>/<name>.war.
 *
 * Run (JDK 17 source launcher):
 *   java stubs/cloud/CloudStandIn.java keystore=<file> storepass=<pw> out=<dir> [user=<u>] [password=<p>]
 *        [proxyPort=<n>] [managerPort=<n>]
 * Ports default to free ones; the program prints "ready proxyPort=<n> managerPort=<n>" once both
 * listen, and a line for each request it serves.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public class CloudStandIn {

    public static void main(String[] args) throws Exception {
        Map<String, String> opt = new HashMap<>();
        for (String a : args) {
            int i = a.indexOf('=');
            opt.put(a.substring(0, i), a.substring(i + 1));
        }
        File keystore = new File(opt.get("keystore"));
        String storepass = opt.get("storepass");
        File out = new File(opt.get("out"));
        String user = opt.getOrDefault("user", "deployer");
        String password = opt.getOrDefault("password", "deploy-pw");
        out.mkdirs();
        if (!keystore.exists()) {
            makeKey(keystore, storepass);
        }

        InetAddress loopback = InetAddress.getLoopbackAddress();
        HttpServer manager = HttpServer.create(new InetSocketAddress(loopback, Integer.parseInt(opt.getOrDefault("managerPort", "0"))), 0);
        String auth = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.ISO_8859_1));
        manager.createContext("/manager/text/", ex -> manager(ex, auth, out));
        manager.start();
        int managerPort = manager.getAddress().getPort();

        SSLContext tls = SSLContext.getInstance("TLS");
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, storepass.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, storepass.toCharArray());
        tls.init(kmf.getKeyManagers(), null, null);

        ServerSocket proxy = new ServerSocket(Integer.parseInt(opt.getOrDefault("proxyPort", "0")), 50, loopback);
        System.out.println("ready proxyPort=" + proxy.getLocalPort() + " managerPort=" + managerPort);
        System.out.flush();
        String deployHost = loopback.getHostName();
        while (true) {
            Socket s = proxy.accept();
            new Thread(() -> {
                try (Socket c = s) {
                    instanceList(c, tls, deployHost, managerPort, user, password);
                } catch (Exception e) {
                    System.out.println("instance list: " + e);
                }
            }).start();
        }
    }

    private static void makeKey(File keystore, String storepass) throws Exception {
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "30", "-dname", "CN=licensing.vendor.example",
                "-ext", "SAN=dns:licensing.vendor.example,dns:admin.vendor.example,dns:paas.vendor.example",
                "-storetype", "PKCS12", "-keystore", keystore.getPath(), "-storepass", storepass)
                .inheritIO().start();
        if (p.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
    }

    /** The proxy CONNECT, then the instance list over TLS on the same connection. */
    private static void instanceList(Socket c, SSLContext tls, String deployHost, int managerPort, String user, String password)
            throws IOException {
        InputStream in = c.getInputStream();
        String connect = readLine(in);
        while (!readLine(in).isEmpty()) {
            // proxy request headers
        }
        // Unlike a real proxy, the CONNECT target is ignored, and the tunnel ends here rather than
        // at the named host.
        if (!connect.startsWith("CONNECT ")) {
            c.getOutputStream().write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            return;
        }
        c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
        c.getOutputStream().flush();

        SSLSocket ssl = (SSLSocket) tls.getSocketFactory().createSocket(c, c.getInetAddress().getHostAddress(), c.getPort(), false);
        ssl.setUseClientMode(false);
        InputStream tin = ssl.getInputStream();
        String request = readLine(tin);
        Map<String, String> headers = new HashMap<>();
        for (String h; !(h = readLine(tin)).isEmpty();) {
            int i = h.indexOf(':');
            if (i > 0) {
                headers.put(h.substring(0, i).trim().toUpperCase(), h.substring(i + 1).trim());
            }
        }
        System.out.println("instance list: " + request);
        String email = headers.get("HC_EMAIL_ADDRESS");
        String status;
        String body;
        if (!request.startsWith("GET ") || !request.contains("/connect?") || headers.get("HC_SUBSCRIPTION_ID") == null || email == null) {
            status = "400 Bad Request";
            body = "<error>subscription id and e-mail address required</error>";
        } else {
            status = "200 OK";
            String port = "<application_server_deploy_port sc_protocol=\"Apache Tomcat\" sc_user=\"" + user + "\" sc_password=\"" + password + "\">"
                    + managerPort + "</application_server_deploy_port>";
            body = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<connects>\n"
                    + " <connect status=\"running\" paas_status=\"ready\">\n"
                    + "  <instanceid>i-standin-1</instanceid>\n  <dns>" + deployHost + "</dns>\n"
                    + "  <product>Tomcat stand-in</product>\n  <owner>" + email + "</owner>\n"
                    + "  " + port + "\n"
                    + "  " + port.replace("application_server", "servlet_container") + "\n"
                    + " </connect>\n</connects>\n";
        }
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        OutputStream o = ssl.getOutputStream();
        o.write(("HTTP/1.1 " + status + "\r\nContent-Type: text/xml\r\nContent-Length: " + b.length + "\r\nConnection: close\r\n\r\n")
                .getBytes(StandardCharsets.ISO_8859_1));
        o.write(b);
        o.flush();
        ssl.close();
    }

    private static void manager(HttpExchange ex, String auth, File out) throws IOException {
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getQuery();
        System.out.println("manager: " + ex.getRequestMethod() + " " + ex.getRequestURI());
        String reply;
        int code = 200;
        if (!auth.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            code = 401;
            reply = "FAIL - authentication required\n";
            ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"Tomcat Manager Application\"");
        } else if ("GET".equals(ex.getRequestMethod()) && path.equals("/manager/text/list")) {
            String[] wars = out.list((d, n) -> n.endsWith(".war"));
            StringBuilder sb = new StringBuilder("OK - Listed applications for virtual host [localhost]\n");
            for (String w : wars == null ? new String[0] : wars) {
                // Real Tomcat lists every deployed context, the manager included, with its live
                // session count. Here only wars written to out are listed, always with 0 sessions.
                sb.append('/').append(w, 0, w.length() - 4).append(":running:0:").append(w, 0, w.length() - 4).append('\n');
            }
            reply = sb.toString();
        } else if ("PUT".equals(ex.getRequestMethod()) && path.equals("/manager/text/deploy") && query != null
                && query.matches("path=/[^&/]+&update=true")) {
            String name = query.substring("path=/".length(), query.indexOf('&'));
            byte[] war;
            try (InputStream in = ex.getRequestBody()) {
                war = in.readAllBytes();
            }
            // The war is only stored, not started, unlike a Tomcat deploy.
            Files.write(new File(out, name + ".war").toPath(), war);
            reply = "OK - Deployed application at context path [/" + name + "]\n";
        } else {
            code = 400;
            reply = "FAIL - unknown command\n";
        }
        byte[] b = reply.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(b);
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int ch; (ch = in.read()) != -1 && ch != '\n';) {
            if (ch != '\r') {
                sb.append((char) ch);
            }
        }
        return sb.toString();
    }
}
