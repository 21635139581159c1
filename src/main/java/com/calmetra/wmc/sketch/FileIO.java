/*
 * Declares stream access to bundled assets, to plain file paths and to a given Context's internal
 * storage, for both reading and writing; opening any stream may throw IOException.
 */
package com.calmetra.wmc.sketch;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface FileIO {
    public InputStream readAsset(String fileName) throws IOException;

    public InputStream readFile(String fileName) throws IOException;

    public FileOutputStream writeFileInternalStorage(Context context, String fileName) throws IOException;

    public FileInputStream readFileInternalStorage(Context context, String fileName) throws IOException;

    public OutputStream writeFile(String fileName) throws IOException;
}
