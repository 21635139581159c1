/*
 * Runs the file browser screen: it inflates a grid layout and, once the host activity exists,
 * fills the grid with a FileBrowserAdapter built on the FileManager that the host
 * FileBrowserActivity owns. In gallery navigation mode the list comes from scanned folders, with a
 * background ScanFilesTask started when none are cached; otherwise it comes from the current
 * directory's contents. Taps and long presses go back to the host through OnLineSelectedListener,
 * and the host calls the public methods here to refresh the action bar, toggle selections, change
 * the column layout and open the rename, delete and new-folder dialogs. Most of these helpers look
 * up the adapter on the grid each time, so setUIComponents must have run first.
 */
package com.calmetra.wmc.filebrowser;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calmetra.wmc.AbstractFragActivity;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.components.ActionBar;
import com.calmetra.wmc.components.IAction;
import com.calmetra.wmc.dialogs.CustomDialogMenuButton.ButtonType;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.DialogParams;
import com.calmetra.wmc.dialogs.DialogParams.PriorityLevel;
import com.calmetra.wmc.dialogs.ICustomDialogAction;
import com.calmetra.wmc.filebrowser.FileBrowserActivity.FileBrowserChoiceMode;
import com.calmetra.wmc.filebrowser.FileBrowserActivity.FileBrowserNavigationMode;

import java.io.File;
import java.util.ArrayList;

import pt.vodafone.ephoneonenet.R;

/**
 * Fragment which handles the file browser actions and elements
 * 
 *
 */
public class FileBrowserFragment extends BaseFragment
{
    /**
     * LOG TAG
     */
    private final static String TAG = "FileBrowserFragment";

    /**
     * File manager
     */
    private FileManager fileManager;

    /**
     * Fragment Activity
     */
    private FragmentActivity mActivity;

    /**
     * Scratch holder shared by every theme attribute lookup in this fragment. Each
     * resolveAttribute call overwrites it, so resourceId is read right after the call that filled
     * it.
     */
    private TypedValue tv = new TypedValue();

    /**
     * Only inflates the layout, without attaching it to the container. Wiring waits for
     * onActivityCreated, because setUIComponents looks up views through the activity and needs its
     * FileManager.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.file_browser_fragment, container,
                false);

        return view;
    }

    /**
     * Interface for activity to pass the fragment listener on
     * "onAttach" lifecycle event
     * 
     *
     */
    public interface OnLineSelectedListener
    {
        /**
         * Receives the adapter position of a tapped grid cell; the host decides whether to open,
         * select or return the item.
         */
        void onLineSelectedListener(int indexLine);

        /**
         * Receives the adapter position of a long-pressed cell; the grid reports the long press as
         * consumed, so no tap follows it.
         */
        void onLineLongPressedListener(int indexLine);
    }

    /**
     * Fails the attach at once when the host lacks the callback interface, instead of failing
     * later on the first tap. The cast result is not kept; the click handlers cast getActivity()
     * again each time.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try
        {
            // The cast exists only to trigger the ClassCastException check; the local variable is
            // never read.
            OnLineSelectedListener listener = (OnLineSelectedListener) activity;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(activity.toString()
                    + " must implement OnLineSelectedListener");
        }
    }

    /**
     * Builds the UI only when an activity is present, since every later lookup (grid, FileManager,
     * theme) goes through it.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mActivity = getActivity();
        if (mActivity != null)
        {
            setUIComponents();
        }
    }

    /**
     * Function to set up footer buttons
     */
    private void setUpFooterButtons(final FileManager fm) {
        // The footer holds the select and cancel buttons and is shown only for choice modes that
        // need an explicit confirm step.
        LinearLayout ll_footer = (LinearLayout) getView().findViewById(
                R.id.file_browser_footer);

        // Single-file and delete modes need no confirm step (the host acts on the tap itself), so
        // the footer is hidden. Choice modes not named in either branch leave the footer's
        // visibility as the layout set it.
        if (fm.getChoiceMode() == FileBrowserChoiceMode.SINGLE_FILE
                || fm.getChoiceMode() == FileBrowserChoiceMode.DELETE)
        {
            if (ll_footer != null)
            {
                ll_footer.setVisibility(View.GONE);
            }
        }
        else if (fm.getChoiceMode() == FileBrowserChoiceMode.SINGLE_DIR
                || fm.getChoiceMode() == FileBrowserChoiceMode.MULTIPLE_FILES)
        {
            if (ll_footer != null)
            {

                // Directory and multi-file picking need a confirm step: the user browses or
                // selects several items, then presses select.
                ll_footer.setVisibility(View.VISIBLE);

                Button btn_path_select = (Button) getView().findViewById(
                        R.id.btn_path_select);

                btn_path_select.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v) {
                        // Selected paths come from the FileManager, which tracks selections across
                        // directories; fm here is the same object, passed in by setUIComponents.
                        ArrayList<String> paths = fileManager
                                .getAllSelectedFiles();
                        // Selecting nothing is refused with a toast and the activity stays open.
                        if (!paths.isEmpty())
                        {
                            String currentLocation = fm.getCurrentDir();
                            File directory = new File(currentLocation);
                            // The result is refused when the directory being returned is not
                            // writable, with a toast naming that directory.
                            if (!directory.canWrite())
                            {
                                Toast.makeText(
                                        mActivity,
                                        getString(
                                                R.string.file_browser_warning_permission_denied_write_folder,
                                                currentLocation),
                                        Toast.LENGTH_SHORT).show();
                            }
                            else
                            {
                                // Add trailing slash if not present
                                if (currentLocation != null
                                        && currentLocation.length() > 0)
                                {
                                    // Compares the last character with the separator. For example,
                                    // "/sdcard/Download" becomes "/sdcard/Download/", while
                                    // "/sdcard/" is left as it is, so callers can append file
                                    // names directly.
                                    if (!FileManager.separator
                                            .equals(currentLocation
                                                    .subSequence(
                                                            currentLocation
                                                                    .length() - 1,
                                                            currentLocation
                                                                    .length())))
                                    {
                                        currentLocation += FileManager.separator;
                                    }
                                }
                                // The result carries both the chosen location and the full list of
                                // selected paths under the two extras below; the host activity
                                // finishes right after setting it.
                                Intent intent = new Intent();
                                intent.putExtra(
                                        "com.calmetra.wmc.intent.extra.FILE_BROWSER_LOCATION",
                                        currentLocation);
                                intent.putExtra(
                                        "com.calmetra.wmc.intent.extra.EXTRA_FILE_BROWSER_FILE_PATHS",
                                        paths);
                                mActivity.setResult(Activity.RESULT_OK, intent);

                                mActivity.finish();
                            }
                        }
                        else
                        {
                            Toast.makeText(
                                    mActivity,
                                    getString(R.string.share_vcard_select_at_least_one_item),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                });

                // Cancel returns RESULT_CANCELED with no data and closes the browser.
                Button btn_path_cancel = (Button) getView().findViewById(
                        R.id.btn_path_cancel);
                btn_path_cancel.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v) {
                        getActivity().setResult(Activity.RESULT_CANCELED);
                        getActivity().finish();

                    }
                });

            }
        }
    }

    /**
     * Sets up the grid view with its adapter and listeners, the footer
     * buttons and the action bar
     */
    private void setUIComponents() {
        // The grid is found through the activity rather than getView(); both resolve here because
        // the fragment's view is already attached.
        GridView fbGridview = (GridView) mActivity.findViewById(R.id.gv_filebrowser);

        // Casting ties this fragment to FileBrowserActivity as its only supported host.
        fileManager = ((FileBrowserActivity) getActivity()).getFileManager();

        // Called after fileManager is assigned, because updateNumberColumns does nothing while it
        // is null.
        updateNumberColumns();

        ArrayList<String> content;
        // Gallery mode lists folders found by scanning, not the current directory. The excluded
        // folders must be set before reading the scanned list so that the exclusions apply.
        if (fileManager.getNavigationMode() == FileBrowserNavigationMode.GALLERY)
        {
            fileManager.setExcludedFolders(mActivity.getResources()
                .getStringArray(R.array.filebrowser_excluded_folders));
            content = fileManager
                    .getScannedFolders();
        }
        else
        {
            content = fileManager
                    .getDirContent();
        }

        // The adapter shares the FileManager with this fragment, so selection and navigation state
        // changed here is what the adapter draws.
        FileBrowserAdapter mFileBrowserAdapter = new FileBrowserAdapter(getActivity(),
                R.layout.file_browser_row,
                fileManager, content);

        // The footer setup has to come after fileManager is assigned, because its select handler
        // reads the selected files from that field.
        setUpFooterButtons(fileManager);

        // Setting the empty view before the adapter means an empty list shows the message at once.
        // updateActionBar later changes that message's text.
        TextView tv_emptyList = (TextView) mActivity.findViewById(R.id.tv_empty_list);
        fbGridview.setEmptyView(tv_emptyList);

        // Assign adapter to list
        fbGridview
                .setAdapter(mFileBrowserAdapter);

        // A scan starts only when the gallery has no cached folders yet. This check must run after
        // setAdapter, because the task is handed the adapter read back from the grid, which is
        // null before it is set.
        if (fileManager.getNavigationMode() == FileBrowserNavigationMode.GALLERY
                && fileManager
                .getScannedFolders().isEmpty())
        {
            ScanFilesTask scanner = new ScanFilesTask(
                    mActivity,
                    fileManager, getmFileBrowserAdapter());
            scanner.execute();
        }

        // Taps are forwarded by position only; the host maps the position to a file and decides
        // what happens.
        fbGridview.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // clear the selection state of the clicked view
                view.setSelected(false);

                ((OnLineSelectedListener) getActivity()).onLineSelectedListener(position);
            }
        });

        // Long presses are forwarded in the same way, for the host to open createLongClickDialog
        // or another action.
        fbGridview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                    int position, long id) {

                ((OnLineSelectedListener) getActivity()).onLineLongPressedListener(position);
                // Returning true consumes the long press so the item click does not also fire.
                return true;
            }
        });

        // The action bar is filled last; it reads the current directory name and path from the
        // FileManager.
        addActionBar();
    }

    /**
     * Fill up action bar with back button and root folder title
     */
    private void addActionBar() {
         /* Add ActionBar components */
        ActionBar actionBar = (ActionBar) getView().findViewById(R.id.ab_actionbar);

        /* Retrieve the current theme */
        getActivity().getTheme().resolveAttribute(R.attr.customDialogSendMessage, tv, true);
        // The home icon is turned off in favor of a back control that steps up one directory
        // through the adapter.
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowBackEnabled(true);
        actionBar.setDisplayShowSubtitleEnabled(true);
        actionBar.setBackAction(createBackAction());

        /* Setting the back icon */
        getActivity().getTheme().resolveAttribute(R.attr.actionBarBackIcon, tv, true);
        // resourceId is used right away because the shared TypedValue is overwritten by the next
        // theme lookup.
        actionBar.setBackIcon(tv.resourceId);

        // Action to create a new folder
        actionBar.addAction(createMkDirAction(), actionBar.getActionsNumber());

        // The title shows the current directory's name and the subtitle its full path. Both are
        // set again by updateActionBar on every navigation.
        actionBar.setDisplayShowTitleIconEnabled(false);
        actionBar.setDisplayShowTitleEnabled(true);

        FileManager fm = ((FileBrowserActivity) getActivity()).getFileManager();

        actionBar.setTitle(fm.getCurrentDirName());
        actionBar.setSubtitle(fm.getCurrentDir());
    }

    /**
     * Updates the action bar title, subtitle and buttons for the current directory
     */
    public void updateActionBar() {
        // Runs after each directory change to keep the title, subtitle, new-folder button, back
        // button and empty-list text in line with the FileManager's current directory.
        ActionBar actionBar = (ActionBar) getView().findViewById(R.id.ab_actionbar);
        FileManager fm = ((FileBrowserActivity) getActivity()).getFileManager();
        actionBar.setTitle(fm.getCurrentDirName());
        actionBar.setSubtitle(fm.getCurrentDir());

        // hide add folder button if the folder of the current content is not writable
        if (actionBar.getActionsNumber() > 0)
        {
            // A missing directory counts as not writable. INVISIBLE, not GONE, keeps the button's
            // space in the bar so the other items do not shift.
            File currentDir = new File(fm.getCurrentDir());
            boolean canWriteInFolder = false;
            if (currentDir != null && currentDir.exists())
            {
                if (currentDir.canWrite())
                {
                    canWriteInFolder = true;
                }
            }
            // This takes the view at index 0 to be the new-folder action that addActionBar added.
            actionBar.getActionView(0).setVisibility(
                    canWriteInFolder ? View.VISIBLE : View.INVISIBLE);
        }
        // hide back button if action bar is in root
        if (!fm.isRoot())
        {
            // At the root there is nowhere to go back to, so the back control is shown only below
            // it.
            actionBar.setDisplayShowBackEnabled(true);
        }
        else
        {
            actionBar.setDisplayShowBackEnabled(false);
        }

        // show correct message on empty gridview
        GridView fbGridview = (GridView) mActivity
                .findViewById(R.id.gv_filebrowser);

        // In directory-picking mode an empty folder is a valid choice, so the message tells the
        // user to select the directory instead of saying it is empty.
        TextView emptyList = (TextView) fbGridview.getEmptyView();
        emptyList
                .setText((getmFileBrowserAdapter().getCount() == 0
                        && ((FileBrowserActivity) getActivity())
                                .getFileManager()
                                .getChoiceMode() == FileBrowserChoiceMode.SINGLE_DIR) ? getString(R.string.select_directory)
                        : getString(R.string.empty_directory));

    }

    /**
     * IAction to navigate to the previous directory
     *
     * @return IAction
     */
    private IAction createBackAction() {
        // Going back is done by the adapter, which moves the FileManager to the parent directory
        // and reloads its data.
        return new IAction()
        {
            @Override
            public void performAction(View view) {
                getmFileBrowserAdapter().previousDirectory();
            }

            @Override
            public int getDrawable() {
                // get the icon
                getActivity().getTheme().resolveAttribute(
                        R.attr.actionBarBackIcon,
                        tv, true);
                // The icon is resolved from the current theme each time it is asked for, so it
                // follows a theme change; it uses the shared TypedValue.
                return tv.resourceId;
            }
        };
    }
    
    /**
     * The new-folder action hands off to the host activity's makeDirAction rather than opening a
     * dialog from here.
     */
    private IAction createMkDirAction() {       
        return new IAction()
        {
            @Override
            public void performAction(View view) {
                ((FileBrowserActivity) mActivity).makeDirAction();
            }               

            @Override
            public int getDrawable() {
                // get the icon
                getActivity().getTheme().resolveAttribute(
                    R.attr.filebrowserCreateFolderIcon,
                    tv, true);
                // Like the back action, the icon comes from a theme attribute resolved on demand.
                return tv.resourceId;
            }
        };
    }

    /**
     * Toggles selection of an item on the grid
     *
     * @param position
     *            Index of the item to be toggled
     */
    public void toogleItemSelection(int position) {
        // Selection is stored by full path in the FileManager, keyed by the directory it was made
        // in.
        String currentDir = fileManager.getCurrentDir();
        // The adapter's entry is appended directly to currentDir with no separator added. For
        // example, "/sdcard/DCIM/" plus "a.jpg" gives "/sdcard/DCIM/a.jpg".
        String filepath = currentDir
                + getmFileBrowserAdapter().getData(
                        position);

        fileManager.toogleCurrentDirItemSelection(currentDir,
                filepath);

        // Redraws the cells so the toggled item's selected state shows.
        getmFileBrowserAdapter().notifyDataSetChanged();
    }

    /**
     * Retrieve adapter from the grid view
     *
     * @return file browser adapter used on grid view
     */
    public FileBrowserAdapter getmFileBrowserAdapter() {
        // Reads the adapter from the grid on every call instead of caching it. Before
        // setUIComponents has set it, this returns null and callers that use it will fail.
        GridView fbGridview = (GridView) getActivity().findViewById(R.id.gv_filebrowser);
        return (FileBrowserAdapter) fbGridview.getAdapter();
    }

    /**
     * Method called to update the number columns view
     */
    public void updateNumberColumns() {
        // Skips all work until setUIComponents has assigned fileManager, which lets it be called
        // safely before that.
        if (fileManager != null)
        {
            GridView fbGridview = (GridView) getActivity().findViewById(
                    R.id.gv_filebrowser);
            switch (fileManager.getViewMode())
            {
                // List mode is one full-width column with no gaps or padding.
                case LIST_VIEW:
                    fbGridview.setNumColumns(1);
                    fbGridview.setHorizontalSpacing(0);
                    fbGridview.setVerticalSpacing(0);
                    fbGridview.setPadding(0, 0, 0, 0);
                    break;
                case GRID_VIEW:
                    // Grid mode uses one pixel size for padding and for both spacings. The
                    // fractional column width is truncated by the int cast, so 120.75 px becomes
                    // 120, and AUTO_FIT fits as many columns as that width allows.
                    int padding = mActivity.getResources().getDimensionPixelSize(
                        R.dimen.filebrowser_gridview_cell_spacing);
                    fbGridview.setColumnWidth((int) mActivity.getResources().getDimension(
                        R.dimen.filebrowser_gridview_column_width));
                    fbGridview.setNumColumns(GridView.AUTO_FIT);
                    fbGridview.setPadding(padding, padding, padding, padding);
                    fbGridview.setHorizontalSpacing(padding);
                    fbGridview.setVerticalSpacing(padding);
                    break;
            }
        }
    }

    /**
     * Scroll grid view to the top
     */
    public void scrollToTop()
    {
        // Posting defers setSelection until the grid's message queue reaches it, after any work
        // already queued such as a layout pass caused by a data change. Selecting position 0 then
        // lands on the refreshed content.
        final GridView fbGridview = (GridView) getActivity().findViewById(R.id.gv_filebrowser);
        fbGridview.post(new Runnable()
        {
            @Override
            public void run()
            {
                fbGridview.setSelection(0);
            }
        });
    }

    /**
     * Method to create the dialog to show on long click event
     *
     * @param file
     *            - the file to be operated
     * @param filename
     *            - the file name to be shown on the operation
     */
    public void createLongClickDialog(final File file, final String filename)
    {

        // create a list menu dialog (rename or delete)
        final DialogParams.Builder builder = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_LIST,
                PriorityLevel.PRIORITY_LOW)
                .dialogId("File operations")
                .title(file.isDirectory() ? getActivity().getString(R.string.folder_operations)
                        : getActivity().getString(R.string.file_operations))
                .icon(AbstractFragActivity
                        .getAttributeId(R.attr.customDialogChatListIcon));

        // rename option
        builder.addItem(getActivity().getString(R.string.rename),
                new ICustomDialogAction() {
                    @Override
                    public void onSelection(DialogFragment dialog) {
                        // Dismissed first so the rename dialog does not open on top of this list.
                        DialogManager.dismissDialog(dialog);

                        createRenameFileDialog(file, filename);

                    }
                });

        // delete option
        builder.addItem(getActivity().getString(R.string.delete),
                new ICustomDialogAction()
                {
                    @Override
                    public void onSelection(DialogFragment dialog) {
                        DialogManager.dismissDialog(dialog);

                        createDeleteWarningDialog(file, filename);
                    }
                });

        // The finished parameters go to DialogManager, which creates and shows the dialog.
        DialogManager.createDialog(builder.build());

    }

    /**
     * Creates warning dialog when deleting a file
     *
     * @param file
     * @param filename
     */
    public void createDeleteWarningDialog(final File file,
            final String filename) {
        // Asks for confirmation before deleting, with the item name in the message. Nothing is
        // deleted unless the positive button is pressed.
        final DialogParams.Builder builder = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_BUTTONS,
                PriorityLevel.PRIORITY_LOW)
                .dialogId("File delete")
                .title(getActivity().getString(R.string.warning))
                .icon(AbstractFragActivity
                        .getAttributeId(R.attr.customDialogChatListIcon))
                .message(
                        getActivity()
                                .getString(
                                        R.string.file_browser_warning_operation_delete,
                                        filename)).persistent(true)
                .addButton(getActivity().getString(R.string.ok),
                        ButtonType.BUTTON_POSITIVE,
                        new ICustomDialogAction() {
                            @Override
                            public void onSelection(DialogFragment dialog) {
                                // The adapter deletes by full path so that it can remove the file
                                // and update its own list in one step.
                                DialogManager.dismissDialog(dialog);
                                // delete file
                                getmFileBrowserAdapter().delete(
                                        file.getPath());
                            }
                        })
                .addButton(getActivity().
                        getString(R.string.cancel),
                        ButtonType.BUTTON_NEGATIVE,
                        new ICustomDialogAction() {
                            @Override
                            public void onSelection(DialogFragment dialog)
                            {
                                // Cancel only closes the dialog; the file is left untouched.
                                DialogManager.dismissDialog(dialog);

                            }
                        });

        DialogManager.createDialog(builder.build());
    }

    /**
     * Creates dialog to create a new folder in the current directory
     *
     * @param file
     */
    public void createMakeDirDialog(final File file) {
        // Reuses the rename layout for a new-folder prompt and shows the current directory above
        // the name field. The field's text is read only when Save is pressed, which is why the
        // view is held in a final local.
        final LinearLayout filenameView = (LinearLayout) LayoutInflater.from(
                getActivity()).inflate(
                R.layout.file_browser_rename_dialog_external_view, null, false);

        if (filenameView != null)
        {
            TextView tv_filepath = (TextView) filenameView
                    .findViewById(R.id.file_browser_filepath);
            if (tv_filepath != null)
            {
                tv_filepath.setText(fileManager.getCurrentDir());
            }
        }

        final DialogParams.Builder builder = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_BUTTONS,
                PriorityLevel.PRIORITY_LOW)
                .dialogId("Create folder")
                .title(getActivity().getString(R.string.file_browser_create_folder))
                .icon(AbstractFragActivity
                        .getAttributeId(R.attr.customDialogChatListIcon))
                .addButton(getActivity().getString(R.string.save),
                        ButtonType.BUTTON_POSITIVE,
                        new ICustomDialogAction() {
                            @Override
                            public void onSelection(DialogFragment dialog) {
                                DialogManager.dismissDialog(dialog);

                                // The EditText is looked up inside the dialog's own view, not the
                                // activity, because it lives in the inflated layout.
                                EditText et_filename = (EditText) filenameView
                                        .findViewById(R.id.file_browser_newfilename);

                                if (et_filename != null)
                                {
                                    // A null EditText means Save quietly creates nothing.
                                    makeDir(dialog, et_filename.getText()
                                            .toString());
                                }
                            }
                        })
                .addButton(getActivity()
                        .getString(R.string.cancel),
                        ButtonType.BUTTON_NEGATIVE,
                        new ICustomDialogAction() {
                            @Override
                            public void onSelection(DialogFragment dialog)
                            {
                                DialogManager.dismissDialog(dialog);

                            }
                        }).viewType(DialogParams.ViewType.CUSTOM)
                .externalView(filenameView);

        // The dialog is registered with DialogManager just like the other dialogs in this
        // fragment.
        DialogManager.createDialog(builder.build());
    }

    /**
     * Function to make the Dir or show a toast for errors
     *
     * @param dialog
     *            - the dialog the folder name was entered in
     * @param newfilename
     */
    private void makeDir(DialogFragment dialog, String newfilename)
    {
        // An empty name skips creation and shows no toast, but the listing below is still
        // refreshed.
        if (newfilename.length() > 0)
        {
            // createDir is treated as succeeding only when it returns 0; any other value shows the
            // failure toast.
            if (fileManager.createDir(fileManager.getCurrentDir(),
                    newfilename) == 0)
            {
                Toast.makeText(
                        getActivity(),
                        getString(R.string.file_browser_warning_folder_created,
                                newfilename.toString())
                        , Toast.LENGTH_LONG)
                        .show();
            }
            else
            {
                Toast.makeText(getActivity(),
                        R.string.file_browser_warning_folder_not_created,
                        Toast.LENGTH_SHORT).show();
            }
        }

        // update the list view to reflect the new folder
        getmFileBrowserAdapter().nextDirectory();
    }

    /**
     * Creates dialog to rename a file or folder
     *
     * @param file
     * @param selectedfilename
     */
    public void createRenameFileDialog(final File file,
            final String selectedfilename) {
        // Builds a rename prompt with the same layout as the new-folder dialog. The current
        // directory is shown, and the title names the item being renamed.
        final LinearLayout filenameView = (LinearLayout) LayoutInflater.from(
                getActivity()).inflate(
                R.layout.file_browser_rename_dialog_external_view, null, false);

        if (filenameView != null)
        {
            TextView tv_filepath = (TextView) filenameView
                    .findViewById(R.id.file_browser_filepath);
            if (tv_filepath != null)
            {
                tv_filepath.setText(fileManager.getCurrentDir());
            }
        }

        final DialogParams.Builder builder = new DialogParams.Builder(
                DialogParams.CustomDialogType.DIALOG_BUTTONS,
                PriorityLevel.PRIORITY_LOW)
                .dialogId("Rename file or folder")
                .title(getActivity().getString(
                        R.string.file_browser_rename_item, selectedfilename))
                .icon(AbstractFragActivity
                        .getAttributeId(R.attr.customDialogChatListIcon))
                .addButton(getActivity().getString(R.string.rename),
                        ButtonType.BUTTON_POSITIVE,
                        new ICustomDialogAction() {
                            @Override
                            public void onSelection(DialogFragment dialog) {
                                DialogManager.dismissDialog(dialog);

                                // The typed name is read when the button is pressed; the rename
                                // itself is handed to renameFile.
                                EditText et_filename = (EditText) filenameView
                                        .findViewById(R.id.file_browser_newfilename);

                                if (et_filename != null)
                                {
                                    renameFile(dialog, selectedfilename,
                                            et_filename.getText().toString());
                                }

                            }
                        })
                .addButton(getActivity()
                        .getString(R.string.cancel),
                        ButtonType.BUTTON_NEGATIVE,
                        new ICustomDialogAction() {
                            @Override
                            public void onSelection(DialogFragment dialog)
                            {
                                // Cancel only closes the dialog; nothing is renamed.
                                DialogManager.dismissDialog(dialog);
                            }
                        }).viewType(DialogParams.ViewType.CUSTOM)
                .externalView(filenameView);

        DialogManager.createDialog(builder.build());
    }

    /**
     * Function to rename the item or show a toast for errors
     *
     * @param dialog
     *            - the dialog passed as argument in order to be dismissed
     * @param oldfilename
     *            - filename if the selected item
     * @param newfilename
     *            - new file name
     */
    private void renameFile(DialogFragment dialog, String oldfilename, String newfilename)
    {
        // An empty new name cancels the rename without a toast or a refresh of the listing.
        if (newfilename.length() == 0)
        {
            DialogManager.dismissDialog(dialog);
            return;
        }

        // check if name already exists
        boolean duplicated = false;
        String newName = newfilename;
        // Looks for a name clash by comparing base names and extensions. Items are split at their
        // first dot, so "archive.tar.gz" has base "archive" and extension ".tar.gz". Items with no
        // dot are never compared.
        for (int i = 0; i < getmFileBrowserAdapter().getCount(); i++)
        {
            String item = getmFileBrowserAdapter().getItem(i);
            if (item != null && item.length() > 0 && item.indexOf(".") >= 0)
            {
                String name = item.substring(0, item.indexOf("."));
                String ext = "";
                if (item.indexOf(".") < item.length() )
                {
                    ext = item.substring(item.indexOf("."), item.length());
                }

                String s = "";
                if (oldfilename != null && oldfilename.indexOf(".") >= 0
                        && oldfilename.indexOf(".") < oldfilename.length())
                {
                    // s is the old item's extension, split at its first dot. The typed name is
                    // matched as a base name with that extension kept, so renaming "cat.jpg" to
                    // "photo" clashes with an existing "Photo.JPG", since both checks ignore case.
                    s = oldfilename.substring(oldfilename.indexOf("."),
                            oldfilename.length());
                }

                if (newName.equalsIgnoreCase(name) && ext.equalsIgnoreCase(s))
                {

                    Toast.makeText(
                            getActivity(),
                            getString(
                                    R.string.file_browser_warning_item_duplicated,
                                    getmFileBrowserAdapter().getItem(
                                            i)),
                                    Toast.LENGTH_LONG).show();
                    // The first clash found stops the loop; its toast names the existing item.
                    duplicated = true;
                    break;
                }
            }
        }

        if (!duplicated)
        {
            // The old item's full path is built with an explicit separator, while renameTarget
            // gets only the typed name.
            if(fileManager.renameTarget(fileManager.getCurrentDir()
                    + FileManager.separator + oldfilename, newfilename) == 0)
            {
                String s = "";
                if (oldfilename != null && oldfilename.indexOf(".") >= 0
                        && oldfilename.indexOf(".") < oldfilename.length())
                {
                    s = oldfilename.substring(oldfilename.indexOf("."),
                            oldfilename.length());
                }

                // The success message shows the new name with the old extension added: "cat.jpg"
                // renamed to "dog" is reported as "dog.jpg".
                Toast.makeText(
                        getActivity(),
                        getString(R.string.file_browser_warning_item_renamed,
                                oldfilename, newName + s), Toast.LENGTH_LONG).show();
            }
            else
            {
                Toast.makeText(
                        getActivity(),
                        getString(R.string.file_browser_warning_item_not_renamed,
                                oldfilename), Toast.LENGTH_LONG).show();
            }
        }
        // The dialog is dismissed and the listing reloaded whatever happened, whether the rename
        // worked, failed or clashed.
        DialogManager.dismissDialog(dialog);

        // update the list view to reflect new file name
        getmFileBrowserAdapter().nextDirectory();
    }

    /**
     * Only passes the call to the base class; no listener or FileManager reference is cleared
     * here.
     */
    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Likewise passes the call on to the base class with nothing else to release.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
