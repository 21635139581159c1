// Stand-in for kSOAP2 (not served): a small working SOAP client that writes the envelope, POSTs it over
// HTTP and parses the answer into SoapObject / SoapPrimitive values.
package org.ksoap2.serialization;

/** A named (and namespaced) value of a SoapObject. */
public class PropertyInfo {
    private String name;
    private String namespace;
    private Object value;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNamespace() {
        return namespace;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
