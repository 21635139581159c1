package com.calmetra.wmc.sketch;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcel;
import android.text.format.DateFormat;

import com.calmetra.wmc.sketch.ui.SavePicture;
import com.calmetra.wmc.sketch.ui.Sketch;
import com.calmetra.wmc.utils.IntentCreator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageView;
import pt.vodafone.ephoneonenet.R;

import static com.calmetra.wmc.chats.ChatsTestSupport.clientUpWithStorage;
import static com.calmetra.wmc.chats.ChatsTestSupport.closeAll;
import static com.calmetra.wmc.chats.ChatsTestSupport.dropCapabilitiesManager;
import static com.calmetra.wmc.contacts.ContactsTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The sketch editor's own state.
 */
@RunWith(RobolectricTestRunner.class)
public class SketchTest {

    private final List<ActivityController<?>> mOpened = new ArrayList<ActivityController<?>>();

    @Before
    public void setUp() {
        dropCapabilitiesManager();
        clientUpWithStorage();
    }

    @After
    public void tearDown() {
        closeAll(mOpened);
        dropCapabilitiesManager();
    }

    private Sketch opened(ActivityController<Sketch> editor, Bundle state) throws Exception {
        mOpened.add(editor);
        editor.create(state).start();
        if (state != null) {
            editor.restoreInstanceState(state);
        }
        editor.postCreate(state).resume().visible().windowFocusChanged(true);
        final Sketch sketch = editor.get();
        final GPUImageView preview = (GPUImageView) sketch.findViewById(R.id.gpuimage_preview);
        waitFor("the photo in the preview", () -> preview.getDrawable() != null);
        // the loading dialog goes, and the editor has the focus again
        editor.windowFocusChanged(true);
        return sketch;
    }

    @Test
    public void balloonsAreKeptWhenTheEditorIsRestoredInANewProcess() throws Exception {
        File photo = PhotoEffectToChatTest.redPhoto();

        ActivityController<Sketch> editor = Robolectric.buildActivity(Sketch.class,
                IntentCreator.Multimedia.startSketch(RuntimeEnvironment.getApplication(), photo.getPath()));
        Sketch sketch = opened(editor, null);
        Bitmap balloon = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        balloon.eraseColor(Color.WHITE);
        sketch.loadBalloon(balloon, "balloon");
        sketch.loadBalloon(balloon.copy(Bitmap.Config.ARGB_8888, true), "balloon2");

        // the process goes while the editor is in the background: its saved state comes back parcelled
        Bundle state = new Bundle();
        editor.saveInstanceState(state);
        editor.pause().stop().destroy();
        Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Bundle kept = parcel.readBundle(Sketch.class.getClassLoader());
        parcel.recycle();

        Sketch restored = opened(Robolectric.buildActivity(Sketch.class,
                IntentCreator.Multimedia.startSketch(RuntimeEnvironment.getApplication(), photo.getPath())), kept);
        LayerManager layers = restored.getLayerManager();
        assertEquals(1, layers.getTotalComponentCount());
        assertNotNull(layers.getEditableComponent());
        assertEquals(40, layers.getEditableComponentImageWidth());
        // the balloon being edited can still be pinched larger
        float scale = layers.getEditableComponentScale();
        layers.updateScaleEditableComponent(scale * 1.2f);
        assertEquals(scale * 1.2f, layers.getEditableComponentScale(), 0.001f);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPhotoThatCannotBeOpenedLeavesNoLoadingDialog() throws Exception {
        File missing = new File(RuntimeEnvironment.getApplication().getFilesDir(), "gone.png");

        ActivityController<Sketch> editor = Robolectric.buildActivity(Sketch.class,
                IntentCreator.Multimedia.startSketch(RuntimeEnvironment.getApplication(), missing.getPath()));
        mOpened.add(editor);
        editor.setup().windowFocusChanged(true);
        final Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof ProgressDialog);
        waitFor("the loading dialog gone", () -> !loading.isShowing());
    }

    @Test
    @Config(shadows = PhotoEffectToChatTest.BitmapCopies.class)
    public void aPictureSavedEarlierAtTheSameTimeOfDayIsKept() throws Exception {
        File photo = PhotoEffectToChatTest.redPhoto();
        // pictures saved twelve hours ago, at the times of day of this save, are in the gallery folder
        File folder = new File(Environment.getExternalStorageDirectory(), "Sketch/Sketch");
        folder.mkdirs();
        List<File> earlier = new ArrayList<File>();
        for (int s = 0; s < 3; s++) {
            File picture = new File(folder, DateFormat.format("MM-dd-yy hh-mm-ss", System.currentTimeMillis() + s * 1000L) + ".png");
            FileOutputStream earlierOut = new FileOutputStream(picture);
            earlierOut.write(1);
            earlierOut.close();
            earlier.add(picture);
        }

        Intent toSave = new Intent(RuntimeEnvironment.getApplication(), SavePicture.class);
        toSave.putExtra("imagesInfo", new LayerManager().toJSONObject().toString());
        toSave.putExtra("drawInfo", new Draw());
        toSave.putExtra("photoName", photo.getName());
        ActivityController<SavePicture> saving = Robolectric.buildActivity(SavePicture.class, toSave).setup();
        mOpened.add(saving);
        final SavePicture saver = saving.get();
        waitFor("the picture saved", () -> saver.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(saver).getResultCode());
        File saved = new File(shadowOf(saver).getResultIntent().getStringExtra("pt.vodafone.ephoneonenet.intent.extra.FILE_PATH"));
        assertTrue(saved.length() > 1);
        for (File picture : earlier) {
            assertEquals(1, picture.length());
        }
    }
}
