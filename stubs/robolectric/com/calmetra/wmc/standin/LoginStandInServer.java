/*
 * Stand-in for the business-line sign-in web service (SOAP 1.2, namespace http://microsoft.com/webservices) that the
 * login screen (ContentService) calls: LoginPCClient checks a user's name and password and answers the user's SIP
 * identity and line numbers (in international form, with the line's PC terminal); GetDigestPassword computes the
 * SIP digest response (RFC 2617) with the user's SIP password, which only the server knows. Runs on
 * 127.0.0.1:PORT, where app_config.xml's Login arguments point. The callers authenticate with HTTP Basic
 * (Login/onenet_loginpcclient_auth_*) and with the user's credentials in the SOAP AuthHeader.
 */
package com.calmetra.wmc.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class LoginStandInServer {

    public static final int PORT = 18480;
    public static final String NAMESPACE = "http://microsoft.com/webservices";
    /** The HTTP Basic account of app_config.xml (Login/onenet_loginpcclient_auth_username/_password). */
    public static final String SERVICE_USER = "pcclient";
    public static final String SERVICE_PASSWORD = "pcclient-pass";
    /** The line the start and the tests sign in with. */
    public static final String USER = "912345678";
    public static final String PASSWORD = "secret1";
    /** The line's SIP password: only the service knows it, the client asks it for digests. */
    public static final String SIP_PASSWORD = "sip-secret1";
    public static final String DOMAIN = "business.local";
    public static final String COUNTRY_CODE = "351";

    /** Status codes of the service's Root/StatusCode. */
    public static final int STATUS_OK = 0;
    public static final int STATUS_UNKNOWN_USER = 100;
    public static final int STATUS_WRONG_PASSWORD = 101;
    public static final int STATUS_BAD_REQUEST = 200;

    /** A line of the service. */
    public static class Account {
        final String password;
        final String sipPassword;
        final String companyNumber;
        final String companyFac;
        final String[] queues;

        public Account(String password, String sipPassword, String companyNumber, String companyFac, String... queues) {
            this.password = password;
            this.sipPassword = sipPassword;
            this.companyNumber = companyNumber;
            this.companyFac = companyFac;
            this.queues = queues;
        }
    }

    private static LoginStandInServer sRunning;

    private final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
    private HttpServer server;
    private volatile int loginRequests;

    /**
     * Starts the server on PORT once per process (later calls return the running one). When another process
     * (a parallel test run) already serves the same stand-in there, that one answers instead.
     */
    public static synchronized LoginStandInServer start() throws IOException {
        if (sRunning == null) {
            LoginStandInServer s = new LoginStandInServer();
            s.addAccount(USER, new Account(PASSWORD, SIP_PASSWORD, "210000000", "*88*", "210000100", "210000200"));
            try {
                s.listen(PORT);
            } catch (java.net.BindException e) {
                if (!servedElsewhere(PORT)) {
                    throw e;
                }
            }
            sRunning = s;
        }
        return sRunning;
    }

    /** True when the port answers as this stand-in does to a request without credentials (401). */
    static boolean servedElsewhere(int port) {
        try {
            java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(
                    "http://127.0.0.1:" + port + "/").openConnection();
            c.setConnectTimeout(2000);
            c.setReadTimeout(2000);
            int code = c.getResponseCode();
            c.disconnect();
            return code == 401 || code == 404;
        } catch (IOException e) {
            return false;
        }
    }

    public synchronized void addAccount(String user, Account account) {
        accounts.put(user, account);
    }

    /** How many LoginPCClient calls arrived. */
    public int getLoginRequests() {
        return loginRequests;
    }

    static String international(String number) {
        return "+" + COUNTRY_CODE + number;
    }

    public static String sipIdentity(String user) {
        return "sip:+" + user + "@" + DOMAIN;
    }

    /** The response a client computes for the challenge with the user's SIP password (RFC 2617, qop=auth). */
    public static String digest(String user, String sipPassword, String realm, String method, String uri, String nonce,
            String nc, String cnonce, String qop) {
        String ha1 = md5(sipIdentity(user).substring(4) + ":" + realm + ":" + sipPassword);
        String ha2 = md5(method + ":" + uri);
        if (qop == null || qop.isEmpty()) {
            return md5(ha1 + ":" + nonce + ":" + ha2);
        }
        return md5(ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":" + qop + ":" + ha2);
    }

    private void listen(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
        }
        if (sRunning == this) {
            sRunning = null;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String expected = "Basic " + Base64.getEncoder().encodeToString(
                    (SERVICE_USER + ":" + SERVICE_PASSWORD).getBytes(StandardCharsets.UTF_8));
            if (!"POST".equals(exchange.getRequestMethod())
                    || !expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                exchange.sendResponseHeaders(401, -1);
                return;
            }
            Document doc;
            try {
                DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
                f.setNamespaceAware(true);
                doc = f.newDocumentBuilder().parse(exchange.getRequestBody());
            } catch (Exception e) {
                exchange.sendResponseHeaders(400, -1);
                return;
            }
            String user = text(doc, "Username");
            String password = text(doc, "Password");
            String answer;
            if (doc.getElementsByTagNameNS(NAMESPACE, "LoginPCClient").getLength() > 0) {
                loginRequests++;
                answer = login(user, password, text(doc, "username"), text(doc, "password"));
            } else if (doc.getElementsByTagNameNS(NAMESPACE, "GetDigestPassword").getLength() > 0) {
                answer = digestPassword(user, password, doc);
            } else {
                exchange.sendResponseHeaders(400, -1);
                return;
            }
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/soap+xml; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            OutputStream os = exchange.getResponseBody();
            os.write(body);
            os.close();
        } finally {
            exchange.close();
        }
    }

    private synchronized Account check(String user, String password) {
        Account a = user == null ? null : accounts.get(user);
        return a != null && a.password.equals(password) ? a : null;
    }

    private synchronized int status(String user, String password) {
        Account a = user == null ? null : accounts.get(user);
        if (a == null) {
            return STATUS_UNKNOWN_USER;
        }
        return a.password.equals(password) ? STATUS_OK : STATUS_WRONG_PASSWORD;
    }

    private String login(String headerUser, String headerPassword, String user, String password) {
        int status = status(user, password);
        if (status == STATUS_OK && (!user.equals(headerUser) || !password.equals(headerPassword))) {
            status = STATUS_WRONG_PASSWORD;
        }
        StringBuilder results = new StringBuilder();
        if (status == STATUS_OK) {
            Account a = check(user, password);
            // numbers in international form; the line's PC terminal is "PC" and the number without its "+"
            results.append("<Results><LoginPCClientTO><SIPIdentity>").append(sipIdentity(user)).append("</SIPIdentity>")
                    .append("<UserTerminals><Terminal type=\"PC\" FAC=\"\">PC").append(COUNTRY_CODE).append(user).append("</Terminal>")
                    .append("<Terminal type=\"MOBILE\" FAC=\"\">").append(international(user)).append("</Terminal></UserTerminals>")
                    .append("<Company><MainNumber>").append(international(a.companyNumber)).append("</MainNumber><FAC>").append(a.companyFac)
                    .append("</FAC></Company><MonitoredQueues>");
            for (String q : a.queues) {
                results.append("<PhoneNumber>").append(international(q)).append("</PhoneNumber>");
            }
            results.append("</MonitoredQueues></LoginPCClientTO></Results>");
        }
        return envelope("LoginPCClient", status, results.toString());
    }

    private String digestPassword(String user, String password, Document doc) {
        Account a = check(user, password);
        String sipIdentity = text(doc, "SIPIdentity");
        if (a == null) {
            return envelope("GetDigestPassword", status(user, password), "");
        }
        // The client may send the identity without its domain part (JoynService.AppInput drops it).
        if (sipIdentity == null || !withoutDomain(sipIdentity(user)).equals(withoutDomain(sipIdentity))
                || text(doc, "nonce") == null) {
            return envelope("GetDigestPassword", STATUS_BAD_REQUEST, "");
        }
        String response = digest(user, a.sipPassword, text(doc, "realm"), text(doc, "httpMethod"), text(doc, "uri"),
                text(doc, "nonce"), text(doc, "nc"), text(doc, "cnonce"), text(doc, "qop"));
        return envelope("GetDigestPassword", STATUS_OK, "<Results><Response>" + response + "</Response></Results>");
    }

    private static String withoutDomain(String identity) {
        int at = identity.indexOf('@');
        return at < 0 ? identity : identity.substring(0, at);
    }

    private static String envelope(String call, int status, String results) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\"><soap:Body>"
                + "<" + call + "Response xmlns=\"" + NAMESPACE + "\"><" + call + "Result><Root><StatusCode>" + status
                + "</StatusCode>" + results + "</Root></" + call + "Result></" + call + "Response>"
                + "</soap:Body></soap:Envelope>";
    }

    private static String text(Document doc, String localName) {
        NodeList list = doc.getElementsByTagNameNS("*", localName);
        return list.getLength() == 0 ? null : ((Element) list.item(0)).getTextContent();
    }

    private static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : d) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
