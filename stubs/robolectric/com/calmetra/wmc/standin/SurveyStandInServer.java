/*
 * Stand-in for the survey collection server that SurveyActivity posts its report to (app_config.xml's
 * Survey/server_url points at 127.0.0.1:PORT/survey). It accepts a POST of an XML SurveyReport document, keeps the
 * reports it received and answers 200; anything else is refused with 400 (malformed) or 404 (other path).
 */
package com.calmetra.wmc.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

public class SurveyStandInServer {

    public static final int PORT = 18481;
    public static final String PATH = "/survey";

    private static SurveyStandInServer sRunning;

    private final List<Document> reports = new ArrayList<Document>();
    private HttpServer server;

    /**
     * Starts the server on PORT once per process (later calls return the running one). When another process
     * (a parallel test run) already serves the same stand-in there, that one receives the reports instead.
     */
    public static synchronized SurveyStandInServer start() throws IOException {
        if (sRunning == null) {
            SurveyStandInServer s = new SurveyStandInServer();
            try {
                s.server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
                s.server.createContext("/", s::handle);
                s.server.start();
            } catch (java.net.BindException e) {
                if (!LoginStandInServer.servedElsewhere(PORT)) {
                    throw e;
                }
            }
            sRunning = s;
        }
        return sRunning;
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
        }
        if (sRunning == this) {
            sRunning = null;
        }
    }

    /** The reports received so far (SurveyReport documents). */
    public synchronized List<Document> getReports() {
        return new ArrayList<Document>(reports);
    }

    /** Waits up to timeoutMs for at least count reports; returns the reports then received. */
    public synchronized List<Document> awaitReports(int count, long timeoutMs) throws InterruptedException {
        long end = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs);
        while (reports.size() < count) {
            long left = TimeUnit.NANOSECONDS.toMillis(end - System.nanoTime());
            if (left <= 0) {
                break;
            }
            wait(left);
        }
        return getReports();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (!PATH.equals(exchange.getRequestURI().getPath())) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] body = LoginStandInServer.readAll(exchange.getRequestBody());
            Document doc;
            try {
                DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
                doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(body));
            } catch (Exception e) {
                doc = null;
            }
            if (!"POST".equals(exchange.getRequestMethod()) || doc == null
                    || !"SurveyReport".equals(doc.getDocumentElement().getNodeName())) {
                exchange.sendResponseHeaders(400, -1);
                return;
            }
            synchronized (this) {
                reports.add(doc);
                notifyAll();
            }
            byte[] answer = "OK".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            OutputStream os = exchange.getResponseBody();
            os.write(answer);
            os.close();
        } finally {
            exchange.close();
        }
    }
}
