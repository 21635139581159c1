/*
 * Compares and converts communication URIs across the sip, sips, tel, sms and mms schemes by
 * looking up a handler in two static tables keyed by scheme pairs. compare picks a comparator by
 * the pair (first scheme, second scheme) and falls back to exact string equality. convertURI picks
 * a converter by (current scheme, target Schema), choosing the target itself when none is given,
 * runs it, and then normalizes the result with validateURI. Comparators and converters rely on
 * PhoneNumberUtils for number checks. They also read the shared defaultHost,
 * enforceTelURIInternational and international/national schema settings, whose setters change
 * behavior for every later call.
 */
package com.dortatra.wcl;

import android.text.TextUtils;

import java.util.HashMap;

public class URIUtils {

    /**
     * Decides equality of two URIs whose schemes match one comparatorTable key; the argument order
     * follows the key's order.
     */
    private interface URIComparator {
        public boolean compare(URI u1, URI u2);
    }

    /**
     * Keyed by (scheme of first URI, scheme of second URI) as exact, case-sensitive strings, so a
     * key such as ("sip","tel") does not cover ("tel","sip"); each direction needs its own entry
     * in the static block.
     */
    private static final HashMap<Pair<String, String>, URIComparator> comparatorTable;
    /**
     * Used for every pair of sip/sips schemes: the usernames must be the same number given each
     * side's phone-context (empty when absent), and the hosts must match exactly by compareTo.
     */
    private static URIComparator CompareSIP2SIP = new URIComparator() {
        public boolean compare(URI u1, URI u2) {
            String phCtx1 = u1.getUsernameParams() == null || !u1
                    .getUsernameParams()
                    .containsKey("phone-context") ? "" : u1
                    .getUsernameParams()
                    .get("phone-context");
            String phCtx2 = u2.getUsernameParams() == null || !u2
                    .getUsernameParams()
                    .containsKey("phone-context") ? "" : u2
                    .getUsernameParams()
                    .get("phone-context");

            if (!PhoneNumberUtils.sameAs(u1.getUsername(false), u2.getUsername(false),
                    phCtx1, phCtx2)) {
                return false;
            }

            if (u1.getHost().compareTo(u2.getHost()) != 0) {
                return false;
            }

            return true;
        }
    };
    private static URIComparator CompareSIP2TEL = new URIComparator() {
        public boolean compare(URI u1, URI u2) {
            String phCtx1 = u1.getUsernameParams() == null || !u1
                    .getUsernameParams()
                    .containsKey("phone-context") ? "" : u1
                    .getUsernameParams()
                    .get("phone-context");
            String phCtx2 = u2.getUsernameParams() == null || !u2
                    .getUsernameParams()
                    .containsKey("phone-context") ? "" : u2
                    .getUsernameParams()
                    .get("phone-context");

            if (!PhoneNumberUtils.sameAs(u1.getUsername(false), u2.getUsername(false),
                    phCtx1, phCtx2)) {
                return false;
            }

            if (!phCtx2.isEmpty() && !PhoneNumberUtils.isValidNumber(phCtx2)) {
                if (u1.getHost().compareTo(phCtx2) != 0) {
                    return false;
                }
            } else {
                if (u1.getHost().compareTo(defaultHost) != 0) {
                    return false;
                }
            }

            return true;
        }
    };
    /**
     * Swaps the arguments so CompareSIP2TEL always sees the SIP URI first.
     */
    private static URIComparator CompareTEL2SIP = new URIComparator() {
        public boolean compare(URI u1, URI u2) {
            return CompareSIP2TEL.compare(u2, u1);
        }
    };
    /**
     * After the numbers match, only domain-style contexts (non-empty and not a valid number) are
     * compared. Two domains must be equal, and a single domain must equal defaultHost. When
     * neither side has one, the sameAs result alone decides.
     */
    private static URIComparator CompareTEL2TEL = new URIComparator() {
        public boolean compare(URI u1, URI u2) {
            String phCtx1 = u1.getUsernameParams() == null || !u1
                    .getUsernameParams()
                    .containsKey("phone-context") ? "" : u1
                    .getUsernameParams()
                    .get("phone-context");
            String phCtx2 = u2.getUsernameParams() == null || !u2
                    .getUsernameParams()
                    .containsKey("phone-context") ? "" : u2
                    .getUsernameParams()
                    .get("phone-context");

            if (!PhoneNumberUtils.sameAs(u1.getUsername(false), u2.getUsername(false),
                    phCtx1, phCtx2)) {
                return false;
            }

            if (!phCtx1.isEmpty() && !phCtx2.isEmpty() && !PhoneNumberUtils
                    .isValidNumber(phCtx1) && !PhoneNumberUtils.isValidNumber(phCtx2)) {
                if (phCtx1.compareTo(phCtx2) != 0) {
                    return false;
                }
            } else if (!phCtx1.isEmpty() && !PhoneNumberUtils.isValidNumber(phCtx1)) {
                if (phCtx1.compareTo(defaultHost) != 0) {
                    return false;
                }
            } else if (!phCtx2.isEmpty() && !PhoneNumberUtils.isValidNumber(phCtx2)) {
                if (phCtx2.compareTo(defaultHost) != 0) {
                    return false;
                }
            }

            return true;
        }
    };
    /**
     * Any pair involving sms or mms compares just the usernames as numbers, ignoring hosts,
     * parameters and phone-context.
     */
    private static URIComparator CompareXMS = new URIComparator() {
        public boolean compare(URI u1, URI u2) {
            return PhoneNumberUtils.sameAs(u1.getUsername(false), u2.getUsername(false));
        }
    };

    /**
     * Rewrites a URI in place to a target scheme; converters change the passed object rather than
     * returning a new one.
     */
    private interface URIConverter {
        public void convert(URI uri);
    }

    /**
     * Keyed by (current scheme string, target Schema); convertURI does nothing for a pair with no
     * entry.
     */
    private static HashMap<Pair<String, Schema>, URIConverter> conversionTable =
            new HashMap<>();
    /**
     * Only the scheme text changes; host, parameters and username are kept.
     */
    private static URIConverter ConvertSIP2SIPS = new URIConverter() {
        @Override
        public void convert(URI u) {
            u.setScheme(SchemaStrings[Schema.SCHEMA_SIPS.ordinal()]);
        }
    };
    /**
     * Applies only when the username is a valid number; otherwise the URI is left as is. The host
     * is cleared and the user parameter dropped so that only the number remains, and when
     * enforceTelURIInternational is set the number is rewritten to international form.
     */
    private static URIConverter ConvertSIP2TEL = new URIConverter() {
        public void convert(URI uri) {
            if (PhoneNumberUtils.isValidNumber(uri.getUsername(false))) {
                uri.setScheme(SchemaStrings[Schema.SCHEMA_TEL.ordinal()]);
                uri.setHost("");
                if (enforceTelURIInternational) {
                    uri.setUsername(PhoneNumberUtils.toInternationalFormat(uri.getUsername(false)));
                }
                uri.getParameters().remove("user");
            }
        }
    };
    private static URIConverter ConvertSIPS2SIP = new URIConverter() {
        @Override
        public void convert(URI u) {
            u.setScheme(SchemaStrings[Schema.SCHEMA_SIP.ordinal()]);
        }
    };
    /**
     * For a valid number, everything but the username is reset to empty values and port 0, so the
     * result carries only the scheme and the number. A non-number leaves the URI untouched, though
     * convertURI still passes it to validateURI.
     */
    private static URIConverter ConvertSIPTEL2MMS = new URIConverter() {
        public void convert(URI uri) {
            if (PhoneNumberUtils.isValidNumber(uri.getUsername(false))) {
                uri.setScheme(SchemaStrings[Schema.SCHEMA_MMS.ordinal()]);
                uri.setAlias("");
                uri.setHeaders(new HashMap<String, String>());
                uri.setHost("");
                uri.setParameters(new HashMap<String, String>());
                uri.setPassword("");
                uri.setPort((short) 0);
                uri.setUsernameParams(new HashMap<String, String>());
            }
        }
    };
    /**
     * Same steps as ConvertSIPTEL2MMS, but with the sms scheme.
     */
    private static URIConverter ConvertSIPTEL2SMS = new URIConverter() {
        public void convert(URI uri) {
            if (PhoneNumberUtils.isValidNumber(uri.getUsername(false))) {
                uri.setScheme(SchemaStrings[Schema.SCHEMA_SMS.ordinal()]);
                uri.setAlias("");
                uri.setHeaders(new HashMap<String, String>());
                uri.setHost("");
                uri.setParameters(new HashMap<String, String>());
                uri.setPassword("");
                uri.setPort((short) 0);
                uri.setUsernameParams(new HashMap<String, String>());
            }
        }
    };
    /**
     * Marks the SIP URI as a phone number with user=phone, creating the parameter map when absent.
     * A phone-context that is a valid number is folded into the username when international form
     * is enforced. Any other context becomes the host, so tel:1234;phone-context=example.com gets
     * scheme sip, host example.com and user=phone. The context entry itself stays in the username
     * parameters.
     */
    private static URIConverter ConvertTEL2SIP = new URIConverter() {
        public void convert(URI uri) {
            if (uri.getParameters() == null) {
                uri.setParameters(new HashMap<String, String>());
            }
            uri.getParameters().put("user", "phone");
            uri.setScheme(SchemaStrings[Schema.SCHEMA_SIP.ordinal()]);

            if (uri.getUsernameParams() != null &&
                    uri.getUsernameParams().containsKey("phone-context")) {
                String phoneContext = uri.getUsernameParams().get("phone-context");

                if (enforceTelURIInternational &&
                        PhoneNumberUtils.isValidNumber(phoneContext)) {
                    uri.setUsername(PhoneNumberUtils.toInternationalFormat(uri.getUsername(false), phoneContext));
                } else {
                    if (enforceTelURIInternational) {
                        uri.setUsername(PhoneNumberUtils.toInternationalFormat(uri.getUsername(false)));
                    }
                    uri.setHost(phoneContext);
                }
            }

            // Without a domain context the host would stay empty, so defaultHost fills it.
            if (TextUtils.isEmpty(uri.getHost())) {
                uri.setHost(defaultHost);
            }
        }
    };
    /**
     * Reuses the full tel-to-sip conversion, then only swaps the scheme to sips.
     */
    private static URIConverter ConvertTEL2SIPS = new URIConverter() {
        @Override
        public void convert(URI u) {
            ConvertTEL2SIP.convert(u);
            u.setScheme(SchemaStrings[Schema.SCHEMA_SIPS.ordinal()]);
        }
    };
    /**
     * Builds a fresh URI from the bare username, converts it through convertURI with an explicit
     * sip target, and copies every field back so the passed URI is replaced in place. Which
     * converter handles tmpUri depends on the scheme the URI constructor gives a bare number
     * string; if convertURI finds no entry for it, tmpUri is copied back unconverted.
     */
    private static URIConverter ConvertXMS2SIP = new URIConverter() {
        public void convert(URI uri) {
            if (PhoneNumberUtils.isValidNumber(uri.getUsername(false))) {
                URI tmpUri = new URI(uri.getUsername(false));
                URIUtils.convertURI(tmpUri, Schema.SCHEMA_SIP);

                uri.setAlias(tmpUri.getAlias());
                uri.setHeaders(tmpUri.getHeaders());
                uri.setHost(tmpUri.getHost());
                uri.setOriginalString(tmpUri.getOriginalString());
                uri.setParameters(tmpUri.getParameters());
                uri.setPassword(tmpUri.getPassword());
                uri.setPort(tmpUri.getPort());
                uri.setScheme(tmpUri.getScheme());
                uri.setUsername(tmpUri.getUsername(false));
                uri.setUsernameParams(tmpUri.getUsernameParams());
            }
        }
    };
    /**
     * Same steps as ConvertXMS2SIP, with a sips target.
     */
    private static URIConverter ConvertXMS2SIPS = new URIConverter() {
        @Override
        public void convert(URI u) {
            if (PhoneNumberUtils.isValidNumber(u.getUsername(false))) {
                URI tmp = new URI(u.getUsername(false));
                URIUtils.convertURI(tmp, Schema.SCHEMA_SIPS);

                u.setAlias(tmp.getAlias());
                u.setHeaders(tmp.getHeaders());
                u.setHost(tmp.getHost());
                u.setOriginalString(tmp.getOriginalString());
                u.setParameters(tmp.getParameters());
                u.setPassword(tmp.getPassword());
                u.setPort(tmp.getPort());
                u.setScheme(tmp.getScheme());
                u.setUsername(tmp.getUsername(false));
                u.setUsernameParams(tmp.getUsernameParams());
            }
        }
    };
    /**
     * Same steps as ConvertXMS2SIP, with a tel target.
     */
    private static URIConverter ConvertXMS2TEL = new URIConverter() {
        public void convert(URI uri) {
            if (PhoneNumberUtils.isValidNumber(uri.getUsername(false))) {
                URI tmpUri = new URI(uri.getUsername(false));
                URIUtils.convertURI(tmpUri, Schema.SCHEMA_TEL);

                uri.setAlias(tmpUri.getAlias());
                uri.setHeaders(tmpUri.getHeaders());
                uri.setHost(tmpUri.getHost());
                uri.setOriginalString(tmpUri.getOriginalString());
                uri.setParameters(tmpUri.getParameters());
                uri.setPassword(tmpUri.getPassword());
                uri.setPort(tmpUri.getPort());
                uri.setScheme(tmpUri.getScheme());
                uri.setUsername(tmpUri.getUsername(false));
                uri.setUsernameParams(tmpUri.getUsernameParams());
            }
        }
    };
    /**
     * sms and mms share the number-only layout, so only the scheme text changes.
     */
    private static URIConverter ConvertSMS2MMS = new URIConverter() {
        @Override
        public void convert(URI u) {
            u.setScheme(SchemaStrings[Schema.SCHEMA_MMS.ordinal()]);
        }
    };
    private static URIConverter ConvertMMS2SMS = new URIConverter() {
        @Override
        public void convert(URI u) {
            u.setScheme(SchemaStrings[Schema.SCHEMA_SMS.ordinal()]);
        }
    };

    /**
     * Fallback host for SIP URIs without one, and fallback phone-context for non-international
     * numbers. It is read at call time, so setDefaultHost affects later conversions, validations
     * and comparisons.
     */
    private static String defaultHost = "default-host.example";
    /**
     * When true, tel conversions rewrite usernames to international form.
     */
    private static boolean enforceTelURIInternational = false;
    /**
     * Targets chosen by convertURI and validateURI for international and national numbers. Both
     * are used to index SchemaStrings by ordinal, so each must be one of the first five Schema
     * constants.
     */
    private static Schema internationalSchema = Schema.SCHEMA_TEL;
    private static Schema nationalSchema = Schema.SCHEMA_TEL;
    /**
     * Indexed by Schema ordinal, so its order must match the enum's first five constants;
     * SCHEMA_OTHER has no string.
     */
    private static final String[] SchemaStrings = {"sip", "sips", "tel", "sms", "mms"};


    /**
     * Falls back to comparing toString output for any scheme pair without an entry, including
     * unknown or differently cased schemes. For example, a sip URI and an http URI are equal only
     * if their strings are identical.
     */
    public static boolean compare(URI u1, URI u2) {
        Pair<String, String> p = new Pair<>(u1.getScheme(), u2.getScheme());

        if (comparatorTable.containsKey(p)) {
            URIComparator uComp = comparatorTable.get(p);

            return uComp.compare(u1, u2);
        }

        return u1.toString().equals(u2.toString());
    }

    /**
     * Lets convertURI choose the target from the current scheme and the username.
     */
    public static void convertURI(URI u) {
        URIUtils.convertURI(u, Schema.SCHEMA_OTHER);
    }

    /**
     * With an explicit target, only the (current scheme, target) entry decides; when no converter
     * exists, the URI is neither changed nor validated.
     */
    public static void convertURI(URI u, Schema targetScheme) {
        if (targetScheme == Schema.SCHEMA_OTHER) {
            // No explicit target: pick one from the current scheme and the username
            switch (Schema.fromString(u.getScheme())) {
                // URIs already in sip, sips or tel are left unchanged when no target is given.
                case SCHEMA_SIP:
                case SCHEMA_SIPS:
                case SCHEMA_TEL:
                    return;
                // For sms, mms or an unknown scheme, a valid number goes to internationalSchema or
                // nationalSchema and anything else goes to sip. For example, an sms URI holding an
                // international number gets target SCHEMA_TEL under the default settings and is
                // then handled by ConvertXMS2TEL.
                default:
                    if (PhoneNumberUtils.isValidNumber(u.getUsername(false))) {
                        if (PhoneNumberUtils.isInternationalNumber(u.getUsername(false))) {
                            targetScheme = internationalSchema;
                        } else {
                            targetScheme = nationalSchema;
                        }
                    } else {
                        targetScheme = Schema.SCHEMA_SIP;
                    }
                    break;
            }
        }

        Pair<String, Schema> p = new Pair<>(u.getScheme(), targetScheme);

        if (conversionTable.containsKey(p)) {
            URIConverter uConv = conversionTable.get(p);

            uConv.convert(u);
            // Normalization after every successful conversion fills in the scheme, phone-context,
            // user=phone and host that converters may leave out.
            validateURI(u);
        }
    }

    public static String getDefaultHost() {
        return defaultHost;
    }

    public static Schema getInternationalSchema() {
        return internationalSchema;
    }

    public static Schema getNationalSchema() {
        return nationalSchema;
    }

    public static boolean isEnforceTelURIInternational() {
        return enforceTelURIInternational;
    }

    /**
     * Changes the host used by all later calls in the process, not just for one URI.
     */
    public static void setDefaultHost(String defHost) {
        defaultHost = defHost;
    }

    public static void setEnforceTelURIInternational(boolean enforce) {
        enforceTelURIInternational = enforce;
    }

    /**
     * Must be one of the first five constants, since validateURI uses its ordinal as a
     * SchemaStrings index.
     */
    public static void setInternationalSchema(Schema schema) {
        internationalSchema = schema;
    }

    public static void setNationalSchema(Schema schema) {
        nationalSchema = schema;
    }

    /**
     * Normalizes a URI in place, with separate paths for numeric and non-numeric usernames.
     */
    public static void validateURI(URI u) {
        if (PhoneNumberUtils.isValidNumber(u.getUsername(false))) {
            // An empty scheme is chosen from the number's form, as in convertURI's automatic
            // target.
            if (TextUtils.isEmpty(u.getScheme())) {
                if (PhoneNumberUtils.isInternationalNumber(u.getUsername(false))) {
                    u.setScheme(SchemaStrings[internationalSchema.ordinal()]);
                } else {
                    u.setScheme(SchemaStrings[nationalSchema.ordinal()]);
                }
            }
            // For schemes other than sip and sips, a national number gets
            // phone-context=defaultHost unless it already has a context; international numbers get
            // none.
            if (!u.getScheme().equals("sip") && !u.getScheme().equals("sips")) {
                if (!u.getUsernameParams().containsKey("phone-context") &&
                        !PhoneNumberUtils.isInternationalNumber(u.getUsername(false))) {
                    u.getUsernameParams().put("phone-context", defaultHost);
                }
            }
            // A tel username may hold only digits and '+'; any other character, such as the '-' in
            // 123-45, moves the URI to sip.
            if (u.getScheme().equals("tel")) {
                String username = u.getUsername(false);

                for (int i = 0; i < username.length(); ++i) {
                    if (!Character.isDigit(username.charAt(i)) && username.charAt(i) != '+') {
                        u.setScheme("sip");
                        break;
                    }
                }
            }
            // Runs after the tel check, so a URI just moved to sip also gets user=phone and a
            // host.
            if (u.getScheme().equals("sip") || u.getScheme().equals("sips")) {
                u.getParameters().put("user", "phone");
                if (TextUtils.isEmpty(u.getHost())) {
                    u.setHost(defaultHost);
                }
            }
        } else {
            // Non-numbers default to sip and, for sip/sips, get defaultHost when the host is
            // empty.
            if (TextUtils.isEmpty(u.getScheme())) {
                u.setScheme("sip");
            }
            if (u.getScheme().equals("sip") || u.getScheme().equals("sips")) {
                if (TextUtils.isEmpty(u.getHost())) {
                    u.setHost(defaultHost);
                }
            }
        }
    }

    static {
        // Runs after all handler fields above are assigned, since Java initializes statics in
        // textual order; placed earlier, the tables would hold nulls.
        comparatorTable = new HashMap<>();
        comparatorTable.put(new Pair<>("sip", "sip"),
                CompareSIP2SIP);
        comparatorTable.put(new Pair<>("sips", "sip"),
                CompareSIP2SIP);
        comparatorTable.put(new Pair<>("sip", "sips"),
                CompareSIP2SIP);
        comparatorTable.put(new Pair<>("sips", "sips"),
                CompareSIP2SIP);
        comparatorTable.put(new Pair<>("sip", "tel"),
                CompareSIP2TEL);
        comparatorTable.put(new Pair<>("sips", "tel"),
                CompareSIP2TEL);
        comparatorTable.put(new Pair<>("tel", "sip"),
                CompareTEL2SIP);
        comparatorTable.put(new Pair<>("tel", "sips"),
                CompareTEL2SIP);
        comparatorTable.put(new Pair<>("tel", "tel"),
                CompareTEL2TEL);
        // sms or mms on either side always compares by number only, whatever the other scheme is.
        comparatorTable.put(new Pair<>("sms", "tel"),
                CompareXMS);
        comparatorTable.put(new Pair<>("sms", "sip"),
                CompareXMS);
        comparatorTable.put(new Pair<>("sms", "sips"),
                CompareXMS);
        comparatorTable.put(new Pair<>("sms", "mms"),
                CompareXMS);
        comparatorTable.put(new Pair<>("sms", "sms"),
                CompareXMS);
        comparatorTable.put(new Pair<>("tel", "sms"),
                CompareXMS);
        comparatorTable.put(new Pair<>("sip", "sms"),
                CompareXMS);
        comparatorTable.put(new Pair<>("sips", "sms"),
                CompareXMS);
        comparatorTable.put(new Pair<>("mms", "sms"),
                CompareXMS);
        comparatorTable.put(new Pair<>("mms", "tel"),
                CompareXMS);
        comparatorTable.put(new Pair<>("mms", "sip"),
                CompareXMS);
        comparatorTable.put(new Pair<>("mms", "sips"),
                CompareXMS);
        comparatorTable.put(new Pair<>("mms", "mms"),
                CompareXMS);
        comparatorTable.put(new Pair<>("tel", "mms"),
                CompareXMS);
        comparatorTable.put(new Pair<>("sip", "mms"),
                CompareXMS);
        comparatorTable.put(new Pair<>("sips", "mms"),
                CompareXMS);


        // Only listed pairs convert. For example, sip to sip and tel to tel have no entry, so
        // convertURI leaves such URIs unchanged and unvalidated.
        conversionTable.put(new Pair<>("sip", Schema.SCHEMA_TEL),
                ConvertSIP2TEL);
        conversionTable.put(new Pair<>("sips", Schema.SCHEMA_TEL),
                ConvertSIP2TEL);
        conversionTable.put(new Pair<>("tel", Schema.SCHEMA_SIP),
                ConvertTEL2SIP);
        conversionTable.put(new Pair<>("tel", Schema.SCHEMA_SIPS),
                ConvertTEL2SIPS);
        conversionTable.put(new Pair<>("sip", Schema.SCHEMA_TEL),
                ConvertSIP2TEL);
        conversionTable.put(new Pair<>("sip", Schema.SCHEMA_SIPS),
                ConvertSIP2SIPS);
        conversionTable.put(new Pair<>("sips", Schema.SCHEMA_SIP),
                ConvertSIPS2SIP);
        conversionTable.put(new Pair<>("tel", Schema.SCHEMA_SMS),
                ConvertSIPTEL2SMS);
        conversionTable.put(new Pair<>("sip", Schema.SCHEMA_SMS),
                ConvertSIPTEL2SMS);
        conversionTable.put(new Pair<>("sips", Schema.SCHEMA_SMS),
                ConvertSIPTEL2SMS);
        // sms and mms sources reach sip, sips and tel by rebuilding the URI from its number
        // through the XMS converters.
        conversionTable.put(new Pair<>("sms", Schema.SCHEMA_TEL),
                ConvertXMS2TEL);
        conversionTable.put(new Pair<>("sms", Schema.SCHEMA_SIP),
                ConvertXMS2SIP);
        conversionTable.put(new Pair<>("sms", Schema.SCHEMA_SIPS),
                ConvertXMS2SIPS);
        conversionTable.put(new Pair<>("tel", Schema.SCHEMA_MMS),
                ConvertSIPTEL2MMS);
        conversionTable.put(new Pair<>("sip", Schema.SCHEMA_MMS),
                ConvertSIPTEL2MMS);
        conversionTable.put(new Pair<>("sips", Schema.SCHEMA_MMS),
                ConvertSIPTEL2MMS);
        conversionTable.put(new Pair<>("mms", Schema.SCHEMA_TEL),
                ConvertXMS2TEL);
        conversionTable.put(new Pair<>("mms", Schema.SCHEMA_SIP),
                ConvertXMS2SIP);
        conversionTable.put(new Pair<>("mms", Schema.SCHEMA_SIPS),
                ConvertXMS2SIPS);
        conversionTable.put(new Pair<>("mms", Schema.SCHEMA_SMS),
                ConvertMMS2SMS);
        conversionTable.put(new Pair<>("sms", Schema.SCHEMA_MMS),
                ConvertSMS2MMS);
    }

    /**
     * Ordinals double as SchemaStrings indices. SCHEMA_OTHER stands for any scheme string not in
     * sSchemeMap and for convertURI's request to pick a target.
     */
    public enum Schema {
        SCHEMA_SIP,
        SCHEMA_SIPS,
        SCHEMA_TEL,
        SCHEMA_SMS,
        SCHEMA_MMS,
        SCHEMA_OTHER;

        /**
         * Maps the exact lower-case scheme strings to constants and is filled once in the static
         * block below.
         */
        private static HashMap<String, Schema> sSchemeMap = new HashMap<>();

        static {
            sSchemeMap.put("sip", Schema.SCHEMA_SIP);
            sSchemeMap.put("sips", Schema.SCHEMA_SIPS);
            sSchemeMap.put("tel", Schema.SCHEMA_TEL);
            sSchemeMap.put("sms", Schema.SCHEMA_SMS);
            sSchemeMap.put("mms", Schema.SCHEMA_MMS);
        }

        /**
         * Maps 0 to 5 to constants in declaration order, matching ordinal(); any other value
         * yields null.
         */
        private static Schema fromInt(int i) {
            Schema schema = null;

            switch (i) {
                case 0:
                    schema = Schema.SCHEMA_SIP;
                    break;
                case 1:
                    schema = Schema.SCHEMA_SIPS;
                    break;
                case 2:
                    schema = Schema.SCHEMA_TEL;
                    break;
                case 3:
                    schema = Schema.SCHEMA_SMS;
                    break;
                case 4:
                    schema = Schema.SCHEMA_MMS;
                    break;
                case 5:
                    schema = Schema.SCHEMA_OTHER;
                    break;
            }

            return schema;
        }

        /**
         * Unknown strings, and null, yield SCHEMA_OTHER rather than null, so a switch on the
         * result needs no null check.
         */
        public static Schema fromString(String str) {
            if (sSchemeMap.containsKey(str)) {
                return sSchemeMap.get(str);
            } else {
                return Schema.SCHEMA_OTHER;
            }
        }
    }

    /**
     * Key type for both tables. equals and hashCode compare by value, which is required because
     * compare and convertURI build a new Pair for every lookup, and identity equality would never
     * match.
     */
    private static class Pair<F, S> {
        public F first;
        public S second;

        public Pair(F first, S second) {
            this.first = first;
            this.second = second;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            } else if (obj == null) {
                return false;
            } else if (!(obj instanceof Pair)) {
                return false;
            } else {
                Pair<?, ?> other = (Pair<?, ?>) obj;

                // A null component is equal only to another null.
                if (first == null) {
                    if (other.first != null) {
                        return false;
                    }
                } else if (!first.equals(other.first)) {
                    return false;
                }

                if (second == null) {
                    if (other.second != null) {
                        return false;
                    }
                } else if (!second.equals(other.second)) {
                    return false;
                }

                return true;
            }
        }

        @Override
        public int hashCode() {
            // Combines the component hashes as 31 * (31 + h(first)) + h(second), counting null as
            // 0. For example, hashes 2 and 3 give 31 * 33 + 3 = 1026, while swapped they give 31 *
            // 34 + 2 = 1056, so the order of the pair matters.
            final int prime = 31;
            int result = 1;

            result = prime * result + ((this.first == null) ? 0 : this.first.hashCode());
            result = prime * result + ((this.second == null) ? 0 : this.second.hashCode());
            return result;
        }
    }
}
