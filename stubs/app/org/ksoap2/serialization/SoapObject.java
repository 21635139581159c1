// Stand-in for kSOAP2 (not served): a small working SOAP client that writes the envelope, POSTs it over
// HTTP and parses the answer into SoapObject / SoapPrimitive values.
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

/** An element with named properties: the request, or an element of the answer. */
public class SoapObject {
    private final String namespace;
    private final String name;
    private final List<PropertyInfo> properties = new ArrayList<PropertyInfo>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getNamespace() {
        return namespace;
    }

    public SoapObject addProperty(PropertyInfo propertyInfo) {
        properties.add(propertyInfo);
        return this;
    }

    public int getPropertyCount() {
        return properties.size();
    }

    public PropertyInfo getPropertyInfo(int index) {
        return properties.get(index);
    }

    /**
     * The value of the first property of that name; a RuntimeException when there is none.
     */
    public Object getProperty(String name) {
        for (PropertyInfo p : properties) {
            if (name.equals(p.getName())) {
                return p.getValue();
            }
        }
        throw new RuntimeException("illegal property: " + name);
    }

    public String getPropertyAsString(String name) {
        Object value = getProperty(name);
        return value == null ? null : value.toString();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(name).append("{");
        for (PropertyInfo p : properties) {
            sb.append(p.getName()).append("=").append(p.getValue()).append("; ");
        }
        return sb.append("}").toString();
    }
}
