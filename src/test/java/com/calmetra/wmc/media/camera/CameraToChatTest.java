package com.calmetra.wmc.media.camera;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.CamcorderProfile;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import com.calmetra.wmc.chats.ui.BaseChatFragment;
import com.calmetra.wmc.chats.ui.SingleChatActivity;
import com.calmetra.wmc.components.ActionBar;
import com.calmetra.wmc.dialogs.CustomDialogFragment;
import com.calmetra.wmc.dialogs.CustomDialogMenuItem;
import com.calmetra.wmc.media.standin.MediaStoreStandIn;
import com.calmetra.wmc.modules.Module;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.utils.IntentCreator;
import com.calmetra.wmc.utils.Utils;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.standin.Network;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import pt.vodafone.ephoneonenet.R;

import static com.calmetra.wmc.chats.ChatsTestSupport.choose;
import static com.calmetra.wmc.chats.ChatsTestSupport.clientUpWithStorage;
import static com.calmetra.wmc.chats.ChatsTestSupport.closeAll;
import static com.calmetra.wmc.chats.ChatsTestSupport.dropCapabilitiesManager;
import static com.calmetra.wmc.chats.ChatsTestSupport.queued;
import static com.calmetra.wmc.chats.ChatsTestSupport.sendComposed;
import static com.calmetra.wmc.chats.ChatsTestSupport.shownOnChatPage;
import static com.calmetra.wmc.contacts.ContactsTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A photo taken with the phone's camera from the chat's share menu (app_config.xml as shipped) comes back to the chat and
 * is sent; so are a photo and a video taken with the app's own camera screen (when app_config.xml switches it on), and
 * a photo deleted on that screen leaves the media store.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CameraToChatTest.CameraTakesAPicture.class, CameraToChatTest.RecorderWritesItsFile.class})
public class CameraToChatTest {

    /**
     * Robolectric's camera answers only the three-callback takePicture; the app calls the four-callback one.
     * This one takes a picture as the camera does: the shutter, then the JPEG of a small scene, on the main looper.
     */
    @Implements(android.hardware.Camera.class)
    public static class CameraTakesAPicture extends ShadowCamera {
        @RealObject private android.hardware.Camera mReal;

        @Implementation
        protected void takePicture(final android.hardware.Camera.ShutterCallback shutter, android.hardware.Camera.PictureCallback raw,
                android.hardware.Camera.PictureCallback postview, final android.hardware.Camera.PictureCallback jpeg) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (shutter != null) shutter.onShutter();
                    if (jpeg != null) jpeg.onPictureTaken(scene(), mReal);
                }
            });
        }

        static byte[] scene() {
            try {
                BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
                for (int y = 0; y < 48; y++) {
                    for (int x = 0; x < 64; x++) image.setRGB(x, y, x < 32 ? 0x3366cc : 0xcc9933);
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                ImageIO.write(image, "jpg", out);
                return out.toByteArray();
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Robolectric's recorder writes nothing; this one, as a phone's does, leaves the recording in its output file when it
     * is stopped or reset while recording: 2 s of 320x240 that the phone's media retriever can read a frame of.
     */
    @Implements(android.media.MediaRecorder.class)
    public static class RecorderWritesItsFile extends ShadowMediaRecorder {
        private void finish() {
            if (getState() != STATE_RECORDING || getOutputPath() == null) return;
            try {
                FileOutputStream out = new FileOutputStream(getOutputPath());
                out.write(new byte[4096]);
                out.close();
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
            ShadowMediaMetadataRetriever.addMetadata(getOutputPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
            ShadowMediaMetadataRetriever.addMetadata(getOutputPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
            ShadowMediaMetadataRetriever.addMetadata(getOutputPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
            ShadowMediaMetadataRetriever.addFrame(getOutputPath(), 1000000L, Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
        }

        @Implementation
        protected void stop() {
            finish();
            super.stop();
        }

        @Implementation
        protected void reset() {
            finish();
            super.reset();
        }
    }

    private static final String PEER = "+351912340301";
    private static final String[] CUSTOM_CAMERA = {"camera_photo_custom", "camera_video_custom"};
    private final List<ActivityController<?>> mOpened = new ArrayList<ActivityController<?>>();
    private final java.util.Map<String, String> mArguments = new java.util.HashMap<String, String>();
    private ActivityController<SingleChatActivity> mChat;
    private BaseChatFragment mFragment;

    private static java.util.Map<String, String> recentArguments() {
        for (Module module : ModuleManager.getInstance().getModules()) {
            if ("Recent".equals(module.getName())) return module.getArguments();
        }
        throw new AssertionError("no Recent module");
    }

    @Before
    public void setUp() {
        dropCapabilitiesManager();
        clientUpWithStorage();
        // a phone with a back camera and its media store
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        MediaStoreStandIn.install();
    }

    /** The chat uses the app's own camera screens (module arguments). */
    private void appsOwnCamera() {
        for (String name : CUSTOM_CAMERA) mArguments.put(name, recentArguments().put(name, "true"));
    }

    @After
    public void tearDown() {
        closeAll(mOpened);
        for (String name : mArguments.keySet()) {
            if (mArguments.get(name) == null) recentArguments().remove(name);
            else recentArguments().put(name, mArguments.get(name));
        }
        dropCapabilitiesManager();
    }

    /** Opens the chat and picks the item from its share menu; gives the camera's intent. */
    private ShadowActivity.IntentForResult shareFromChat(int item) throws Exception {
        mChat = Robolectric.buildActivity(SingleChatActivity.class,
                IntentCreator.Chat.openChat(RuntimeEnvironment.getApplication(), new URI("tel:" + PEER), false, false)).setup();
        mOpened.add(mChat);
        Network.settle();
        mFragment = (BaseChatFragment) mChat.get().getSupportFragmentManager().findFragmentById(R.id.fl_chat_fragment);

        mFragment.getFileTransferController().createShareDialog(mFragment.getShareFilter());
        waitFor("the share menu", () -> queued("File transfer options") != null);
        CustomDialogFragment share = queued("File transfer options");
        CustomDialogMenuItem picked = null;
        for (CustomDialogMenuItem option : share.getDialogParams().getItems()) {
            if (mChat.get().getString(item).equals(option.getMainText())) picked = option;
        }
        assertNotNull(picked);
        picked.getAction().onSelection(share);
        return shadowOf(mChat.get()).getNextStartedActivityForResult();
    }

    /** The camera's result back in the chat: the file waits in the composer, Send sends it. */
    private FileTransferInfo sendInTheChat(ShadowActivity.IntentForResult toCamera, android.content.Intent result) throws Exception {
        shadowOf(mChat.get()).receiveResult(toCamera.intent, Activity.RESULT_OK, result);
        // a file this small has no smaller sizes to offer
        sendComposed(mChat.get());

        List<FileTransferInfo> sent = shownOnChatPage(mFragment, FileTransferInfo.class);
        assertEquals(1, sent.size());
        assertEquals(FileTransferInfo.State.FT_STATE_DELIVERED, sent.get(0).getState());
        return sent.get(0);
    }

    /** How many pictures the phone's media store holds. */
    private static int storedPictures() {
        android.database.Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] {MediaStore.Images.Media._ID}, null, null, null);
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }

    @Test
    public void photoTakenWithThePhonesCameraIsSent() throws Exception {
        ShadowActivity.IntentForResult toCamera = shareFromChat(R.string.chat_share_photo);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, toCamera.intent.getAction());

        // the phone's camera writes the picture where it was asked to and answers OK
        Uri output = toCamera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (java.io.OutputStream out = RuntimeEnvironment.getApplication().getContentResolver().openOutputStream(output)) {
            out.write(CameraTakesAPicture.scene());
        }
        FileTransferInfo sent = sendInTheChat(toCamera, null);
        assertEquals(CameraTakesAPicture.scene().length, new File(sent.getFilePath()).length());
    }

    @Test
    public void photoTakenWithTheAppsCameraScreenIsDeletedOrSent() throws Exception {
        appsOwnCamera();
        ShadowActivity.IntentForResult toCamera = shareFromChat(R.string.chat_share_photo);
        assertEquals(CameraRecorderActivity.class.getName(), toCamera.intent.getComponent().getClassName());
        ActivityController<CameraRecorderActivity> camera = Robolectric.buildActivity(CameraRecorderActivity.class, toCamera.intent).setup();
        mOpened.add(camera);
        final CameraRecorderActivity screen = camera.get();
        shadowOf(Looper.getMainLooper()).idle();
        final View shoot = screen.findViewById(R.id.rl_camera_take_picture_button);
        final ActionBar top = (ActionBar) screen.findViewById(R.id.ab_actionbar_top);
        ActionBar bottom = (ActionBar) screen.findViewById(R.id.ab_actionbar_bottom);

        // a picture, then Delete: it leaves the media store and the live camera is back
        shoot.performClick();
        waitFor("the picture taken", () -> top.getVisibility() == View.VISIBLE);
        assertEquals(1, storedPictures());
        bottom.getActionView(0).findViewById(R.id.btn_actionbar_item).performClick();
        assertEquals(0, storedPictures());
        assertEquals(View.INVISIBLE, top.getVisibility());
        assertTrue(shoot.getVisibility() == View.VISIBLE && shoot.isEnabled());

        // another, then done: the picture goes back to the chat
        shoot.performClick();
        waitFor("the picture taken", () -> top.getVisibility() == View.VISIBLE);
        top.getActionView(top.getActionsNumber() - 1).findViewById(R.id.btn_actionbar_item).performClick();
        waitFor("the camera screen done", () -> screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Uri picture = shadowOf(screen).getResultIntent().getParcelableExtra("pt.vodafone.ephoneonenet.intent.extra.CAMERA_PICTURE");
        File photo = new File(Utils.getFilePath(screen, picture));
        assertTrue(photo.length() > 0);

        assertEquals(photo.getName(), new File(sendInTheChat(toCamera, shadowOf(screen).getResultIntent()).getFilePath()).getName());
    }

    @Test
    public void videoRecordedWithTheAppsCameraScreenIsSent() throws Exception {
        appsOwnCamera();
        // the phone's camera records at these qualities
        for (int quality : new int[] {CamcorderProfile.QUALITY_HIGH, CamcorderProfile.QUALITY_LOW}) {
            ShadowCamcorderProfile.addProfile(0, quality, ShadowCamcorderProfile.createProfile(0, quality,
                    MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264, 1000000, 30, 640, 480,
                    MediaRecorder.AudioEncoder.AAC, 64000, 44100, 1));
        }
        ShadowActivity.IntentForResult toCamera = shareFromChat(R.string.chat_share_video);
        assertEquals(CameraRecorderActivity.class.getName(), toCamera.intent.getComponent().getClassName());
        ActivityController<CameraRecorderActivity> camera = Robolectric.buildActivity(CameraRecorderActivity.class, toCamera.intent).setup();
        mOpened.add(camera);
        final CameraRecorderActivity screen = camera.get();
        shadowOf(Looper.getMainLooper()).idle();

        // record, then stop (the timer runs on the main looper meanwhile: it is only idled, not run to its end)
        View record = screen.findViewById(R.id.rl_camera_video_button);
        record.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        record.performClick();
        final ActionBar top = (ActionBar) screen.findViewById(R.id.ab_actionbar_top);
        assertEquals(View.VISIBLE, top.getVisibility());

        // done: the recording goes back to the chat
        top.getActionView(top.getActionsNumber() - 1).findViewById(R.id.btn_actionbar_item).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Uri video = shadowOf(screen).getResultIntent().getParcelableExtra("pt.vodafone.ephoneonenet.intent.extra.CAMERA_VIDEO");
        File recorded = new File(video.getPath());
        assertTrue(recorded.length() > 0);

        assertEquals(recorded.getName(), new File(sendInTheChat(toCamera, shadowOf(screen).getResultIntent()).getFilePath()).getName());
    }

    /** The phone's camera refuses the picture, as it does while it is busy. */
    @Implements(android.hardware.Camera.class)
    public static class CameraRefusesAPicture extends ShadowCamera {
        @Implementation
        protected void takePicture(android.hardware.Camera.ShutterCallback shutter, android.hardware.Camera.PictureCallback raw,
                android.hardware.Camera.PictureCallback postview, android.hardware.Camera.PictureCallback jpeg) {
            throw new RuntimeException("takePicture failed");
        }
    }

    @Test
    @Config(shadows = CameraRefusesAPicture.class)
    public void photoTheCameraRefusesIsReportedAndTheCameraIsBack() throws Exception {
        appsOwnCamera();
        ShadowActivity.IntentForResult toCamera = shareFromChat(R.string.chat_share_photo);
        ActivityController<CameraRecorderActivity> camera = Robolectric.buildActivity(CameraRecorderActivity.class, toCamera.intent).setup();
        mOpened.add(camera);
        shadowOf(Looper.getMainLooper()).idle();
        View shoot = camera.get().findViewById(R.id.rl_camera_take_picture_button);

        shoot.performClick();
        waitFor("the failure told", () -> queued("Camera failed") != null);
        choose("Camera failed", camera.get().getString(R.string.dialog_cancel));
        assertTrue(shoot.isEnabled());
    }

    /** The phone's recorder fails to start with a plain runtime error, as many do. */
    @Implements(android.media.MediaRecorder.class)
    public static class RecorderFailsToStart extends ShadowMediaRecorder {
        static android.hardware.Camera sCamera;

        @Implementation
        protected void setCamera(android.hardware.Camera camera) {
            sCamera = camera;
            super.setCamera(camera);
        }

        @Implementation
        protected void start() {
            throw new RuntimeException("start failed");
        }
    }

    @Test
    @Config(shadows = RecorderFailsToStart.class)
    public void videoThatFailsToStartReleasesTheCamera() throws Exception {
        appsOwnCamera();
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH, ShadowCamcorderProfile.createProfile(0, CamcorderProfile.QUALITY_HIGH,
                MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264, 1000000, 30, 640, 480,
                MediaRecorder.AudioEncoder.AAC, 64000, 44100, 1));
        ShadowActivity.IntentForResult toCamera = shareFromChat(R.string.chat_share_video);
        ActivityController<CameraRecorderActivity> camera = Robolectric.buildActivity(CameraRecorderActivity.class, toCamera.intent).setup();
        mOpened.add(camera);
        shadowOf(Looper.getMainLooper()).idle();

        camera.get().findViewById(R.id.rl_camera_video_button).performClick();
        assertTrue(shadowOf(RecorderFailsToStart.sCamera).isReleased());
    }

    /** Preview sizes where one is wider than the screen though not as tall: the preview is the one that fits. */
    @Test
    public void previewSizeFitsTheScreenBothWays() {
        android.hardware.Camera phone = android.hardware.Camera.open();
        android.hardware.Camera.Parameters parameters = phone.getParameters();
        phone.release();
        shadowOf(parameters).initSupportedPreviewSizes();
        shadowOf(parameters).addSupportedPreviewSize(1920, 700);
        shadowOf(parameters).addSupportedPreviewSize(960, 540);

        android.hardware.Camera.Size best = new CameraPhoto(null).getBestPreviewSize(parameters, 1280, 720, Camera.ASPECT_RATIO.WIDE);
        assertEquals(960, best.width);
        assertEquals(540, best.height);
    }
}
