/*
 * Stand-in for the MMS centre (MMSC), a server of the operator's network that can't be had: a tiny HTTP server on
 * 127.0.0.1 that takes the PDUs the MMS transactions POST and serves sent messages back. An m-send-req is stored
 * under a new message id and answered with an m-send-conf (OK, that id); GET <url>/<message id> answers the stored
 * message as an m-retrieve-conf (404 for an unknown id); any other PDU (notify-resp, acknowledge, read report) is
 * stored and answered with an empty 200. An insert-address sender becomes setSubscriber's address. The MMSC URL
 * setting (or a transaction's mmsc-url) points at getUrl(). notificationPush gives the m-notification-ind the centre
 * pushes (WAP push data) to a recipient of a stored message; store keeps a message another phone sent.
 */
package com.dortatra.wcl.sdk.mms.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import wit.com.google.android.mms.pdu.EncodedStringValue;
import wit.com.google.android.mms.pdu.GenericPdu;
import wit.com.google.android.mms.pdu.NotificationInd;
import wit.com.google.android.mms.pdu.PduComposer;
import wit.com.google.android.mms.pdu.PduHeaders;
import wit.com.google.android.mms.pdu.PduParser;
import wit.com.google.android.mms.pdu.RetrieveConf;
import wit.com.google.android.mms.pdu.SendConf;
import wit.com.google.android.mms.pdu.SendReq;

public class MmscStandInServer {
    private final Map<String, SendReq> messages = new LinkedHashMap<String, SendReq>();
    private final List<GenericPdu> received = new ArrayList<GenericPdu>();
    private HttpServer server;
    private int nextId = 1;
    private volatile String subscriber;

    /** Starts a server on a free port of 127.0.0.1. */
    public static MmscStandInServer start() throws IOException {
        MmscStandInServer s = new MmscStandInServer();
        s.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.server.createContext("/", s::handle);
        s.server.start();
        return s;
    }

    public void stop() {
        server.stop(0);
    }

    /** The MMSC URL to set. */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/mms";
    }

    /** The URL a notification of the stored message points at (its content location). */
    public String getContentLocation(String messageId) {
        return getUrl() + "/" + messageId;
    }

    /** The WAP push data telling a recipient of the stored message that it waits here (null for an unknown id). */
    public synchronized byte[] notificationPush(String messageId) {
        SendReq req = messages.get(messageId);
        if (req == null) {
            return null;
        }
        NotificationInd ind = new NotificationInd();
        ind.setTransactionId(("N" + messageId).getBytes());
        ind.setFrom(req.getFrom());
        ind.setSubject(req.getSubject());
        ind.setMessageSize(req.getMessageSize());
        ind.setExpiry(System.currentTimeMillis() / 1000 + 7 * 24 * 3600);
        ind.setContentLocation(getContentLocation(messageId).getBytes());
        return new PduComposer(null, ind).make();
    }

    /** The address of the device's line, which the centre puts as sender in place of an insert-address token. */
    public void setSubscriber(String address) {
        subscriber = address;
    }

    /** Stores a message as its sender's phone sends it here (its From set); gives its message id. */
    public synchronized String store(SendReq req) {
        String id = "msg" + (nextId++);
        messages.put(id, req);
        return id;
    }

    /** The messages sent so far, by message id. */
    public synchronized Map<String, SendReq> getMessages() {
        return new LinkedHashMap<String, SendReq>(messages);
    }

    /** Every PDU posted, in order. */
    public synchronized List<GenericPdu> getReceived() {
        return new ArrayList<GenericPdu>(received);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            byte[] answer;
            if ("POST".equals(exchange.getRequestMethod())) {
                GenericPdu pdu = new PduParser(readAll(exchange.getRequestBody())).parse();
                if (pdu == null) {
                    exchange.sendResponseHeaders(400, -1);
                    return;
                }
                answer = post(pdu);
            } else {
                String path = exchange.getRequestURI().getPath();
                SendReq req;
                synchronized (this) {
                    req = messages.get(path.substring(path.lastIndexOf('/') + 1));
                }
                if (req == null) {
                    exchange.sendResponseHeaders(404, -1);
                    return;
                }
                answer = retrieveConf(path.substring(path.lastIndexOf('/') + 1), req);
            }
            exchange.getResponseHeaders().set("Content-Type", "application/vnd.wap.mms-message");
            exchange.sendResponseHeaders(200, answer.length == 0 ? -1 : answer.length);
            if (answer.length > 0) {
                OutputStream os = exchange.getResponseBody();
                os.write(answer);
                os.close();
            }
        } finally {
            exchange.close();
        }
    }

    private synchronized byte[] post(GenericPdu pdu) {
        received.add(pdu);
        if (!(pdu instanceof SendReq)) {
            return new byte[0];
        }
        if (subscriber != null && (pdu.getFrom() == null || "insert-address-token".equals(pdu.getFrom().getString()))) {
            pdu.setFrom(new EncodedStringValue(subscriber));
        }
        String id = store((SendReq) pdu);
        SendConf conf = new SendConf();
        conf.setTransactionId(pdu.getTransactionId());
        conf.setResponseStatus(PduHeaders.RESPONSE_STATUS_OK);
        conf.setMessageId(id.getBytes());
        return new PduComposer(null, conf).make();
    }

    private static byte[] retrieveConf(String id, SendReq req) {
        RetrieveConf conf = new RetrieveConf();
        conf.setTransactionId(("R" + id).getBytes());
        conf.setMessageId(id.getBytes());
        conf.setFrom(req.getFrom());
        if (req.getTo() != null) {
            for (int i = 0; i < req.getTo().length; i++) {
                conf.addTo(req.getTo()[i]);
            }
        }
        conf.setSubject(req.getSubject());
        conf.setDate(req.getDate());
        conf.setContentType(req.getContentType());
        conf.setBody(req.getBody());
        return new PduComposer(null, conf).make();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
