package com.calmetra.wmc.sketch;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.calmetra.wmc.sketch.ui.SavePicture;
import com.calmetra.wmc.sketch.ui.Sketch;
import com.calmetra.wmc.utils.IntentCreator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A sketch drawn on an empty page goes to be saved as a picture, and the saved picture goes back for sending.
 */
@RunWith(RobolectricTestRunner.class)
public class SketchSaveTest {

    private static void waitFor(Activity activity, java.util.concurrent.Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200 && !done.call(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void emptySketchIsSavedAndReturned() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        final Sketch sketch = Robolectric.buildActivity(Sketch.class,
                IntentCreator.Multimedia.startSketch(RuntimeEnvironment.getApplication(), "")).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        sketch.onClickSave();
        final ShadowActivity shadowSketch = shadowOf(sketch);
        final ShadowActivity.IntentForResult[] save = new ShadowActivity.IntentForResult[1];
        waitFor(sketch, () -> (save[0] = shadowSketch.getNextStartedActivityForResult()) != null);
        assertNotNull(save[0]);
        assertEquals(19, save[0].requestCode);

        // the sketch hands SavePicture its layers and the page it was drawn on
        Intent save0 = save[0].intent;
        assertEquals(SavePicture.class.getName(), save0.getComponent().getClassName());
        assertNotNull(save0.getStringExtra("imagesInfo"));
        String photoName = save0.getStringExtra("photoName");
        assertTrue(new File(sketch.getFilesDir(), photoName).length() > 0);

        // what SavePicture hands back goes back to the chat
        Intent saved = new Intent().putExtra("pt.vodafone.ephoneonenet.intent.extra.FILE_PATH", "/sdcard/Sketch/Sketch/x.png");
        shadowSketch.receiveResult(save0, Activity.RESULT_OK, saved);
        assertTrue(sketch.isFinishing());
        assertEquals("/sdcard/Sketch/Sketch/x.png", shadowSketch.getResultIntent().getStringExtra("pt.vodafone.ephoneonenet.intent.extra.FILE_PATH"));
    }
}
