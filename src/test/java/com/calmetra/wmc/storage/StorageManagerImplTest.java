package com.calmetra.wmc.storage;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The storage manager's work on the user's files.
 */
@RunWith(RobolectricTestRunner.class)
public class StorageManagerImplTest {

    /** With the card out no smaller copy can be made: the photo goes as it is, and stays on the phone. */
    @Test
    public void aPhotoTooBigForAnMmsIsKeptWhenNoSmallerCopyCanBeMade() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        File photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "photo.jpg");
        FileOutputStream out = new FileOutputStream(photo);
        out.write(new byte[2000]);
        out.close();

        assertEquals(photo.getAbsolutePath(), StorageManager.getInstance().resizeImageMMS(photo, 1000));
        assertTrue("the photo was deleted", photo.exists());
        assertEquals(2000, photo.length());
    }
}
