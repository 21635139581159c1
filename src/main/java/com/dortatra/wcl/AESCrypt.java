package com.dortatra.wcl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts and decrypts whole files with a password. File layout: the 4 bytes "AES1", a 16-byte
 * salt, a 12-byte IV, then the content in AES-256/GCM with its 128-bit tag, so a wrong password
 * always fails. The key is PBKDF2 (HMAC-SHA1, 10000 rounds) of the password and salt.
 */
public class AESCrypt {

    private static final byte[] MAGIC = {'A', 'E', 'S', '1'};
    private static final int SALT_SIZE = 16;
    private static final int IV_SIZE = 12;
    private static final int ROUNDS = 10000;

    private static Cipher cipher(int mode, String password, byte[] salt, byte[] iv) throws GeneralSecurityException {
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, ROUNDS, 256);
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        return c;
    }

    private static byte[] readAll(String path) throws IOException {
        InputStream in = new FileInputStream(new File(path));
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /**
     * Writes the encrypted content of inPath to outPath. Returns false when a file can't be read or
     * written.
     */
    public static boolean encryptFile(String inPath, String outPath, String password) {
        try {
            byte[] plain = readAll(inPath);
            SecureRandom random = new SecureRandom();
            byte[] salt = new byte[SALT_SIZE];
            byte[] iv = new byte[IV_SIZE];
            random.nextBytes(salt);
            random.nextBytes(iv);
            byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, password, salt, iv).doFinal(plain);
            FileOutputStream out = new FileOutputStream(outPath);
            try {
                out.write(MAGIC);
                out.write(salt);
                out.write(iv);
                out.write(encrypted);
            } finally {
                out.close();
            }
            return true;
        } catch (IOException e) {
            return false;
        } catch (GeneralSecurityException e) {
            return false;
        }
    }

    /**
     * Returns the decrypted content of the file, or null when it can't be read, isn't in this
     * format or the password is wrong.
     */
    public static byte[] decryptFileToArray(String path, String password) {
        try {
            byte[] data = readAll(path);
            int head = MAGIC.length + SALT_SIZE + IV_SIZE;
            if (data.length < head || !Arrays.equals(Arrays.copyOf(data, MAGIC.length), MAGIC)) {
                return null;
            }
            byte[] salt = Arrays.copyOfRange(data, MAGIC.length, MAGIC.length + SALT_SIZE);
            byte[] iv = Arrays.copyOfRange(data, MAGIC.length + SALT_SIZE, head);
            return cipher(Cipher.DECRYPT_MODE, password, salt, iv).doFinal(data, head, data.length - head);
        } catch (IOException e) {
            return null;
        } catch (GeneralSecurityException e) {
            return null;
        }
    }
}
