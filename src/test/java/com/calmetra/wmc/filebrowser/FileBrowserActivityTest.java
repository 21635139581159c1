package com.calmetra.wmc.filebrowser;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;

import com.calmetra.wmc.dialogs.DialogManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import pt.vodafone.ephoneonenet.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Picking a file to send: the browser lists a folder (folders first, hidden files left out) and
 * hands back the path of the file tapped.
 */
@RunWith(RobolectricTestRunner.class)
public class FileBrowserActivityTest {

    @Test
    public void listsAFolderAndReturnsThePickedFile() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "docs");
        new File(dir, "photos").mkdirs();
        new File(dir, "b.txt").createNewFile();
        new File(dir, "A.pdf").createNewFile();
        new File(dir, ".hidden").createNewFile();

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileBrowserActivity.class);
        intent.putExtra("com.calmetra.wmc.intent.extra.FILE_BROWSER_LOCATION", dir.getAbsolutePath());
        intent.putExtra("com.calmetra.wmc.intent.extra.EXTRA_FILE_BROWSER_CHOICE_MODE", FileBrowserActivity.FileBrowserChoiceMode.SINGLE_FILE);
        FileBrowserActivity activity = Robolectric.buildActivity(FileBrowserActivity.class, intent).setup().get();

        FileBrowserAdapter adapter = activity.getSupportFragmentManager().getFragments().isEmpty() ? null
                : ((FileBrowserFragment) activity.getSupportFragmentManager().getFragments().get(0)).getmFileBrowserAdapter();
        List<String> shown = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) shown.add(adapter.getData(i));
        assertEquals("[photos, A.pdf, b.txt]", shown.toString());

        activity.onLineSelectedListener(2);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        ArrayList<String> paths = shadowOf(activity).getResultIntent()
                .getStringArrayListExtra("com.calmetra.wmc.intent.extra.EXTRA_FILE_BROWSER_FILE_PATHS");
        assertEquals(new File(dir, "b.txt").getAbsolutePath(), paths.get(0));
    }

    @Test
    public void renameConfirmedWithNoNameClosesWithoutAnError() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "docs");
        dir.mkdirs();
        File file = new File(dir, "b.txt");
        file.createNewFile();

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileBrowserActivity.class);
        intent.putExtra("com.calmetra.wmc.intent.extra.FILE_BROWSER_LOCATION", dir.getAbsolutePath());
        FileBrowserActivity activity = Robolectric.buildActivity(FileBrowserActivity.class, intent).setup().get();
        FileBrowserFragment fragment = (FileBrowserFragment) activity.getSupportFragmentManager().getFragments().get(0);

        fragment.createRenameFileDialog(file, "b.txt");
        DialogManager.showDialog(activity.getSupportFragmentManager());
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("Rename file or folder");
        View view = dialog.getView();
        assertEquals("", ((EditText) view.findViewById(R.id.file_browser_newfilename)).getText().toString());

        view.findViewById(R.id.inc_custom_dialog_button_positive).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(ShadowToast.getTextOfLatestToast());
        assertTrue(file.exists());
    }
}
