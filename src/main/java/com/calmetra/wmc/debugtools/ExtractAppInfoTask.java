package com.calmetra.wmc.debugtools;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a report of the app (version, device, files of its data folder) to appinfo.txt on
 * external storage and tells the user where it is.
 */
public class ExtractAppInfoTask extends AsyncTask<Void, Void, String> {

    private final Activity mActivity;

    public ExtractAppInfoTask(Activity activity) {
        mActivity = activity;
    }

    @Override
    protected String doInBackground(Void... params) {
        StringBuilder report = new StringBuilder();
        try {
            PackageInfo info = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0);
            report.append("package=").append(info.packageName).append(" version=").append(info.versionName)
                    .append(" (").append(info.versionCode).append(")\n");
        } catch (PackageManager.NameNotFoundException e) {
            report.append(e).append('\n');
        }
        report.append("device=").append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
                .append(" sdk=").append(Build.VERSION.SDK_INT).append('\n');
        listFiles(mActivity.getFilesDir().getParentFile(), report);

        File base = mActivity.getExternalFilesDir(null);
        if (base == null) {
            base = mActivity.getFilesDir();
        }
        File out = new File(base, "appinfo.txt");
        try {
            OutputStream stream = new FileOutputStream(out);
            try {
                stream.write(report.toString().getBytes("UTF-8"));
            } finally {
                stream.close();
            }
        } catch (IOException e) {
            return null;
        }
        return out.getAbsolutePath();
    }

    private static void listFiles(File dir, StringBuilder report) {
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                listFiles(f, report);
            } else {
                report.append(f.getAbsolutePath()).append(' ').append(f.length()).append('\n');
            }
        }
    }

    @Override
    protected void onPostExecute(String path) {
        if (path != null) {
            Toast.makeText(mActivity, path, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(mActivity, "Could not write appinfo.txt", Toast.LENGTH_LONG).show();
        }
    }
}
