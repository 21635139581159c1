package com.dortatra.wcl.vcard;

/**
 * A parameter of a vCard property. Type and Encoding hold only the value ("HOME", "BASE64"); any
 * other parameter is kept whole ("PREF=1") in the Other group.
 */
public class VCardParam {

    public enum VCardParamGroup {
        Encoding,
        Type,
        Other
    }

    private final String mValue;
    private final VCardParamGroup mGroup;

    public VCardParam(String value, VCardParamGroup group) {
        mValue = value;
        mGroup = group;
    }

    public String getValue() {
        return mValue;
    }

    public VCardParamGroup getGroup() {
        return mGroup;
    }

    /** The parameter as written in the given version. */
    String format(VCardGlobals.VCardVersion version) {
        switch (mGroup) {
            case Type:
                return version == VCardGlobals.VCardVersion.VCARD_2_1 ? mValue : "TYPE=" + mValue;
            case Encoding:
                boolean base64 = "BASE64".equalsIgnoreCase(mValue) || "B".equalsIgnoreCase(mValue);
                if (base64) {
                    return "ENCODING=" + (version == VCardGlobals.VCardVersion.VCARD_2_1 ? "BASE64" : "b");
                }
                return "ENCODING=" + mValue;
            default:
                return mValue;
        }
    }
}
