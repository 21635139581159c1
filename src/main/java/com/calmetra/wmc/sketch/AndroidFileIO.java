package com.calmetra.wmc.sketch;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads the sketch assets (stickers, balloons, backgrounds) and keeps the sketch files.
 */
public class AndroidFileIO implements FileIO {

    private final AssetManager assets;

    public AndroidFileIO(AssetManager assets) {
        this.assets = assets;
    }

    @Override
    public InputStream readAsset(String fileName) throws IOException {
        return assets.open(fileName);
    }

    @Override
    public InputStream readFile(String fileName) throws IOException {
        return new FileInputStream(fileName);
    }

    @Override
    public FileOutputStream writeFileInternalStorage(Context context, String fileName) throws IOException {
        return context.openFileOutput(fileName, Context.MODE_PRIVATE);
    }

    @Override
    public FileInputStream readFileInternalStorage(Context context, String fileName) throws IOException {
        return context.openFileInput(fileName);
    }

    @Override
    public OutputStream writeFile(String fileName) throws IOException {
        File parent = new File(fileName).getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        return new FileOutputStream(fileName);
    }
}
