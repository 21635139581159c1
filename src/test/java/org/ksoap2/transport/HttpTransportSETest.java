package org.ksoap2.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.calmetra.wmc.standin.LoginStandInServer;

import org.junit.Test;
import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * The SOAP 1.2 call the login makes (ContentService's LoginPCClient), against the sign-in stand-in
 * on 127.0.0.1: the envelope with its AuthHeader and body reaches the server with the HTTP headers
 * given, and the answer comes back as nested SoapObjects.
 */
public class HttpTransportSETest {
    private static final String NS = LoginStandInServer.NAMESPACE;

    private static Object login(String basicUser, String password) throws Exception {
        List<HeaderProperty> headers = new ArrayList<HeaderProperty>();
        headers.add(new HeaderProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(
                (basicUser + ":" + LoginStandInServer.SERVICE_PASSWORD).getBytes(StandardCharsets.UTF_8))));
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER12);
        envelope.implicitTypes = true;
        envelope.setAddAdornments(false);
        envelope.dotNet = true;
        Element auth = new Element().createElement(NS, "AuthHeader");
        for (String[] kv : new String[][] { { "Username", LoginStandInServer.USER }, { "Password", password } }) {
            Element e = new Element().createElement(NS, kv[0]);
            e.addChild(Node.TEXT, kv[1]);
            auth.addChild(Node.ELEMENT, e);
        }
        envelope.headerOut = new Element[] { auth };
        SoapObject request = new SoapObject(NS, "LoginPCClient");
        for (String[] kv : new String[][] { { "opCode", "PT" }, { "username", LoginStandInServer.USER }, { "password", password } }) {
            PropertyInfo pi = new PropertyInfo();
            pi.setName(kv[0]);
            pi.setValue(kv[1]);
            pi.setNamespace(NS);
            request.addProperty(pi);
        }
        envelope.setOutputSoapObject(request);
        HttpTransportSE transport = new HttpTransportSE("http://127.0.0.1:" + LoginStandInServer.PORT + "/", 10000);
        transport.debug = true;
        transport.call(NS + "/LoginPCClient", envelope, headers);
        assertTrue(transport.responseDump.contains("LoginPCClientResponse"));
        return envelope.bodyIn;
    }

    @Test
    public void loginCallRoundTrips() throws Exception {
        try {
            LoginStandInServer.start();
        } catch (java.net.BindException alreadyServed) {
            // Another class loader's copy of the stand-in (a Robolectric sandbox) already serves the port.
        }
        SoapObject root = (SoapObject) ((SoapObject) ((SoapObject) login(LoginStandInServer.SERVICE_USER,
                LoginStandInServer.PASSWORD)).getProperty("LoginPCClientResult")).getProperty("Root");
        assertEquals("0", root.getPropertyAsString("StatusCode"));
        SoapObject to = (SoapObject) ((SoapObject) root.getProperty("Results")).getProperty("LoginPCClientTO");
        assertEquals(LoginStandInServer.sipIdentity(LoginStandInServer.USER), to.getPropertyAsString("SIPIdentity"));

        root = (SoapObject) ((SoapObject) ((SoapObject) login(LoginStandInServer.SERVICE_USER, "wrong"))
                .getProperty("LoginPCClientResult")).getProperty("Root");
        assertEquals(String.valueOf(LoginStandInServer.STATUS_WRONG_PASSWORD), root.getPropertyAsString("StatusCode"));

        try {
            login("nobody", LoginStandInServer.PASSWORD);
            fail("a refused call must throw");
        } catch (IOException expected) {
            // HTTP 401 with no SOAP answer
        }
    }
}
