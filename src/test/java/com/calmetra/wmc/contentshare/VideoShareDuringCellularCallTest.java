package com.calmetra.wmc.contentshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.calmetra.wmc.JoynService;
import com.calmetra.wmc.calls.ui.CallsCsDialog;
import com.calmetra.wmc.contentshare.ui.CallsContentShareActivity;
import com.dortatra.wcl.standin.Network;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import pt.vodafone.ephoneonenet.R;

/** Video share during a cellular call: offered on the call's pop-up as the peer can take it, started, accepted, shown. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = com.calmetra.wmc.calls.CallsTestApp.class)
public class VideoShareDuringCellularCallTest {

    private static final String PEER = "912345678";

    @Test
    public void videoSharedFromTheCallPopUpIsAcceptedAndShown() throws Exception {
        ServiceController<JoynService> service = CellularCalls.startService();
        CellularCalls.front(CellularCalls.IN_CALL_SCREEN);
        CellularCalls.start(PEER);
        ActivityController<CallsContentShareActivity> screen = null;
        try {
            // the capabilities exchanged as the call connected offer video share on the pop-up
            ImageView[] video = new ImageView[1];
            CellularCalls.waitFor("video share offered", () -> {
                Dialog d = ShadowDialog.getLatestDialog();
                if (!(d instanceof CallsCsDialog) || !((CallsCsDialog) d).isDialogVisible()) return false;
                video[0] = (ImageView) d.findViewById(R.id.iv_cs_incoming_share_video);
                return video[0].getDrawable() != null && shadowOf(video[0].getDrawable()).getCreatedFromResId() == R.drawable.ph_icon_green;
            });
            video[0].performClick();
            Intent share = CellularCalls.startedShareScreen();
            assertEquals(ContentShareUtils.ContentShareType.VIDEO, share.getSerializableExtra("pt.vodafone.ephoneonenet.intent.extra.EXTRA_SHARED_TYPE"));
            assertEquals(ContentShareUtils.ContentShareDirection.OUTGOING, share.getSerializableExtra("pt.vodafone.ephoneonenet.intent.extra.EXTRA_SHARED_DIRECTION"));

            // the share screen comes to the front and starts the video share; the peer accepts it
            CellularCalls.front(CallsContentShareActivity.class.getName());
            screen = Robolectric.buildActivity(CallsContentShareActivity.class, share).setup();
            View glView = screen.get().findViewById(R.id.gl_surface_big);
            CellularCalls.waitFor("outgoing video shown", () ->
                    ContentShareUtils.VideoShareUtils.isOutgoingVideoShareActive() && glView.isShown());

            // the call's end ends the share and closes the screen
            CellularCalls.end(PEER);
            assertTrue(screen.get().isFinishing());
            assertFalse(ContentShareUtils.VideoShareUtils.isOutgoingVideoShareActive());
        } finally {
            CellularCalls.end(PEER);
            if (screen != null) screen.pause().stop().destroy();
            service.destroy();
        }
    }
}
