package com.dortatra.wcl.vcard;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * vCards are written to share a contact and read when one arrives: what is written must read
 * back the same, and cards from other phones (2.1, folded, quoted-printable) must read.
 */
public class VCardTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void writtenCardReadsBackTheSame() {
        VCard card = new VCard();
        card.addProperty(new VCardProperty(VCardProperty.VCARD_NAME, "Silva;Ana Maria;;;", null));
        card.addProperty(new VCardProperty("FN", "Ana Maria Silva", null));
        card.addProperty(new VCardProperty(VCardProperty.VCARD_TELEPHONE, "+351912345678",
                new ArrayList<VCardParam>(Arrays.asList(new VCardParam("CELL", VCardParam.VCardParamGroup.Type)))));
        card.addProperty(new VCardProperty(VCardProperty.VCARD_ORGANIZATION, "Smith\\; Sons, Ltd", null));
        StringBuilder photo = new StringBuilder();
        for (int i = 0; i < 40; i++) photo.append("QUJDREVGR0hJSktMTU5PUA==");
        List<VCardParam> photoParams = new ArrayList<VCardParam>();
        photoParams.add(new VCardParam("BASE64", VCardParam.VCardParamGroup.Encoding));
        photoParams.add(new VCardParam("JPG", VCardParam.VCardParamGroup.Type));
        card.addProperty(new VCardProperty(VCardProperty.VCARD_PHOTO, photo.toString(), photoParams));

        for (VCardGlobals.VCardVersion version : VCardGlobals.VCardVersion.values()) {
            byte[] bytes = card.toByteArray(version);
            for (String line : new String(bytes, StandardCharsets.UTF_8).split("\r\n")) {
                assertTrue(line, line.length() <= 75);
            }
            List<VCard> cards = VCard.fromByteArray(bytes);
            assertEquals(1, cards.size());
            VCard back = cards.get(0);
            assertEquals("Ana Maria Silva", back.getName());
            List<String> n = back.getProperties(VCardProperty.VCARD_NAME).get(0).getValues();
            assertEquals("Ana Maria", n.get(VCardProperty.NameFields.Firstname.ordinal()));
            assertEquals("Silva", n.get(VCardProperty.NameFields.Lastname.ordinal()));
            VCardProperty tel = back.getProperties(VCardProperty.VCARD_TELEPHONE).get(0);
            assertEquals("+351912345678", tel.getValue());
            assertEquals("CELL", tel.getParams().get(0).getValue());
            assertEquals(VCardParam.VCardParamGroup.Type, tel.getParams().get(0).getGroup());
            assertEquals(Arrays.asList("Smith; Sons, Ltd"), back.getProperties(VCardProperty.VCARD_ORGANIZATION).get(0).getValues());
            VCardProperty p = back.getProperties(VCardProperty.VCARD_PHOTO).get(0);
            assertEquals(photo.toString(), p.getValue());
            assertEquals("BASE64", p.getParams().get(0).getValue());
            assertEquals("JPG", p.getParams().get(1).getValue());
        }

        String path = new File(folder.getRoot(), "contact.vcf").getPath();
        assertTrue(card.saveToFile(path, VCardGlobals.VCardVersion.VCARD_3_0));
        assertEquals("Ana Maria Silva", VCard.loadFromFile(path).get(0).getName());
        assertTrue(VCard.loadFromFile(new File(folder.getRoot(), "none.vcf").getPath()).isEmpty());
    }

    @Test
    public void readsCardsOfOtherPhones() {
        String text = "BEGIN:VCARD\r\nVERSION:2.1\r\n"
                + "N;CHARSET=UTF-8;ENCODING=QUOTED-PRINTABLE:Jo=C3=A3o;Ant=C3=B3=\r\nnio;;;\r\n"
                + "TEL;WORK;VOICE:+35121\r\n 2345678\r\n"
                + "item1.EMAIL;TYPE=INTERNET,HOME:joao@example.net\r\n"
                + "END:VCARD\r\n"
                + "BEGIN:VCARD\nVERSION:3.0\nN:Two;Card\nEND:VCARD\n";
        List<VCard> cards = VCard.fromByteArray(text.getBytes(StandardCharsets.UTF_8));
        assertEquals(2, cards.size());
        VCard first = cards.get(0);
        assertNull(first.getName());
        assertEquals(Arrays.asList("João", "António", "", "", ""), first.getProperties("n").get(0).getValues());
        VCardProperty tel = first.getProperties(VCardProperty.VCARD_TELEPHONE).get(0);
        assertEquals("+351212345678", tel.getValue());
        assertEquals("WORK", tel.getParams().get(0).getValue());
        assertEquals("VOICE", tel.getParams().get(1).getValue());
        VCardProperty email = first.getProperties(VCardProperty.VCARD_EMAIL).get(0);
        assertEquals("joao@example.net", email.getValue());
        assertEquals(2, email.getParams().size());
        assertEquals("Card", cards.get(1).getProperties(VCardProperty.VCARD_NAME).get(0).getValues().get(1));
    }

    @Test
    public void quotedPrintableSoftBreakKeepsTheSpaceThatStartsTheNextLine() {
        String text = "BEGIN:VCARD\r\nVERSION:2.1\r\n"
                + "FN;ENCODING=QUOTED-PRINTABLE:Ana=\r\n Silva\r\n"
                + "END:VCARD\r\n";
        assertEquals("Ana Silva", VCard.fromByteArray(text.getBytes(StandardCharsets.UTF_8)).get(0).getName());
    }
}
