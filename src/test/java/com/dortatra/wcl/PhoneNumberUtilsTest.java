package com.dortatra.wcl;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The number and address rules every peer goes through: normalizing, international format,
 * comparison of numbers and URIs, and telling group chats from peers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PhoneNumberUtilsTest {

    private String savedCountryCode;

    @Before
    public void setUp() {
        savedCountryCode = PhoneNumberUtils.getDefaultCountryCode();
        PhoneNumberUtils.setDefaultCountryCode("351");
    }

    @After
    public void tearDown() {
        PhoneNumberUtils.setDefaultCountryCode(savedCountryCode);
    }

    @Test
    public void normalizesAndFormatsNumbers() {
        assertEquals("+351912345678", PhoneNumberUtils.normalizeNumber("(00) 351 912-345-678"));
        assertEquals("*123#", PhoneNumberUtils.normalizeNumber("*123#"));
        assertEquals("abc", PhoneNumberUtils.normalizeNumber("abc"));
        // A national number gets the default country code, without its leading zero.
        assertEquals("+351212345678", PhoneNumberUtils.toInternationalFormat("0212345678"));
        // Short codes stay as they are.
        assertEquals("1234", PhoneNumberUtils.toInternationalFormat("1234"));
        assertEquals("+441234567890", PhoneNumberUtils.toInternationalFormat("1234567890", "44"));
        assertTrue(PhoneNumberUtils.isForeignNumber("+441234567890"));
        assertFalse(PhoneNumberUtils.isForeignNumber("912345678"));
    }

    @Test
    public void comparesNumbersAndUris() {
        assertTrue(PhoneNumberUtils.sameAs("912345678", "+351 912 345 678"));
        assertFalse(PhoneNumberUtils.sameAs("912345678", "912345679"));
        assertTrue(PhoneNumberUtils.sameAs(new PhoneNumber("00351912345678"), new PhoneNumber("+351912345678")));
        assertEquals("+351912345678", new PhoneNumber("912345678").getInternational());

        URI tel = new URI("tel:+351912345678");
        assertEquals("tel", tel.getScheme());
        assertEquals("+351912345678", tel.getUsername());
        assertTrue(URIUtils.compare(tel, new URI("tel:+351912345678")));
        assertFalse(URIUtils.compare(tel, new URI("tel:+351912345679")));
    }

    @Test
    public void parsesAPortAbove32767() {
        assertEquals("<sip:alice@example.net:50000;transport=tcp>", new URI("sip:alice@example.net:50000;transport=tcp").toString());
    }

    @Test
    public void tellsGroupChatsFromPeers() {
        assertTrue(GroupChatUtils.isGroupChatURI(new URI("sip:gc-7f3a@example.net")));
        assertFalse(GroupChatUtils.isGroupChatURI(new URI("sip:+351912345678@example.net")));
        assertFalse(GroupChatUtils.isGroupChatURI(new URI("tel:+351912345678")));
        assertFalse(GroupChatUtils.isGroupChatURI(null));
    }
}
