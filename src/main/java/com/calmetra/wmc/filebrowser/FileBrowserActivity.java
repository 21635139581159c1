/*
 * Hosts a file browser. onCreate copies the intent's option extras into a new FileManager, chooses
 * a home directory and attaches a FileBrowserFragment. FileManager holds the current directory,
 * which the activity and the fragment's adapter both read. Taps and long presses on rows come back
 * from the fragment as positions; these are resolved to names through the adapter and then to
 * files by joining them to that directory. The adapter's navigation calls reload the listing and
 * call updateNavState and scrollToTop here. Storage mount and unmount callbacks arrive only
 * between onResume and onPause and refresh the listing. The back key at the root cancels, and a
 * single-file pick finishes with RESULT_OK and the path.
 */
package com.calmetra.wmc.filebrowser;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.widget.Toast;

import com.calmetra.wmc.AbstractFragActivity;
import com.calmetra.wmc.storage.IStorageManagerOperationsCallback;
import com.calmetra.wmc.storage.StorageManager;

import java.io.File;
import java.util.ArrayList;

import pt.vodafone.ephoneonenet.R;

/**
 * The activity of file browser, it contains a list for files and folders.
 */
public class FileBrowserActivity extends AbstractFragActivity implements FileBrowserFragment.OnLineSelectedListener,
        IStorageManagerOperationsCallback
{
    /**
     * MODE as list view or grid view which will determine the view layout
     */
    public enum FileBrowserViewMode
    {
        LIST_VIEW, GRID_VIEW
    };

    /**
     * MODE as listing of files/folders, or list content according Gallery folder structure.
     */
    public enum FileBrowserNavigationMode
    {
        NAVIGATION, GALLERY
    };

    /**
     * Type of file which the file browser will filter and display.
     */
    public enum FileBrowserFileType
    {
        IMAGE, VIDEO, AUDIO
    };

    /**
     * MODE determines the action which file browser will execute when selecting a file.
     */
    public enum FileBrowserChoiceMode
    {
        /**
         * onLineSelectedListener acts on a tapped file only in SINGLE_FILE and MULTIPLE_FILES. In
         * any other mode, including a null mode, a file tap does nothing.
         */
        SINGLE_FILE, MULTIPLE_FILES, SINGLE_DIR, DELETE
    };

    /**
     * The file manager
     */
    private FileManager fileManager;

    /**
     * FileBrowserFragment flag whether to remove the read only files
     */
    private boolean excludeReadOnly;

    /**
     * FileBrowserFragment flag whether to show hidden location
     */
    private boolean showHidden;

    /**
     * FileBrowserFragment flag whether to show the files or only folders
     */
    private boolean showFiles;

    /**
     * Set in onCreate and cleared in onDestroy. Methods that dereference it without a check assume
     * onCreate has already run.
     */
    private FileBrowserFragment mFileBrowserFragment;

    /**
     * Computed once in onCreate. It also serves as the fallback directory in
     * onRestoreInstanceState and onActionMediaUnmounted.
     */
    private String homeDirectory;

    /**
     * Optional start directory from the intent. Null means browsing starts at the external storage
     * root.
     */
    private String location;
    private FileBrowserChoiceMode choiceMode;
    private FileBrowserViewMode viewMode;
    private FileBrowserFileType fileType;
    private FileBrowserNavigationMode navigationMode;

    /**
     * Sets the inherited TAG field as soon as the instance is constructed.
     */
    public FileBrowserActivity()
    {
        TAG = "FileBrowserActivity";
    }

    /**
     * Get the file browser manager
     * 
     * @return the file browser manager
     */
    public FileManager getFileManager()
    {
        return fileManager;
    }

    /**
     * Called when the activity is first created. {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // While storage is shared the activity only shows a toast and carries on setting up.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_SHARED))
        {
            Toast.makeText(this, getString(R.string.file_browser_storage_mounted_message), Toast.LENGTH_SHORT).show();
        }

        /**
         * Get all the options passed on Intent
         */
        excludeReadOnly = getIntent().getBooleanExtra(
                "com.calmetra.wmc.intent.extra.FILE_BROWSER_EXCLUDE_READONLY", false);
        // Defaults when an extra is absent: files shown, hidden entries not shown, read-only
        // entries not excluded.
        showFiles = getIntent().getBooleanExtra("com.calmetra.wmc.intent.extra.FILE_BROWSER_SHOW_FILES", true);
        showHidden = getIntent().getBooleanExtra("com.calmetra.wmc.intent.extra.FILE_BROWSER_SHOW_HIDDEN", false);
        location = getIntent().getStringExtra("com.calmetra.wmc.intent.extra.FILE_BROWSER_LOCATION");
        // These four casts give null when the extra is missing. Of the four, only the view mode
        // gets a default below, LIST_VIEW.
        choiceMode = (FileBrowserChoiceMode) getIntent().getSerializableExtra(
                "com.calmetra.wmc.intent.extra.EXTRA_FILE_BROWSER_CHOICE_MODE");
        viewMode = (FileBrowserViewMode) getIntent().getSerializableExtra(
                "com.calmetra.wmc.intent.extra.EXTRA_FILE_BROWSER_VIEW_MODE");
        fileType = (FileBrowserFileType) getIntent().getSerializableExtra(
                "com.calmetra.wmc.intent.extra.EXTRA_FILE_BROWSER_FILE_TYPE");
        navigationMode = (FileBrowserNavigationMode) getIntent().getSerializableExtra(
                "com.calmetra.wmc.intent.extra.EXTRA_FILE_BROWSER_NAVIGATION_MODE");

        fileManager = new FileManager();

        fileManager.setExcludeReadOnly(excludeReadOnly);
        fileManager.setShowHidden(showHidden);
        fileManager.setShowFiles(showFiles);
        fileManager.setChoiceMode(choiceMode);
        fileManager.setViewMode(viewMode != null ? viewMode : FileBrowserViewMode.LIST_VIEW);
        fileManager.setFileType(fileType);
        fileManager.setNavigationMode(navigationMode);
        fileManager.setSortType(2);

        // The requested location becomes home only while storage is mounted. For example, with
        // location "/sdcard/DCIM" and storage mounted, home is "/sdcard/DCIM"; when storage is not
        // mounted, home is the storage root even if a location was passed.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        {
            homeDirectory = location == null ? Environment.getExternalStorageDirectory().getAbsolutePath() : location;
        }
        else
        {
            homeDirectory = Environment.getExternalStorageDirectory().getAbsolutePath();
        }

        fileManager.setHomeDir(homeDirectory);

        // Navigation into the location happens only when it is an existing, readable directory.
        // This check runs even when the home directory fell back to the storage root.
        if (location != null)
        {
            File dirLocation = new File(location);
            if (dirLocation.exists() && dirLocation.isDirectory() && dirLocation.canRead())
            {
                // The true flag makes FileManager take the path as absolute rather than relative
                // to its current directory.
                fileManager.getNextDir(dirLocation.getPath(), true);
            }
        }

        // onCreate runs once per instance, so the field is still null here. On a recreated
        // activity, a fragment restored into android.R.id.content is replaced by a fresh one
        // carrying the intent extras. On a first start findFragmentById finds nothing, and the
        // block below adds the fragment instead.
        if (mFileBrowserFragment == null)
        {
            mFileBrowserFragment = new FileBrowserFragment();
            mFileBrowserFragment.setArguments(getIntent().getExtras());
            if (getSupportFragmentManager().findFragmentById(android.R.id.content) != null)
            {
                getSupportFragmentManager().beginTransaction()
                        .replace(android.R.id.content, mFileBrowserFragment).commit();
            }
        }

        // Only a first start adds the fragment, so the add transaction and the replace transaction
        // above never both commit in one call.
        if (savedInstanceState == null)
        {
            mFileBrowserFragment = new FileBrowserFragment();
            mFileBrowserFragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, mFileBrowserFragment)
                    .commit();
        }
    }

    /**
     * Opens the fragment's make-directory dialog for FileManager's current directory.
     */
    public void makeDirAction()
    {
        File file = new File(fileManager.getCurrentDir());
        mFileBrowserFragment.createMakeDirDialog(file);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Paired with the unsubscribe in onPause, so media callbacks arrive only while the
        // activity is resumed.
        StorageManager.getInstance().subscribeStorageOperations(this);
        // The adapter may not exist yet on the first resume, so the listing is refreshed only when
        // it does.
        if (mFileBrowserFragment != null && mFileBrowserFragment.getmFileBrowserAdapter() != null)
        {
            mFileBrowserFragment.getmFileBrowserAdapter().updateContent();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (outState != null)
        {
            // Stored under the same key as the location extra, so the current directory survives
            // recreation.
            outState.putString("com.calmetra.wmc.intent.extra.FILE_BROWSER_LOCATION", fileManager.getCurrentDir());
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null)
        {
            String currentDir = savedInstanceState
                    .getString("com.calmetra.wmc.intent.extra.FILE_BROWSER_LOCATION");
            // homeDirectory is already set, because onCreate runs before onRestoreInstanceState.
            if (currentDir == null)
            {
                currentDir = homeDirectory;
            }
            File dirLocation = new File(currentDir);
            if (dirLocation.exists() && dirLocation.isDirectory() && dirLocation.canRead())
            {
                fileManager.getNextDir(dirLocation.getPath(), true);
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean result;
        // Back is always consumed. At FileManager's root it cancels the browser; anywhere else it
        // moves up one level.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            if (fileManager.isRoot())
            {
                setResult(RESULT_CANCELED);
                finish();
            }
            else
            {
                // The adapter's previousDirectory does nothing while the current directory equals
                // FileManager.separator.
                mFileBrowserFragment.getmFileBrowserAdapter().previousDirectory();
            }
            result = true;
        }
        else
        {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    /**
     * Called by the adapter after each reload so the action bar matches the new directory.
     */
    public void updateNavState()
    {
        mFileBrowserFragment.updateActionBar();
    }

    public void scrollToTop()
    {
        mFileBrowserFragment.scrollToTop();
    }

    /**
     * Callback when user selects a file/folder
     * 
     * @param position
     *            Position of the list item selected by the user
     */
    @Override
    public void onLineSelectedListener(int position)
    {
        String item = mFileBrowserFragment.getmFileBrowserAdapter().getData(position);
        // The item name is appended straight onto the current directory, so that path must end
        // with a separator. For example, "/sdcard/" + "DCIM" gives "/sdcard/DCIM".
        File file = new File(fileManager.getCurrentDir() + item);

        // Check if exists and if we can read the current items
        if (file.exists())
        {
            if (file.isDirectory())
            {
                if (file.canRead())
                {
                    // The false flag makes the adapter treat the item name as relative to the
                    // current directory.
                    mFileBrowserFragment.getmFileBrowserAdapter().toDirectory(item, false);
                }
                else
                {
                    Toast.makeText(
                            this,
                            getString(R.string.file_browser_warning_permission_denied_read_folder, file.getName()),
                            Toast.LENGTH_SHORT).show();
                }
            }
            else if (file.isFile() && choiceMode == FileBrowserChoiceMode.SINGLE_FILE)
            {
                // The result carries the absolute path both as the location and as a one-element
                // path list, which is the shape ExampleOfFileBrowserUsage reads.
                Intent intent = new Intent();

                intent.putExtra("com.calmetra.wmc.intent.extra.FILE_BROWSER_LOCATION", file.getAbsolutePath());
                ArrayList<String> paths = new ArrayList<String>();
                paths.add(file.getAbsolutePath());

                intent.putExtra("com.calmetra.wmc.intent.extra.FILE_BROWSER_LOCATION", file.getAbsolutePath());
                intent.putExtra("com.calmetra.wmc.intent.extra.EXTRA_FILE_BROWSER_FILE_PATHS", paths);

                setResult(RESULT_OK, intent);

                finish();
            }
            else if (file.isFile() && choiceMode == FileBrowserChoiceMode.MULTIPLE_FILES)
            {
                // In multiple-file mode a tap only toggles the row's selection, and the activity
                // stays open.
                mFileBrowserFragment.toogleItemSelection(position);
            }
        }
    }

    @Override
    public void onLineLongPressedListener(int position)
    {
        String item = mFileBrowserFragment.getmFileBrowserAdapter().getData(position);
        File file = new File(fileManager.getCurrentDir() + item);
        if (file.exists())
        {
            // Long press offers the dialog everywhere except the gallery-mode root. There, root
            // path and current directory are compared case-insensitively.
            if (fileManager.getNavigationMode() != FileBrowserNavigationMode.GALLERY
                    || !fileManager.getRootPath().equalsIgnoreCase(fileManager.getCurrentDir()))
            {
                mFileBrowserFragment.createLongClickDialog(file, item);
            }
        }
    }

    @Override
    public void onPause()
    {
        // Unsubscribing before super.onPause stops storage callbacks from reaching a paused
        // activity.
        StorageManager.getInstance().unsubscribeStorageOperations(this);
        super.onPause();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Nulling these makes the null guards in the media callbacks skip any work after
        // destruction.
        fileManager = null;
        mFileBrowserFragment = null;
    }

    @Override
    public void onActionMediaUnmounted()
    {
        Toast.makeText(this, getString(R.string.file_browser_storage_unmounted_message), Toast.LENGTH_SHORT).show();
        // All three objects must exist before the listing can be touched. Otherwise only the toast
        // is shown.
        if (fileManager != null && mFileBrowserFragment != null
                && mFileBrowserFragment.getmFileBrowserAdapter() != null)
        {
            String currentPath = fileManager.getCurrentDir();
            // Selections on the removed card are dropped before the listing is rebuilt.
            fileManager.clearSelectedFilesFromSDCard();
            if (fileManager.isFileFromSDCard(currentPath))
            {
                currentPath = homeDirectory;
            }
            // The home directory is re-applied to FileManager, and then the listing is reloaded.
            fileManager.setHomeDir(homeDirectory);

            mFileBrowserFragment.getmFileBrowserAdapter().updateContent();
        }
    }

    @Override
    public void onActionMediaMounted()
    {
        Toast.makeText(this, getString(R.string.file_browser_storage_mounted_message), Toast.LENGTH_SHORT).show();
        if (fileManager != null && mFileBrowserFragment != null
                && mFileBrowserFragment.getmFileBrowserAdapter() != null)
        {

            String currentPath = fileManager.getCurrentDir();
            // Re-entering the current directory by its absolute path refreshes FileManager's state
            // for it before the adapter reloads.
            fileManager.getNextDir(currentPath, true);

            mFileBrowserFragment.getmFileBrowserAdapter().updateContent();

        }
    }
}
