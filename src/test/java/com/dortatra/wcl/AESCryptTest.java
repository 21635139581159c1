package com.dortatra.wcl;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The local configuration file is kept encrypted with a password: it must come back whole with
 * that password and not at all without it.
 */
public class AESCryptTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void fileRoundTripNeedsThePassword() throws Exception {
        byte[] content = "<config><user>912345678</user></config>\n".getBytes(StandardCharsets.UTF_8);
        File plain = folder.newFile("config.xml");
        FileOutputStream out = new FileOutputStream(plain);
        out.write(content);
        out.close();
        File encrypted = new File(folder.getRoot(), "config.enc");

        assertTrue(AESCrypt.encryptFile(plain.getPath(), encrypted.getPath(), "secret"));
        assertFalse(new String(Files.readAllBytes(encrypted.toPath()), StandardCharsets.ISO_8859_1).contains("912345678"));
        assertArrayEquals(content, AESCrypt.decryptFileToArray(encrypted.getPath(), "secret"));
        assertNull(AESCrypt.decryptFileToArray(encrypted.getPath(), "wrong"));
        assertNull(AESCrypt.decryptFileToArray(plain.getPath(), "secret"));
        assertFalse(AESCrypt.encryptFile(new File(folder.getRoot(), "missing").getPath(), encrypted.getPath(), "secret"));
    }
}
