package com.calmetra.wmc.contentshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;

import com.calmetra.wmc.JoynService;
import com.calmetra.wmc.calls.ui.CallsCsDialog;
import com.dortatra.wcl.standin.Network;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

/** An image offered during a cellular call: the call's share pop-up gives way to the incoming share screen. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = com.calmetra.wmc.calls.CallsTestApp.class)
public class IncomingShareDuringCellularCallTest {

    private static final String PEER = "912345678";

    @Test
    public void incomingImageShareOpensTheIncomingShareScreen() throws Exception {
        ServiceController<JoynService> service = CellularCalls.startService();
        // the phone's own call screen is in front, as during a cellular call
        CellularCalls.front(CellularCalls.IN_CALL_SCREEN);
        CellularCalls.start(PEER);
        try {
            // the peer's capabilities come with the call: the share pop-up shows over the call screen
            CellularCalls.waitFor("share pop-up shown", () -> {
                Dialog d = ShadowDialog.getLatestDialog();
                return d instanceof CallsCsDialog && ((CallsCsDialog) d).isDialogVisible();
            });

            java.io.File picture = new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), "offered.png");
            java.nio.file.Files.write(picture.toPath(), new byte[]{1, 2, 3});
            int id = Network.incomingImageShare(PEER, picture.getPath()).getId();
            Intent started = CellularCalls.startedShareScreen();
            assertEquals(id, started.getIntExtra("pt.vodafone.ephoneonenet.intent.extra.EXTRA_SHARE_ID", -1));
            assertEquals(ContentShareUtils.ContentShareType.IMAGE, started.getSerializableExtra("pt.vodafone.ephoneonenet.intent.extra.EXTRA_SHARED_TYPE"));
            assertEquals(ContentShareUtils.ContentShareDirection.INCOMING, started.getSerializableExtra("pt.vodafone.ephoneonenet.intent.extra.EXTRA_SHARED_DIRECTION"));
            assertTrue(Network.uri(PEER).equals(started.getSerializableExtra("pt.vodafone.ephoneonenet.intent.extra.EXTRA_CALL_URI")));
        } finally {
            CellularCalls.end(PEER);
            service.destroy();
        }
    }
}
