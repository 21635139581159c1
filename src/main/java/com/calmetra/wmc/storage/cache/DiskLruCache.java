package com.calmetra.wmc.storage.cache;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Cache of files in a folder, limited to a total size: when an edit makes it larger, the entries
 * used least recently are deleted. Each entry has a key (letters, digits, '_' and '-', as made by
 * ImageCache.hashKeyForDisk) and valueCount values, each a file named key.index. An edit writes
 * temporary files that replace the entry only on commit, so a reader never sees half an entry.
 * The order of use survives a restart through the files' modification times.
 */
public final class DiskLruCache implements Closeable {

    private static final String TMP_SUFFIX = ".tmp";

    private final File mDirectory;

    private final int mValueCount;

    private final long mMaxSize;

    private long mSize = 0;

    /**
     * Keys with their total size, in access order: least recently used first
     */
    private final LinkedHashMap<String, Long> mEntries = new LinkedHashMap<String, Long>(0, 0.75f, true);

    private final Map<String, Editor> mEditors = new java.util.HashMap<String, Editor>();

    private boolean mClosed = false;

    private DiskLruCache(File directory, int valueCount, long maxSize) {
        mDirectory = directory;
        mValueCount = valueCount;
        mMaxSize = maxSize;
    }

    /**
     * Opens the cache in directory, creating the folder when needed and taking in the entries
     * already there.
     *
     * @param appVersion kept for the callers; entries of every version are read
     */
    public static DiskLruCache open(File directory, int appVersion, int valueCount, long maxSize)
            throws IOException {
        if (maxSize <= 0) {
            throw new IllegalArgumentException("maxSize <= 0");
        }
        if (valueCount <= 0) {
            throw new IllegalArgumentException("valueCount <= 0");
        }
        directory.mkdirs();
        if (!directory.isDirectory()) {
            throw new IOException("Not a directory: " + directory);
        }
        DiskLruCache cache = new DiskLruCache(directory, valueCount, maxSize);
        cache.readEntries();
        return cache;
    }

    private void readEntries() {
        File[] files = mDirectory.listFiles();
        if (files == null) {
            return;
        }
        // Oldest first, so that the access order starts as the order of last use
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        for (File file : files) {
            String name = file.getName();
            if (name.endsWith(TMP_SUFFIX)) {
                file.delete();
                continue;
            }
            int dot = name.lastIndexOf('.');
            if (dot <= 0) {
                continue;
            }
            String key = name.substring(0, dot);
            Long size = mEntries.get(key);
            mEntries.put(key, (size == null ? 0 : size) + file.length());
            mSize += file.length();
        }
        // An entry with a value missing was never committed whole
        for (Iterator<String> it = mEntries.keySet().iterator(); it.hasNext(); ) {
            String key = it.next();
            if (!isComplete(key)) {
                mSize -= deleteFiles(key);
                it.remove();
            }
        }
    }

    private boolean isComplete(String key) {
        for (int i = 0; i < mValueCount; i++) {
            if (!getCleanFile(key, i).exists()) {
                return false;
            }
        }
        return true;
    }

    private File getCleanFile(String key, int index) {
        return new File(mDirectory, key + "." + index);
    }

    private File getDirtyFile(String key, int index) {
        return new File(mDirectory, key + "." + index + TMP_SUFFIX);
    }

    private long deleteFiles(String key) {
        long freed = 0;
        for (int i = 0; i < mValueCount; i++) {
            File file = getCleanFile(key, i);
            freed += file.length();
            file.delete();
        }
        return freed;
    }

    private void checkNotClosed() {
        if (mClosed) {
            throw new IllegalStateException("cache is closed");
        }
    }

    private static void validateKey(String key) {
        if (key == null || !key.matches("[a-z0-9_-]{1,120}")) {
            throw new IllegalArgumentException("keys must match [a-z0-9_-]{1,120}: \"" + key + "\"");
        }
    }

    /**
     * @return a snapshot of the entry, or null when there is none. The entry becomes the most
     * recently used.
     */
    public synchronized Snapshot get(String key) throws IOException {
        checkNotClosed();
        validateKey(key);
        if (mEntries.get(key) == null) {
            return null;
        }
        InputStream[] ins = new InputStream[mValueCount];
        try {
            for (int i = 0; i < mValueCount; i++) {
                ins[i] = new FileInputStream(getCleanFile(key, i));
            }
        } catch (FileNotFoundException e) {
            // Deleted behind the cache's back
            for (InputStream in : ins) {
                closeQuietly(in);
            }
            mSize -= deleteFiles(key);
            mEntries.remove(key);
            return null;
        }
        long now = System.currentTimeMillis();
        for (int i = 0; i < mValueCount; i++) {
            getCleanFile(key, i).setLastModified(now);
        }
        return new Snapshot(ins);
    }

    /**
     * @return an editor of the entry, or null when another edit of it is in progress
     */
    public synchronized Editor edit(String key) throws IOException {
        checkNotClosed();
        validateKey(key);
        if (mEditors.containsKey(key)) {
            return null;
        }
        Editor editor = new Editor(key);
        mEditors.put(key, editor);
        return editor;
    }

    private synchronized void completeEdit(Editor editor, boolean success) throws IOException {
        String key = editor.mKey;
        if (mEditors.get(key) != editor) {
            throw new IllegalStateException("edit already completed");
        }
        mEditors.remove(key);
        if (success) {
            for (int i = 0; i < mValueCount; i++) {
                if (!getDirtyFile(key, i).exists()) {
                    // A value was not written: the edit can't make a whole entry
                    success = false;
                    break;
                }
            }
        }
        if (!success) {
            for (int i = 0; i < mValueCount; i++) {
                getDirtyFile(key, i).delete();
            }
            return;
        }
        Long old = mEntries.remove(key);
        if (old != null) {
            mSize -= old;
        }
        long size = 0;
        for (int i = 0; i < mValueCount; i++) {
            File dirty = getDirtyFile(key, i);
            File clean = getCleanFile(key, i);
            clean.delete();
            if (!dirty.renameTo(clean)) {
                throw new IOException("Unable to commit " + clean);
            }
            size += clean.length();
        }
        mEntries.put(key, size);
        mSize += size;
        trimToSize();
    }

    private void trimToSize() {
        Iterator<Map.Entry<String, Long>> it = mEntries.entrySet().iterator();
        while (mSize > mMaxSize && it.hasNext()) {
            Map.Entry<String, Long> eldest = it.next();
            if (mEditors.containsKey(eldest.getKey())) {
                continue;
            }
            deleteFiles(eldest.getKey());
            mSize -= eldest.getValue();
            it.remove();
        }
    }

    /**
     * Deletes the entry.
     *
     * @return true when there was one
     */
    public synchronized boolean remove(String key) throws IOException {
        checkNotClosed();
        validateKey(key);
        Long size = mEntries.remove(key);
        if (size == null) {
            return false;
        }
        deleteFiles(key);
        mSize -= size;
        return true;
    }

    /**
     * @return the bytes taken by the entries
     */
    public synchronized long size() {
        return mSize;
    }

    public File getDirectory() {
        return mDirectory;
    }

    public long getMaxSize() {
        return mMaxSize;
    }

    public synchronized boolean isClosed() {
        return mClosed;
    }

    /**
     * Every committed entry is already in its files: only the size limit is enforced again.
     */
    public synchronized void flush() throws IOException {
        checkNotClosed();
        trimToSize();
    }

    /**
     * Closes the cache; edits in progress are abandoned.
     */
    @Override
    public synchronized void close() throws IOException {
        if (mClosed) {
            return;
        }
        for (Editor editor : new ArrayList<Editor>(mEditors.values())) {
            editor.abort();
        }
        trimToSize();
        mClosed = true;
    }

    /**
     * Closes the cache and deletes all its files.
     */
    public void delete() throws IOException {
        close();
        File[] files = mDirectory.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
        synchronized (this) {
            mEntries.clear();
            mSize = 0;
        }
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // nothing to do
            }
        }
    }

    /**
     * The values of an entry as they were when get was called.
     */
    public final class Snapshot implements Closeable {

        private final InputStream[] mIns;

        private Snapshot(InputStream[] ins) {
            mIns = ins;
        }

        public InputStream getInputStream(int index) {
            return mIns[index];
        }

        @Override
        public void close() {
            for (InputStream in : mIns) {
                closeQuietly(in);
            }
        }
    }

    /**
     * Writes the values of an entry; they replace the entry's on commit.
     */
    public final class Editor {

        private final String mKey;

        private final List<OutputStream> mStreams = new ArrayList<OutputStream>();

        private Editor(String key) {
            mKey = key;
        }

        /**
         * @return a stream that writes the value at index
         */
        public OutputStream newOutputStream(int index) throws IOException {
            if (index < 0 || index >= mValueCount) {
                throw new IllegalArgumentException("index " + index);
            }
            OutputStream out = new FileOutputStream(getDirtyFile(mKey, index));
            mStreams.add(out);
            return out;
        }

        public void commit() throws IOException {
            closeStreams();
            completeEdit(this, true);
        }

        public void abort() throws IOException {
            closeStreams();
            completeEdit(this, false);
        }

        private void closeStreams() {
            for (OutputStream out : mStreams) {
                closeQuietly(out);
            }
            mStreams.clear();
        }
    }
}
