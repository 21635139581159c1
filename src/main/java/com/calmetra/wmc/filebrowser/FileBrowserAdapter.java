package com.calmetra.wmc.filebrowser;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calmetra.wmc.AbstractFragActivity;
import com.calmetra.wmc.filebrowser.FileBrowserActivity.FileBrowserChoiceMode;
import com.calmetra.wmc.filebrowser.FileBrowserActivity.FileBrowserFileType;
import com.calmetra.wmc.filebrowser.FileBrowserActivity.FileBrowserNavigationMode;
import com.calmetra.wmc.filebrowser.FileBrowserActivity.FileBrowserViewMode;
import com.calmetra.wmc.utils.MimeTypeUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import pt.vodafone.ephoneonenet.R;

/**
 * An ArrayAdapter to handle ListView data from the file system.
 * 
 */
public class FileBrowserAdapter extends ArrayAdapter<String>
{
    /**
     * Adapter over a directory listing. mDataSource is the same list given to ArrayAdapter, so it
     * is changed in place and notifyDataSetChanged must follow.
     */
    private Context mContext;
    private final FileManager mFileMang;
    private List<String> mDataSource;
    private ImageLoader imgLoader;

    /**
     * An Adapter for file/folder browser.
     * 
     * @param context
     *            The parent context.
     * @param textViewResourceId
     *            The ID in resources for Views in this adapter.
     * @param manager
     *            A {@link FileManager} for interaction purposes.
     * @param content
     *            A list of strings representing the current directory content.
     */
    public FileBrowserAdapter(Context context, int textViewResourceId, FileManager manager, List<String> content)
    {
        super(context, textViewResourceId, content);
        this.mContext = context;
        this.mFileMang = manager;
        // updateContent clears and refills this list, so the caller's list object is rewritten on
        // every navigation.
        this.mDataSource = content;
        imgLoader = new ImageLoader(context);
        imgLoader.setDefaultImageResourceId(AbstractFragActivity.getAttributeId(R.attr.filebrowserFileIcon));
    }

    /**
     * Get the data item by its position.
     * 
     * @param position The position of the item in the ListView.
     * @return The item or Null if not available.
     */
    public String getData(int position)
    {
        String data = null;
        // Negative positions and positions at or beyond the size, including any position on an
        // empty list, return null.
        if (position <= mDataSource.size() - 1 && position >= 0)
        {
            data = mDataSource.get(position);
        }
        return data;
    }

    /*
     * (non-Javadoc)
     * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {

        // Selection is matched on the full path built below, so the stored entries must be the
        // current directory plus the item name in the same form.
        ArrayList<String> currentDirSelectedFiles = mFileMang.getCurrentDirSelectedFiles();

        String filepath = mFileMang.getCurrentDir() + getData(position);

        File file = new File(filepath);
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View row;

        // A new row is inflated on every call and convertView is never reused. As a result, a
        // selection background or hidden label never carries over to another item.
        if (mFileMang.getViewMode() == FileBrowserViewMode.GRID_VIEW)
        {
            row = inflater.inflate(R.layout.file_browser_gridview_row, parent, false);
        }
        else
        {
            row = inflater.inflate(R.layout.file_browser_row, parent, false);
        }

        RelativeLayout entry = (RelativeLayout) row.findViewById(R.id.file_browser_entry);

        // Only files in MULTIPLE_FILES mode can show as selected. Directories never do.
        if (mFileMang.getChoiceMode() != FileBrowserChoiceMode.MULTIPLE_FILES || file.isDirectory())
        {
            entry.setSelected(false);
        }
        else
        {
            if (currentDirSelectedFiles != null && currentDirSelectedFiles.contains(filepath))
            {
                entry.setSelected(true);
                TypedValue tv = new TypedValue();

                if (mFileMang.getViewMode() == FileBrowserViewMode.GRID_VIEW)
                {
                    // Grid cells get a bordered drawable plus padding equal to the stroke width,
                    // so the border stays visible around the image. List rows just get a
                    // background colour.
                    mContext.getTheme().resolveAttribute(R.attr.filebrowserSelectedCell, tv, true);
                    entry.setBackgroundResource(tv.resourceId);
                    int padding = mContext.getResources().getDimensionPixelSize(
                            R.dimen.filebrowser_gridview_stroke_width);
                    entry.setPadding(padding, padding, padding, padding);
                }
                else
                {
                    mContext.getTheme().resolveAttribute(R.attr.filebrowserSelectedRowColor, tv, true);
                    entry.setBackgroundColor(tv.data);
                }
            }
        }

        TextView label = (TextView) row.findViewById(R.id.filebrowser_entry_title);
        label.setText(file.getName());

        // The layout's icon view must be a SquareImageView, or this cast throws.
        ImageView icon = (SquareImageView) row.findViewById(R.id.filebrowser_entry_image_icon);
        icon.setScaleType(ScaleType.FIT_CENTER);

        if (file.isDirectory())
        {
            // In gallery image mode, a folder shows the first image found in listFiles() order,
            // which the file system decides. listFiles() returns null for unreadable folders,
            // which then get the folder icon.
            if (mFileMang.getNavigationMode() == FileBrowserNavigationMode.GALLERY
                    && mFileMang.getFileType() == FileBrowserFileType.IMAGE)
            {
                File[] files = file.listFiles();

                if (files != null && files.length > 0)
                {
                    Boolean imageSet = false;
                    for (int i = 0; !imageSet && i < files.length; i++)
                    {
                        if (MimeTypeUtils.isImageMediaType(files[i].getPath()))
                        {
                            icon.setScaleType(ScaleType.CENTER_CROP);
                            imgLoader.displayImage(files[i], icon);
                            imageSet = true;
                        }
                    }
                    if (!imageSet)
                    {
                        icon.setImageResource(AbstractFragActivity.getAttributeId(R.attr.filebrowserFolderIcon));
                    }
                }
                else
                {
                    icon.setImageResource(AbstractFragActivity.getAttributeId(R.attr.filebrowserFolderIcon));
                }
            }
            else
            {
                icon.setImageResource(AbstractFragActivity.getAttributeId(R.attr.filebrowserFolderIcon));
            }

        }
        else
        {
            // check for STILL IMAGE file extension
            if (MimeTypeUtils.isImageMediaType(filepath))
            {
                // In gallery grid view, images are shown without their file name.
                if ((mFileMang.getNavigationMode() == FileBrowserNavigationMode.GALLERY)
                        && (mFileMang.getViewMode() == FileBrowserViewMode.GRID_VIEW))
                {
                    label.setVisibility(View.GONE);
                }
                icon.setScaleType(ScaleType.CENTER_CROP);
                imgLoader.displayImage(file, icon);
            }
            // check for VIDEO file extension
            else if (MimeTypeUtils.isVideoMediaType(filepath))
                icon.setImageResource(AbstractFragActivity.getAttributeId(R.attr.filebrowserVideoIcon));
            // check for TXT file extension
            else if (FileManager.isTxtFile(file))
                icon.setImageResource(AbstractFragActivity.getAttributeId(R.attr.filebrowserTxtIcon));
            // check for PDF file extension
            else if (FileManager.isPdfFile(file))
                icon.setImageResource(AbstractFragActivity.getAttributeId(R.attr.filebrowserPdfIcon));
            // check for APK file extension
            else if (FileManager.isApkFile(file))
            {
                // If the archive cannot be parsed, packageInfo is null and no image is set here,
                // so the view keeps the layout's own image.
                PackageInfo packageInfo = mContext.getPackageManager().getPackageArchiveInfo(filepath,
                        PackageManager.GET_ACTIVITIES);
                if (packageInfo != null)
                {
                    ApplicationInfo appInfo = packageInfo.applicationInfo;
                    // Pointing both source dirs at the archive lets loadIcon read the icon from
                    // the APK file itself rather than from an installed package.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
                    {
                        appInfo.sourceDir = filepath;
                        appInfo.publicSourceDir = filepath;
                    }

                    Drawable d = appInfo.loadIcon(mContext.getPackageManager());
                    if (d instanceof BitmapDrawable)
                    {
                        Bitmap bmpIcon = ((BitmapDrawable) d).getBitmap();
                        icon.setImageBitmap(bmpIcon);
                    }
                    else
                    {
                        icon.setImageDrawable(d);
                    }
                }
                icon.setScaleType(ScaleType.CENTER_CROP);

            }
            else
                icon.setImageResource(AbstractFragActivity.getAttributeId(R.attr.filebrowserFileIcon));
        }
        return row;

    }

    /**
     * The {@link ImageLoader} used to load the icons.
     * 
     * @return The ImageLoader used by this adapter.
     */
    public ImageLoader getImageLoader()
    {
        return imgLoader;
    }

    /**
     * Updates the current listing contents. Should be called every time the user changes to another directory.
     */
    public void updateContent()
    {
        // Cached thumbnails are discarded on every listing change.
        imgLoader.clearCache();

        if (!mDataSource.isEmpty())
        {
            mDataSource.clear();
        }

        File homeDirectory = new File(mFileMang.getRootPath());
        File currentDirectory = new File(mFileMang.getCurrentDir());
        List<String> content;

        // The gallery root is detected by a case-insensitive path match against the root path.
        if (mFileMang.getNavigationMode() == FileBrowserNavigationMode.GALLERY && homeDirectory.getPath().equalsIgnoreCase(currentDirectory.getPath()))
        {
            // Gallery root lists the scanned folders
            content = mFileMang.getScannedFolders();
        }
        else
        {
            content = mFileMang.getDirContent();
        }

        for (String data : content)
        {
            mDataSource.add(data);
        }

        ((FileBrowserActivity) mContext).updateNavState();
        ((FileBrowserActivity) mContext).scrollToTop();
        // The two casts above require the adapter's context to be a FileBrowserActivity. The list
        // was filled directly, so the view must be told it changed.
        notifyDataSetChanged();
    }

    /**
     * A method which will load content from previous directory path.
     * 
     * @return Always true.
     */
    public boolean previousDirectory()
    {
        // At "/" there is no parent, so the listing is left unchanged.
        if (!FileManager.separator.equals(mFileMang.getCurrentDir()))
        {
            mFileMang.getPreviousDir();
            updateContent();
        }
        return true;
    }

    /**
     * A method which will load content in current directory path.
     * 
     * @return Always true.
     */
    public boolean nextDirectory()
    {
        // Reloads the current directory by its full path. Used to refresh after a delete.
        return toDirectory(mFileMang.getCurrentDir(), true);
    }

    /**
     * A method which will load content in a specified directory path.
     * 
     * @param path
     *            The path of the directory whose content must be loaded.
     * 
     * @param asFullPath
     *            Sign that the previous path is the full absolute path. Example: /sdcard/mydirectory/ . If False means
     *            that the indicated path represents a relative path from the current directory.
     * 
     * @return Always true.
     */
    public boolean toDirectory(String path, boolean asFullPath)
    {
        // The manager moves first, then the listing is rebuilt from its new current directory.
        mFileMang.getNextDir(path, asFullPath);
        updateContent();
        return true;
    }

    /**
     * A method which deletes the file from filesystem in the background.
     * 
     * @param filename
     *            The file/folder to delete.
     * 
     */
    public void delete(String filename)
    {
        // Deletion runs off the UI thread. Several paths could be passed, but this method passes
        // one.
        new BackgroundWork(BackgroundWork.DELETE_TYPE).execute(filename);
    }

    /**
     * Only DELETE_TYPE does anything. A blocking dialog is shown first, the deletes run in the
     * background, then the listing is reloaded on the UI thread. The result is always null.
     */
    private class BackgroundWork extends AsyncTask<String, Void, ArrayList<String>>
    {
        private ProgressDialog pr_dialog;
        /** Delete mode */
        public final static int DELETE_TYPE = 1;
        private int type;

        private BackgroundWork(int t)
        {
            type = t;
        }

        @Override
        protected void onPreExecute()
        {
            switch (type)
            {
                case DELETE_TYPE:
                {
                    // Indeterminate and not cancelable, so the user cannot use the list while
                    // files are being deleted.
                    pr_dialog = ProgressDialog.show(mContext,
                            mContext.getResources().getString(R.string.delete),
                            mContext.getResources().getString(R.string.file_browser_warning_deleting_files), true,
                            false);
                }
                    break;
                default:
                {
                    // N/A
                }

            }
        }

        @Override
        protected ArrayList<String> doInBackground(String... params)
        {
            switch (type)
            {
                case DELETE_TYPE:
                {
                    for (String path : params)
                    {
                        mFileMang.deleteTarget(path);
                    }
                }
                    break;
                default:
                {
                    // N/A
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(ArrayList<String> file)
        {
            switch (type)
            {
                case DELETE_TYPE:
                {
                    // The listing is rebuilt before the dialog closes, so deleted entries are gone
                    // when it disappears.
                    nextDirectory();
                    pr_dialog.dismiss();
                }
                    break;
                default:
                {
                    // N/A
                }
            }
        }
    }
}
