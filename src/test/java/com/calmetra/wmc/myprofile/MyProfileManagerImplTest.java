package com.calmetra.wmc.myprofile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.calmetra.wmc.contacts.entities.MyContact;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyProfileManagerImplTest {

    /** My profile store: a saved profile is read back from its file by a new manager (as after a restart). */
    @Test
    public void savedProfileIsReadBackAfterRestart() {
        new MyProfileManagerImpl().setProfile(new MyContact(7, "lookup-7", "Ann Smith"));

        MyContact reloaded = new MyProfileManagerImpl().getProfile();

        assertNotNull(reloaded);
        assertEquals(7, reloaded.getId());
        assertEquals("Ann Smith", reloaded.getDisplayName());
    }
}
