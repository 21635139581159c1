// Stand-in for kSOAP2 (not served): a small working SOAP client that writes the envelope, POSTs it over
// HTTP and parses the answer into SoapObject / SoapPrimitive values.
package org.ksoap2;

import java.io.IOException;

/** The Fault the server answered instead of a result. */
public class SoapFault extends IOException {
    private static final long serialVersionUID = 1L;

    public final String faultcode;
    public final String faultstring;

    public SoapFault(String faultcode, String faultstring) {
        super(faultcode + ": " + faultstring);
        this.faultcode = faultcode;
        this.faultstring = faultstring;
    }
}
