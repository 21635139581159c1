package com.calmetra.wmc.database.dao;

import android.app.Application;

import com.calmetra.wmc.database.DatabaseHelper;
import com.calmetra.wmc.database.entities.Draft;
import com.dortatra.wcl.URI;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * A chat draft is saved when the chat is left, read back when it is opened again and then
 * deleted, so it is restored once; deleting tells whether a row went.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DraftsDatabaseAdapterTest {

    @After
    public void tearDown() {
        DatabaseHelper.finish();
    }

    @Test
    public void draftIsSavedReadBackAndDeleted() {
        DraftsDatabaseAdapter drafts = DraftsDatabaseAdapter.getInstance(RuntimeEnvironment.getApplication());

        drafts.create(new Draft("912345678", "see you at ten", new Date(1500)));
        Draft draft = (Draft) drafts.read("912345678");
        assertEquals("see you at ten", draft.getmMessage());
        assertEquals(1500, draft.getmTimestamp().getTime());
        assertEquals(1, drafts.count());

        assertTrue(drafts.delete(draft.getPeer()));
        assertNull(drafts.read("912345678"));
        assertEquals(0, drafts.count());

        drafts.create(new Draft("911111111", "a", new Date()));
        drafts.create(new Draft("922222222", "b", new Date()));
        assertEquals(2, drafts.deleteAll());
        assertEquals(0, drafts.readAll().size());
    }

    @Test
    public void draftSavedForAUriIsFoundAndDeletedByThatUri() {
        DraftsDatabaseAdapter drafts = DraftsDatabaseAdapter.getInstance(RuntimeEnvironment.getApplication());
        URI peer = new URI("tel:+351912345678");

        drafts.create(peer, "call me", new Date(1500));
        Draft draft = (Draft) drafts.read(peer);
        assertEquals("call me", draft.getmMessage());
        assertTrue(drafts.delete(peer));
        assertEquals(0, drafts.count());
    }
}
