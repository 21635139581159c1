package com.calmetra.wmc.storage.cache;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/**
 * The chat previews are kept in a DiskLruCache: an entry committed is read back (also after the
 * cache is opened again), an aborted edit leaves nothing, and the least recently used entries go
 * when the cache grows past its size.
 */
public class DiskLruCacheTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static void put(DiskLruCache cache, String key, int size) throws Exception {
        DiskLruCache.Editor editor = cache.edit(key);
        OutputStream out = editor.newOutputStream(0);
        out.write(new byte[size]);
        editor.commit();
    }

    private static int length(DiskLruCache cache, String key) throws Exception {
        DiskLruCache.Snapshot snapshot = cache.get(key);
        InputStream in = snapshot.getInputStream(0);
        int n = 0;
        while (in.read() != -1) {
            n++;
        }
        snapshot.close();
        return n;
    }

    @Test
    public void entriesSurviveReopenAndOldestGoFirst() throws Exception {
        File dir = folder.newFolder("images");
        DiskLruCache cache = DiskLruCache.open(dir, 1, 1, 100);
        put(cache, "a", 40);
        put(cache, "b", 40);

        DiskLruCache.Editor aborted = cache.edit("c");
        aborted.newOutputStream(0).write(new byte[10]);
        aborted.abort();
        assertNull(cache.get("c"));

        assertEquals(40, length(cache, "a")); // a is now used more recently than b
        put(cache, "d", 40);                   // 120 > 100: b goes
        assertNull(cache.get("b"));
        assertNotNull(cache.get("a"));
        assertEquals(80, cache.size());
        cache.close();

        DiskLruCache reopened = DiskLruCache.open(dir, 1, 1, 100);
        assertEquals(40, length(reopened, "d"));
        assertEquals(80, reopened.size());
        reopened.delete();
        assertFalse(new File(dir, "d.0").exists());
    }
}
