package com.calmetra.wmc.utils;

import android.content.Context;
import android.text.TextUtils;

import com.dortatra.wcl.AESCrypt;
import com.calmetra.wmc.WmcApplication;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * ConfigUtils class
 */
public class ConfigUtils {
    /**
     * Local config password
     */
    private static final String LOCAL_CONFIG_PASSWORD = "<local-config-password>";
    /**
     * Config xml file name
     */
    private static final String CONFIG_XML = "config.xml";
    /**
     * Config cfg file name
     */
    private static final String CONFIG_CFG = "config.cfg";

    /**
     * Get config path
     *
     * @param context Context
     * @return File path
     */
    public static String getConfigPath(final Context context) {
        String filePath;
        File file = getConfigCfgFile(context);
        // config.cfg takes precedence over config.xml when both exist. The same rule is used in
        // getConfigFile and getConfigStream.
        if (file != null && file.exists()) {
            filePath = getConfigCfgPath(context);
        } else {
            filePath = getConfigXmlPath(context);
        }
        return filePath;
    }

    /**
     * Get config xml file path
     *
     * @param context Context
     * @return File path
     */
    private static String getConfigXmlPath(Context context) {
        return context.getFilesDir().getAbsolutePath() + "/" + CONFIG_XML;
    }

    /**
     * Get config cfg file path
     *
     * @param context Context
     * @return File path
     */
    private static String getConfigCfgPath(Context context) {
        return context.getFilesDir().getAbsolutePath() + "/" + CONFIG_CFG;
    }

    /**
     * Get config file
     *
     * @param context Context
     * @return File
     */
    public static File getConfigFile(Context context) {
        File file = getConfigCfgFile(context);
        if (file == null || !file.exists()) {
            file = getConfigXmlFile(context);
        }
        return file;
    }

    /**
     * Get xml file
     *
     * @param context Context
     * @return File
     */
    private static File getConfigXmlFile(Context context) {
        return new File(getConfigXmlPath(context));
    }

    /**
     * Get cfg file
     *
     * @param context Context
     * @return File
     */
    private static File getConfigCfgFile(Context context) {
        return new File(getConfigCfgPath(context));
    }

    /**
     * Remove config file
     *
     * @param context Context
     */
    public static void removeConfigFile(Context context) {
        // Both forms are removed because either one may be the active config.
        removeFile(getConfigXmlFile(context));
        removeFile(getConfigCfgFile(context));
    }

    /**
     * Get config stream
     *
     * @param context Context
     * @return InputStream
     * @throws IOException
     */
    public static InputStream getConfigStream(Context context) throws IOException {
        File configFile = getConfigCfgFile(context);
        InputStream configSteam;
        // config.cfg is decrypted whole into memory, while config.xml is streamed from disk.
        // Either way the caller must close the stream.
        if (configFile.exists()) {
            byte[] bytes = decodeFile(configFile);
            configSteam = new ByteArrayInputStream(bytes);
        } else {
            configFile = getConfigXmlFile(context);
            configSteam = new FileInputStream(configFile);
        }
        return configSteam;
    }

    /**
     * Decode file
     *
     * @param configFile File
     * @return byte[]
     */
    private static byte[] decodeFile(File configFile) {
        return AESCrypt.decryptFileToArray(configFile.getAbsolutePath(), getLocalConfigPassword());
    }

    /**
     * Encode file
     *
     * @param decodedFilePath Decoded file path
     * @param encodedFilePath Output file path
     * @return True if it was possible to encode a file, false otherwise
     */
    private static boolean encodeFile(final String decodedFilePath, final String encodedFilePath) {
        return AESCrypt.encryptFile(decodedFilePath, encodedFilePath, getLocalConfigPassword());
    }

    /**
     * Remove file
     *
     * @param file File
     */
    private static void removeFile(File file) {
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Get config stream from an asset, decoding it if it is not a plain xml file
     */
    public static InputStream getConfigStreamFromAssets(Context context, String assetPath) throws IOException {
        InputStream isConfig;
        isConfig = context.getAssets().open(assetPath);

        // Only an asset name ending in .xml, case-insensitive, is returned as a plain stream. Any
        // other extension is treated as encrypted. Locale.US keeps the lowercasing independent of
        // the device language.
        if (!assetPath.toLowerCase(Locale.US).endsWith(".xml")) {
            // The decrypt call takes a file path, so the asset is first copied to a temporary
            // file, and that file is deleted after decoding.
            File inputFile = saveToFile(isConfig, ".cfg");
            if (inputFile.exists()) {
                //If ecrypted option activated, it will decode file in memory.
                isConfig = new ByteArrayInputStream(ConfigUtils.decodeFile(inputFile));

                //After reading the File from memory, the file is deleted
                inputFile.delete();
            } else {
                // Null is returned when the temporary copy is missing, so callers must handle a
                // null stream.
                isConfig = null;
            }
        }

        return isConfig;
    }

    /**
     * Temporary file used to be decoded
     *
     * @param inputStream InputStream for file
     * @param extension   The extension of the temp file
     */
    private static File saveToFile(InputStream inputStream, final String extension) throws IOException {
        // The file is created in the app's files directory with a generated name. The caller owns
        // it and must delete it.
        File file = File.createTempFile("temp-file-name", extension, WmcApplication.getContext().getFilesDir());
        FileOutputStream output = null;
        try {
            output = new FileOutputStream(file);
            byte[] buffer = new byte[1024];
            int length;
            while ((length = inputStream.read(buffer)) != -1) {
                output.write(buffer, 0, length);
            }
        } finally {
            if (output != null) {
                output.close();
            }
            // The input stream is closed here too, so callers must not use it after this returns.
            inputStream.close();
        }
        return file;
    }

    /**
     * Save config
     *
     * @param context        Context
     * @param configResponse Configuration response
     * @return Saved config file
     */
    public static String saveConfig(Context context, String configResponse) throws IOException {
        // An encrypted config.cfg is written when the password is non-empty. Otherwise a plain
        // config.xml is written.
        boolean isEncrypted = !TextUtils.isEmpty(getLocalConfigPassword());
        String newConfigFilePath = getConfigXmlPath(context);
        if (isEncrypted) {
            newConfigFilePath = getConfigCfgPath(context);
        }

        // getBytes uses the platform default charset.
        byte[] data = configResponse.getBytes();

        if (isEncrypted) {
            // Encryption also works on paths, so the plaintext goes through a temporary file. That
            // file is deleted whether or not encryption succeeded.
            File tempFile = saveToFile(new ByteArrayInputStream(data), ".xml");
            if (!encodeFile(tempFile.getAbsolutePath(), newConfigFilePath)) {
                // A null return tells the caller the encrypted file could not be written.
                newConfigFilePath = null;
            }

            tempFile.delete();
        } else {
            // Overwrites any existing file at this path.
            saveFile(newConfigFilePath, data);
        }

        return newConfigFilePath;
    }

    /**
     * Save file
     *
     * @param configFilePath Config file path
     * @param content        Config content
     */
    private static void saveFile(final String configFilePath, final byte[] content) throws IOException {
        FileOutputStream output = null;
        try {
            output = new FileOutputStream(configFilePath);
            output.write(content, 0, content.length);
        } finally {
            if (output != null) {
                output.close();
            }
        }
    }

    /**
     * Get local config password
     */
    public static String getLocalConfigPassword() {
        return LOCAL_CONFIG_PASSWORD;
    }
}
