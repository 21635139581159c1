// Stand-in for kSOAP2 (not served): a small working SOAP client that writes the envelope, POSTs it over
// HTTP and parses the answer into SoapObject / SoapPrimitive values.
package org.ksoap2.serialization;

/** An element of the answer that holds only text. */
public class SoapPrimitive {
    private final String namespace;
    private final String name;
    private final String value;

    public SoapPrimitive(String namespace, String name, String value) {
        this.namespace = namespace;
        this.name = name;
        this.value = value;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return value;
    }
}
