package com.dortatra.wcl;

/**
 * An address of a network address book contact: a phone number or an email, with its type and
 * label.
 */
public class NABContactAddr {

    public enum AddrType {
        ADDR_TYPE_HOME,
        ADDR_TYPE_WORK,
        ADDR_TYPE_MOBILE,
        ADDR_TYPE_FAX,
        ADDR_TYPE_FIXED,
        ADDR_TYPE_OTHER;

        private static AddrType fromInt(int val) {
            AddrType[] values = values();
            return val >= 0 && val < values.length ? values[val] : null;
        }
    }

    protected AddrType m_type;
    protected String m_value;
    protected String m_label;

    protected NABContactAddr(AddrType type, String value, String label) {
        m_type = type;
        m_value = value;
        m_label = label;
    }

    /**
     * The type is an AddrType ordinal; one outside the enum is kept as ADDR_TYPE_OTHER.
     */
    public static NABContactAddr makeEmailContactAddr(int type, String value, String label) {
        AddrType t = AddrType.fromInt(type);
        return new NABContactAddr(t != null ? t : AddrType.ADDR_TYPE_OTHER, value, label);
    }

    public String getValue() { return m_value; }
    public String getLabel() { return m_label; }
    public int getTypeOrdinal() { return m_type.ordinal(); }
}
