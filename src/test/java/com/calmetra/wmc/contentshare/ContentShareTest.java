package com.calmetra.wmc.contentshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.provider.MediaStore;

import com.calmetra.wmc.calls.CallsManager;
import com.calmetra.wmc.calls.entities.WmcCall;
import com.calmetra.wmc.chats.ChatsTestSupport;
import com.calmetra.wmc.contentshare.cb.IImageShareCallback;
import com.calmetra.wmc.contentshare.cb.ILocationShareCallback;
import com.calmetra.wmc.contentshare.cb.IVideoShareCallback;
import com.calmetra.wmc.contentshare.ui.CallsContentShareActivity;
import com.calmetra.wmc.control.ControlManager;
import com.calmetra.wmc.media.standin.MediaStoreStandIn;
import com.calmetra.wmc.utils.IntentCreator;
import com.dortatra.wcl.GeolocationAPI;
import com.dortatra.wcl.ImageShareAPI;
import com.dortatra.wcl.standin.Network;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Content share during a cellular call. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = com.calmetra.wmc.calls.CallsTestApp.class)
public class ContentShareTest {

    private static final String PEER = "912345678";

    private org.robolectric.android.controller.ActivityController<CallsContentShareActivity> screen;

    private static void settle() {
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(10));
    }

    @Before
    public void setUp() {
        Network.config("/application/services/rcsipvoicecallauth", "1");
        ControlManager.getInstance().initialize();
        settle();
        CallsManager.getInstance();
        MediaStoreStandIn.install();
        // during a cellular call the app polls the phone's front screen: here the share screen is in front
        CellularCalls.front(CallsContentShareActivity.class.getName());
    }

    /** The share screen and the cellular call a test started end with it. */
    @After
    public void tearDown() throws Exception {
        CellularCalls.end(PEER);
        if (screen != null) screen.pause().stop().destroy();
    }

    @Test
    public void cellularCallOpensTheContentShareScreen() throws Exception {
        CellularCalls.start(PEER);

        screen = Robolectric.buildActivity(CallsContentShareActivity.class,
                IntentCreator.Calls.startOutgoingContentShare(RuntimeEnvironment.getApplication(), Network.uri(PEER), ContentShareUtils.ContentShareType.IMAGE))
                .setup();
        assertFalse(screen.get().isFinishing());

        CellularCalls.end(PEER);
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void shareScreenTurnedDuringACellularCallStaysOpen() throws Exception {
        CellularCalls.start(PEER);
        screen = Robolectric.buildActivity(CallsContentShareActivity.class,
                IntentCreator.Calls.startOutgoingContentShare(RuntimeEnvironment.getApplication(), Network.uri(PEER), ContentShareUtils.ContentShareType.IMAGE))
                .setup();
        settle();
        screen.recreate();
        assertFalse(screen.get().isFinishing());
    }

    /** Opens the share screen for an image during a cellular call and picks the item of the options it offers. */
    private ShadowActivity.IntentForResult shareImage(int item) throws Exception {
        // the phone's storage is there (the share's resized copy and thumbnail go to its temporary folder)
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        com.calmetra.wmc.storage.StorageManager.getInstance().initializeDirectoriesToStore();
        CellularCalls.start(PEER);
        screen = Robolectric.buildActivity(CallsContentShareActivity.class,
                IntentCreator.Calls.startOutgoingContentShare(RuntimeEnvironment.getApplication(), Network.uri(PEER), ContentShareUtils.ContentShareType.IMAGE))
                .setup();
        settle();
        ChatsTestSupport.choose("Image Share options", screen.get().getString(item));
        return shadowOf(screen.get()).getNextStartedActivityForResult();
    }

    /** A picture as the phone stores it. */
    private static void writePicture(java.io.OutputStream out) throws Exception {
        try {
            android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
    }

    /** The peer accepts after 1 s and the image goes across: the bar shows half of it sent, then the picture. */
    private void sentToThePeerAndShown() {
        com.calmetra.wmc.contentshare.ui.CallsContentShareFragment fragment = null;
        for (android.support.v4.app.Fragment f : screen.get().getSupportFragmentManager().getFragments()) {
            if (f instanceof com.calmetra.wmc.contentshare.ui.CallsContentShareFragment) fragment = (com.calmetra.wmc.contentshare.ui.CallsContentShareFragment) f;
        }
        android.view.View view = fragment.getView();
        android.widget.ProgressBar bar = (android.widget.ProgressBar) view.findViewById(pt.vodafone.ephoneonenet.R.id.pb_content_share_progressbar);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1100));
        assertEquals(android.view.View.VISIBLE, bar.getVisibility());
        assertEquals(50, bar.getProgress());
        settle();

        assertEquals(android.view.View.VISIBLE, view.findViewById(pt.vodafone.ephoneonenet.R.id.iv_shared_picture).getVisibility());
        assertNotNull(((android.widget.ImageView) view.findViewById(pt.vodafone.ephoneonenet.R.id.iv_shared_picture)).getDrawable());
        assertEquals(android.view.View.INVISIBLE, bar.getVisibility());
    }

    @Test
    public void photoTakenDuringACellularCallIsSentAndShown() throws Exception {
        ShadowActivity.IntentForResult toCamera = shareImage(pt.vodafone.ephoneonenet.R.string.chat_share_photo);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, toCamera.intent.getAction());

        // the phone's camera writes the picture where it was asked to and answers OK
        android.net.Uri output = toCamera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        writePicture(RuntimeEnvironment.getApplication().getContentResolver().openOutputStream(output));
        shadowOf(screen.get()).receiveResult(toCamera.intent, android.app.Activity.RESULT_OK, null);
        sentToThePeerAndShown();
    }

    @Test
    public void imageFilePickedDuringACellularCallIsSentAndShown() throws Exception {
        // a picture on the phone, in its media store
        java.io.File picture = new java.io.File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_PICTURES), "beach.png");
        picture.getParentFile().mkdirs();
        writePicture(new java.io.FileOutputStream(picture));
        android.net.Uri stored = MediaStore.scanFile(RuntimeEnvironment.getApplication().getContentResolver(), picture);

        ShadowActivity.IntentForResult toGallery = shareImage(pt.vodafone.ephoneonenet.R.string.chat_share_image_file);
        // the gallery answers with the picture picked
        shadowOf(screen.get()).receiveResult(toGallery.intent, android.app.Activity.RESULT_OK, new android.content.Intent().setData(stored));
        sentToThePeerAndShown();
    }

    @Test
    public void shareProgressIsPassedOnWithItsIdAsTotalThenTransferred() throws Exception {
        final List<long[]> seen = new ArrayList<>();
        java.lang.reflect.InvocationHandler record = (proxy, m, args) -> {
            if (m.getName().startsWith("onEvent") && m.getName().endsWith("Progress")) {
                seen.add(new long[]{(Integer) args[0], (Long) args[1], (Long) args[2]});
            }
            return null;
        };
        ContentShareManager.getInstance().subscribeImageShareChanges((IImageShareCallback) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class[]{IImageShareCallback.class}, record));
        ContentShareManager.getInstance().subscribeLocationShareChanges((ILocationShareCallback) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class[]{ILocationShareCallback.class}, record));

        // image share 7 and location share 8 are the shares being received (progress of an untracked id is dropped)
        ((ImageShareWorker) worker("mImageShareWorker")).setImageShareIncomingId(7);
        ((LocationShareWorker) worker("mLocationShareWorker")).setLocationShareIncomingId(8);
        // the native layer reports 25 of 100 bytes sent: image share 7 (id, transferred, total), then
        // location share 8 (id, method mask, transferred, total)
        for (Object cb : subscribers(ImageShareAPI.class, "s_imageShareProgressEventSubscriptions")) {
            ((ImageShareAPI.EventImageShareProgressCallback) cb).onEventImageShareProgress(7, 25, 100);
        }
        for (Object cb : subscribers(GeolocationAPI.class, "locationProgressEventSubscriptions")) {
            ((GeolocationAPI.EventLocationProgressCallback) cb).onEventLocationProgress(8, 2, 25, 100);
        }
        ((ImageShareWorker) worker("mImageShareWorker")).setImageShareIncomingId(-1);
        ((LocationShareWorker) worker("mLocationShareWorker")).setLocationShareIncomingId(-1);
        assertEquals(2, seen.size());
        for (int i = 0; i < 2; i++) {
            assertEquals(7 + i, seen.get(i)[0]);
            assertEquals(25, ContentShareUtils.GeneralUtils.calculateContentShareProgress(seen.get(i)[1], seen.get(i)[2]));
        }
    }

    /** A listener that records the first argument of each call of the named method. */
    private <T> T recorder(Class<T> type, final String method, final List<Object> seen) {
        return type.cast(Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{type}, (proxy, m, args) -> {
            if (m.getName().equals("equals")) return proxy == args[0];
            if (m.getName().equals("hashCode")) return System.identityHashCode(proxy);
            if (m.getName().equals(method)) seen.add(args[0]);
            return null;
        }));
    }

    @Test
    public void progressOfAShareNoOneTracksIsNotPassedOn() throws Exception {
        List<Object> seen = new ArrayList<>();
        ContentShareManager.getInstance().subscribeImageShareChanges(recorder(IImageShareCallback.class, "onEventImageShareProgress", seen));
        ContentShareManager.getInstance().subscribeLocationShareChanges(recorder(ILocationShareCallback.class, "onEventLocationProgress", seen));
        // no share is going on, yet the native layer reports progress of image share 9 and location share 9
        for (Object cb : subscribers(ImageShareAPI.class, "s_imageShareProgressEventSubscriptions")) {
            ((ImageShareAPI.EventImageShareProgressCallback) cb).onEventImageShareProgress(9, 25, 100);
        }
        for (Object cb : subscribers(GeolocationAPI.class, "locationProgressEventSubscriptions")) {
            ((GeolocationAPI.EventLocationProgressCallback) cb).onEventLocationProgress(9, 2, 25, 100);
        }
        assertEquals(0, seen.size());
    }

    @Test
    public void videoShareRemotePositionReportedTwiceIsPassedOnOnce() throws Exception {
        List<Object> seen = new ArrayList<>();
        ContentShareManager.getInstance().subscribeVideoShareChanges(recorder(IVideoShareCallback.class, "onRemoteUpdate", seen));
        VideoShareWorker video = (VideoShareWorker) worker("mVideoShareWorker");
        video.setVideoShareIncomingId(5);   // a video share is being received
        video.onRemoteUpdate(10, 200, 20, 300);
        video.onRemoteUpdate(10, 200, 20, 300);
        video.setVideoShareIncomingId(-1);
        assertEquals(1, seen.size());
    }

    @Test
    public void tapThatMovesFarSidewaysIsNotSoft() {
        assertFalse(ContentShareUtils.GeneralUtils.wasSoftTap(400, 100, 100, 100));
    }

    private static Object worker(String field) throws Exception {
        Field f = ContentShareManagerImpl.class.getDeclaredField(field);
        f.setAccessible(true);
        return f.get(ContentShareManager.getInstance());
    }

    private static java.util.Set<?> subscribers(Class<?> api, String field) throws Exception {
        Field f = api.getDeclaredField(field);
        f.setAccessible(true);
        return ((Map<?, ?>) f.get(null)).keySet();
    }
}
