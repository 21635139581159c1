/*
 * Scans the file manager's current directory on a background thread while a modal loading dialog
 * is shown. When the scan finishes, it refreshes the adapter and closes the dialog on the UI
 * thread. AsyncTask calls onPreExecute, doInBackground and onPostExecute in that order, so the
 * dialog field is set before the scan and read after it.
 */
package com.calmetra.wmc.filebrowser;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.dortatra.wcl.ReportManagerAPI;

import pt.vodafone.ephoneonenet.R;

public class ScanFilesTask extends AsyncTask<Void, Void, Boolean> {

    private String TAG = "ScanFilesTask";
    private FileBrowserAdapter mAdapter;
    private Context mContext;
    private FileManager mFileManager;
    private ProgressDialog progressDialog;

    public ScanFilesTask(Context context, FileManager fileManager, FileBrowserAdapter adapter) {
        mFileManager = fileManager;
        mAdapter = adapter;
        mContext = context;
    }

    @Override
    protected void onPreExecute() {
        try {
            // If showing the dialog throws, the error is logged and progressDialog stays null,
            // which onPostExecute checks before dismissing.
            progressDialog = ProgressDialog.show(mContext, "", mContext.getString(R.string.loading));
        } catch (Exception e) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "Error showing dialog " + e.getStackTrace());
        }
        super.onPreExecute();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Scanning files...");
        // Runs off the UI thread and blocks until scanFolders returns; the result is then always
        // true and is not read afterwards.
        mFileManager.scanFolders(mFileManager.getCurrentDir());
        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // The listing is refreshed before the dialog is dismissed, and a null adapter is simply
        // skipped.
        if (mAdapter != null) mAdapter.updateContent();
        if (progressDialog != null && progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "Dismiss dialog " + e.getStackTrace());
            }
        }
        super.onPostExecute(result);
    }

}
