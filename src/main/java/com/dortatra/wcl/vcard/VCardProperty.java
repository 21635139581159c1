package com.dortatra.wcl.vcard;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A property of a vCard: its name, its parameters and its value. A structured value (N, ADR,
 * ORG) is a list of components, separated by ';' in the text form.
 */
public class VCardProperty {

    public static final String VCARD_NAME = "N";
    public static final String VCARD_PHOTO = "PHOTO";
    public static final String VCARD_TELEPHONE = "TEL";
    public static final String VCARD_EMAIL = "EMAIL";
    public static final String VCARD_ORGANIZATION = "ORG";

    /** Components of the N value, in the order the vCard format gives them. */
    public enum NameFields {
        Lastname,
        Firstname,
        Middlename,
        Prefix,
        Suffix
    }

    private final String mName;
    private final List<String> mValues;
    private final List<VCardParam> mParams;

    /**
     * The value is the text form: components separated by ';', with "\;" for a ';' inside a
     * component.
     */
    public VCardProperty(String name, String value, List<VCardParam> params) {
        mName = name.toUpperCase();
        mValues = splitValue(value == null ? "" : value);
        mParams = params != null ? params : new ArrayList<VCardParam>();
    }

    public String getName() {
        return mName;
    }

    /** The whole value, its components joined by ';'. */
    public String getValue() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < mValues.size(); i++) {
            if (i > 0) sb.append(';');
            sb.append(mValues.get(i));
        }
        return sb.toString();
    }

    public List<String> getValues() {
        return Collections.unmodifiableList(mValues);
    }

    public List<VCardParam> getParams() {
        return mParams;
    }

    /** Splits on unescaped ';' and unescapes "\\", "\;", "\,", "\n". */
    static List<String> splitValue(String value) {
        List<String> values = new ArrayList<String>();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\' && i + 1 < value.length()) {
                char n = value.charAt(++i);
                sb.append(n == 'n' || n == 'N' ? '\n' : n);
            } else if (c == ';') {
                values.add(sb.toString());
                sb.setLength(0);
            } else {
                sb.append(c);
            }
        }
        values.add(sb.toString());
        return values;
    }

    /** The property as one unfolded line of the given version. */
    String format(VCardGlobals.VCardVersion version) {
        StringBuilder sb = new StringBuilder(mName);
        for (VCardParam param : mParams) {
            sb.append(';').append(param.format(version));
        }
        sb.append(':');
        for (int i = 0; i < mValues.size(); i++) {
            if (i > 0) sb.append(';');
            String v = mValues.get(i);
            for (int j = 0; j < v.length(); j++) {
                char c = v.charAt(j);
                if (c == '\\' || c == ';' || (c == ',' && version == VCardGlobals.VCardVersion.VCARD_3_0)) {
                    sb.append('\\').append(c);
                } else if (c == '\n') {
                    sb.append("\\n");
                } else if (c != '\r') {
                    sb.append(c);
                }
            }
        }
        return sb.toString();
    }
}
