// Stand-in for kSOAP2 (not served): a small working SOAP client that writes the envelope, POSTs it over
// HTTP and parses the answer into SoapObject / SoapPrimitive values.
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;

/**
 * Writes a SoapObject body (its properties as child elements holding their values as text) and
 * reads the answer body back into SoapObject / SoapPrimitive values.
 */
public class SoapSerializationEnvelope extends SoapEnvelope {
    private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

    /** No xsi:type attributes are written (the only way this client writes). */
    public boolean implicitTypes;
    /** Properties without a namespace of their own are written in their object's namespace. */
    public boolean dotNet;
    private boolean addAdornments = true;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    /** With adornments, ids and xsi prefixes would be declared; without, the XML stays plain. */
    public void setAddAdornments(boolean addAdornments) {
        this.addAdornments = addAdornments;
    }

    @Override
    protected void writeBody(XmlSerializer xw) throws IOException {
        if (bodyOut instanceof SoapObject) {
            writeObject(xw, (SoapObject) bodyOut);
        }
    }

    private void writeObject(XmlSerializer xw, SoapObject so) throws IOException {
        String ns = so.getNamespace() == null ? "" : so.getNamespace();
        xw.startTag(ns, so.getName());
        if (addAdornments && !implicitTypes) {
            xw.attribute(XSI, "type", so.getName());
        }
        for (int i = 0; i < so.getPropertyCount(); i++) {
            PropertyInfo p = so.getPropertyInfo(i);
            Object value = p.getValue();
            if (value instanceof SoapObject) {
                writeObject(xw, (SoapObject) value);
                continue;
            }
            String pns = p.getNamespace() != null ? p.getNamespace() : (dotNet ? ns : "");
            xw.startTag(pns, p.getName());
            if (value != null) {
                xw.text(value.toString());
            }
            xw.endTag(pns, p.getName());
        }
        xw.endTag(ns, so.getName());
    }

    @Override
    protected void parseBody(XmlPullParser parser) throws IOException, XmlPullParserException {
        bodyIn = null;
        if (parser.nextTag() != XmlPullParser.START_TAG) {
            return;
        }
        if ("Fault".equals(parser.getName())) {
            throw readFault(parser);
        }
        bodyIn = readElement(parser);
    }

    /**
     * Reads the element the parser is on: one with child elements (or empty) becomes a SoapObject,
     * one with text only a SoapPrimitive.
     */
    private Object readElement(XmlPullParser parser) throws IOException, XmlPullParserException {
        String ns = parser.getNamespace();
        String name = parser.getName();
        SoapObject so = null;
        StringBuilder text = new StringBuilder();
        while (true) {
            int ev = parser.next();
            if (ev == XmlPullParser.START_TAG) {
                if (so == null) {
                    so = new SoapObject(ns, name);
                }
                PropertyInfo p = new PropertyInfo();
                p.setName(parser.getName());
                p.setNamespace(parser.getNamespace());
                p.setValue(readElement(parser));
                so.addProperty(p);
            } else if (ev == XmlPullParser.TEXT || ev == XmlPullParser.CDSECT || ev == XmlPullParser.ENTITY_REF) {
                text.append(parser.getText());
            } else if (ev == XmlPullParser.END_TAG) {
                break;
            } else if (ev == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("unexpected end of document");
            }
        }
        if (so != null) {
            return so;
        }
        return text.length() == 0 ? new SoapObject(ns, name) : new SoapPrimitive(ns, name, text.toString());
    }

    private SoapFault readFault(XmlPullParser parser) throws IOException, XmlPullParserException {
        Object fault = readElement(parser);
        String code = null;
        String reason = null;
        if (fault instanceof SoapObject) {
            code = find((SoapObject) fault, version == VER12 ? "Value" : "faultcode");
            reason = find((SoapObject) fault, version == VER12 ? "Text" : "faultstring");
        }
        return new SoapFault(code, reason);
    }

    private static String find(SoapObject so, String name) {
        for (int i = 0; i < so.getPropertyCount(); i++) {
            PropertyInfo p = so.getPropertyInfo(i);
            if (name.equals(p.getName()) && !(p.getValue() instanceof SoapObject)) {
                return String.valueOf(p.getValue());
            }
            if (p.getValue() instanceof SoapObject) {
                String found = find((SoapObject) p.getValue(), name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
