package com.dortatra.wcl.sdk.mms.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;

import wit.com.google.android.mms.pdu.GenericPdu;
import wit.com.google.android.mms.pdu.PduHeaders;
import wit.com.google.android.mms.pdu.PduPart;
import wit.com.google.android.mms.pdu.SendReq;

/**
 * The .mms files the native side transfers: a message written with pduToFile reads back the same
 * through fileToPdu (the PDU codec), and its preview is its text.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MmsConverterTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void sendRequestRoundTripsThroughItsFile() throws Exception {
        String text = "Ol\u00e1! " + "x".repeat(200);
        SendReq req = Utils.generateRequest("+351912345678", "F\u00e9rias", text);
        String path = new File(tmp.getRoot(), "out/m.mms").getPath();
        assertTrue(MmsConverter.pduToFile(RuntimeEnvironment.getApplication(), req, path));

        GenericPdu pdu = MmsConverter.fileToPdu(RuntimeEnvironment.getApplication(), path);
        assertEquals(PduHeaders.MESSAGE_TYPE_SEND_REQ, pdu.getMessageType());
        SendReq back = (SendReq) pdu;
        assertEquals("+351912345678", back.getTo()[0].getString());
        assertEquals("F\u00e9rias", back.getSubject().getString());
        assertEquals(req.getDate(), back.getDate());
        assertEquals(1, back.getBody().getPartsNum());
        PduPart part = back.getBody().getPart(0);
        assertEquals("text/plain", new String(part.getContentType()));
        assertEquals(text, new String(part.getData(), "UTF-8"));
        assertEquals(part, back.getBody().getPartByContentId("text_0"));

        assertEquals(text.substring(0, 20), MmsConverter.getTextPreview(path, "fallback", 20));
    }

    @Test
    public void unreadableFilesGiveNoPdu() throws Exception {
        File bad = tmp.newFile("bad.mms");
        FileOutputStream out = new FileOutputStream(bad);
        out.write(new byte[] { (byte) 0x8C, (byte) 0x80, (byte) 0x84, 0x1F });
        out.close();
        assertNull(MmsConverter.fileToPdu(RuntimeEnvironment.getApplication(), bad.getPath()));
        assertEquals("fallback", MmsConverter.getTextPreview(new File(tmp.getRoot(), "none.mms").getPath(), "fallback", 20));
    }
}
