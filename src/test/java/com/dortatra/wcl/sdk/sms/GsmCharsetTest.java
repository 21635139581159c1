package com.dortatra.wcl.sdk.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GsmCharsetTest {

    @Test
    public void basicAndExtensionTablesAreEncodeable() {
        assertTrue(GsmCharset.isEncodeableInGsm0338("Hello @ £5, \u00c7a va? \u00e0 \u00dc \u0394\u03a9 \u00a7\n"));
        assertTrue(GsmCharset.isEncodeableInGsm0338("{braces} [x] ~^|\\ \u20ac10"));
        assertFalse(GsmCharset.isEncodeableInGsm0338("\u00e7"));
        assertFalse(GsmCharset.isEncodeableInGsm0338("price \u00a210"));
        assertFalse(GsmCharset.isEncodeableInGsm0338("hi \ud83d\ude00"));
        assertFalse(GsmCharset.isEncodeableInGsm0338("\u001b"));
    }

    @Test
    public void conversionKeepsGsmCharactersAndReplacesTheOthers() {
        assertEquals("Acai \u20ac {ok} Cafe ? ?", GsmCharset.utfToGsmString("A\u00e7a\u00ed \u20ac {ok} Caf\u00ea \u4e2d \ud83d\ude00"));
        assertTrue(GsmCharset.isEncodeableInGsm0338(GsmCharset.utfToGsmString("\u00f4\u00e2\u00ea\u00e7\u00e3 \u00a2")));
    }
}
