package com.dortatra.wcl.vcard;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * A vCard (versions 2.1 and 3.0): a list of properties. Reads folded lines, 2.1 bare type
 * parameters and quoted-printable values; writes CRLF lines folded at 75 characters.
 */
public class VCard {

    private static final String FORMATTED_NAME = "FN";
    private static final int LINE_LENGTH = 75;
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private final List<VCardProperty> mProperties = new ArrayList<VCardProperty>();

    public VCard() {
    }

    /** The formatted name (FN), or null when the card has none. */
    public String getName() {
        List<VCardProperty> fn = getProperties(FORMATTED_NAME);
        return fn.isEmpty() ? null : fn.get(0).getValue();
    }

    /** The properties with that name, in card order; empty when there are none. */
    public List<VCardProperty> getProperties(String name) {
        List<VCardProperty> result = new ArrayList<VCardProperty>();
        for (VCardProperty p : mProperties) {
            if (p.getName().equalsIgnoreCase(name)) {
                result.add(p);
            }
        }
        return result;
    }

    public void addProperty(VCardProperty property) {
        mProperties.add(property);
    }

    public byte[] toByteArray(VCardGlobals.VCardVersion version) {
        StringBuilder sb = new StringBuilder();
        sb.append("BEGIN:VCARD").append(VCardGlobals.CRLF);
        sb.append("VERSION:").append(version.getText()).append(VCardGlobals.CRLF);
        for (VCardProperty p : mProperties) {
            String line = p.format(version);
            sb.append(line, 0, Math.min(line.length(), LINE_LENGTH));
            for (int i = LINE_LENGTH; i < line.length(); i += LINE_LENGTH - 1) {
                sb.append(VCardGlobals.CRLF).append(' ').append(line, i, Math.min(line.length(), i + LINE_LENGTH - 1));
            }
            sb.append(VCardGlobals.CRLF);
            if (version == VCardGlobals.VCardVersion.VCARD_2_1 && line.length() > LINE_LENGTH) {
                // A folded 2.1 value ends with an empty line.
                sb.append(VCardGlobals.CRLF);
            }
        }
        sb.append("END:VCARD").append(VCardGlobals.CRLF);
        return sb.toString().getBytes(UTF8);
    }

    public boolean saveToFile(String path, VCardGlobals.VCardVersion version) {
        try {
            FileOutputStream out = new FileOutputStream(path);
            try {
                out.write(toByteArray(version));
            } finally {
                out.close();
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** The cards in the file; empty when it can't be read or holds none. */
    public static List<VCard> loadFromFile(String path) {
        try {
            InputStream in = new FileInputStream(new File(path));
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                return fromByteArray(out.toByteArray());
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return new ArrayList<VCard>();
        }
    }

    public static List<VCard> fromByteArray(byte[] data) {
        return fromByteArray(new String(data, UTF8));
    }

    /** Parses every BEGIN:VCARD ... END:VCARD block of the text. */
    public static List<VCard> fromByteArray(String text) {
        List<VCard> cards = new ArrayList<VCard>();
        VCard card = null;
        for (String line : unfold(text)) {
            int colon = line.indexOf(':');
            if (colon < 0) continue;
            String head = line.substring(0, colon);
            String value = line.substring(colon + 1);
            if (head.equalsIgnoreCase("BEGIN") && value.trim().equalsIgnoreCase("VCARD")) {
                card = new VCard();
            } else if (head.equalsIgnoreCase("END") && value.trim().equalsIgnoreCase("VCARD")) {
                if (card != null) cards.add(card);
                card = null;
            } else if (card != null && !head.equalsIgnoreCase("VERSION")) {
                card.addProperty(parseProperty(head, value));
            }
        }
        return cards;
    }

    private static VCardProperty parseProperty(String head, String value) {
        String[] parts = head.split(";");
        String name = parts[0];
        int dot = name.indexOf('.');
        if (dot >= 0) name = name.substring(dot + 1); // group prefix, e.g. "item1.EMAIL"
        List<VCardParam> params = new ArrayList<VCardParam>();
        boolean quotedPrintable = false;
        String charset = "UTF-8";
        for (int i = 1; i < parts.length; i++) {
            String p = parts[i].trim();
            if (p.isEmpty()) continue;
            int eq = p.indexOf('=');
            String key = eq < 0 ? null : p.substring(0, eq).trim().toUpperCase();
            String val = eq < 0 ? p : p.substring(eq + 1).trim();
            if (key == null && val.equalsIgnoreCase("QUOTED-PRINTABLE")
                    || "ENCODING".equals(key) && val.equalsIgnoreCase("QUOTED-PRINTABLE")) {
                quotedPrintable = true;
            } else if ("CHARSET".equals(key)) {
                charset = val;
            } else if ("ENCODING".equals(key) || key == null && val.equalsIgnoreCase("BASE64")) {
                params.add(new VCardParam(val.equalsIgnoreCase("b") ? "BASE64" : val, VCardParam.VCardParamGroup.Encoding));
            } else if (key == null || "TYPE".equals(key)) {
                for (String t : val.split(",")) {
                    params.add(new VCardParam(t, VCardParam.VCardParamGroup.Type));
                }
            } else {
                params.add(new VCardParam(p, VCardParam.VCardParamGroup.Other));
            }
        }
        if (quotedPrintable) {
            value = decodeQuotedPrintable(value, charset);
        }
        return new VCardProperty(name, value, params);
    }

    private static String decodeQuotedPrintable(String value, String charset) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '=' && i + 2 < value.length()
                    && Character.digit(value.charAt(i + 1), 16) >= 0 && Character.digit(value.charAt(i + 2), 16) >= 0) {
                out.write(Character.digit(value.charAt(i + 1), 16) * 16 + Character.digit(value.charAt(i + 2), 16));
                i += 2;
            } else {
                byte[] b = String.valueOf(c).getBytes(UTF8);
                out.write(b, 0, b.length);
            }
        }
        try {
            return new String(out.toByteArray(), charset);
        } catch (java.io.UnsupportedEncodingException e) {
            return new String(out.toByteArray(), UTF8);
        }
    }

    /**
     * Splits into logical lines: a line starting with a space or tab continues the one before,
     * and a quoted-printable line ending in '=' continues on the next.
     */
    private static List<String> unfold(String text) {
        List<String> lines = new ArrayList<String>();
        StringBuilder current = null;
        for (String raw : text.split("\r\n|\r|\n")) {
            if (current != null && current.length() > 0 && current.charAt(current.length() - 1) == '='
                    && current.toString().toUpperCase().contains("QUOTED-PRINTABLE")) {
                current.setLength(current.length() - 1);
                current.append(raw);
            } else if (current != null && !raw.isEmpty() && (raw.charAt(0) == ' ' || raw.charAt(0) == '\t')) {
                current.append(raw, 1, raw.length());
            } else {
                if (current != null) lines.add(current.toString());
                current = new StringBuilder(raw);
            }
        }
        if (current != null) lines.add(current.toString());
        return lines;
    }
}
