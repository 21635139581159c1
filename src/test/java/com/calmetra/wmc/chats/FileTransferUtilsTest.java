package com.calmetra.wmc.chats;

import android.app.Application;

import com.dortatra.wcl.FileTransferInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;

/**
 * Which transfer states count as cancelled (the rows offer resend and close the no-space dialog on them).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FileTransferUtilsTest {

    @Test
    public void expiredFailedAndCancelledTransfersCountAsCancelled() {
        FileTransferInfo ft = new FileTransferInfo();
        for (FileTransferInfo.State state : FileTransferInfo.State.values()) {
            ft.setState(state);
            boolean cancelled = state == FileTransferInfo.State.FT_STATE_EXPIRED
                    || state == FileTransferInfo.State.FT_STATE_FAILED
                    || state == FileTransferInfo.State.FT_STATE_CANCELLED_LOCALLY
                    || state == FileTransferInfo.State.FT_STATE_CANCELLED_REMOTELY;
            assertEquals(state.name(), cancelled, FileTransferUtils.isCancelled(ft));
        }
    }
}
