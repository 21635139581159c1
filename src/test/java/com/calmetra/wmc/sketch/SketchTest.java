package com.calmetra.wmc.sketch;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcel;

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
        File photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "photo.png");
        Bitmap bitmap = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        FileOutputStream out = new FileOutputStream(photo);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();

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
}
