/*
 * Clears the thumbnail image cache and the image fetcher's disk cache on a background thread, then
 * shows a completion toast on the UI thread, with the activity serving as context for both steps.
 */
package com.calmetra.wmc.storage.cache;

import android.app.Activity;
import android.os.AsyncTask;
import android.widget.Toast;

import pt.vodafone.ephoneonenet.R;

// Class created to clear all cache without blocking the UI
public class CacheCleanerTask extends AsyncTask<Void, Void, Void> {

    private Activity mActivity;

    public CacheCleanerTask(Activity activity) {
        mActivity = activity;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Each cache gets its disk cache initialized before it is cleared, and the two are cleared
        // one after the other.
        ImageCache cache = new ImageCache(mActivity, "thumbs");
        cache.initDiskCache();
        cache.clearCache();

        ImageFetcher images = new ImageFetcher(mActivity, 350);
        images.initImagesDiskCache();
        images.clearCache();
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // Runs on the UI thread once clearing ends, so the toast can be shown from here.
        super.onPostExecute(result);
        if (mActivity != null)
            Toast.makeText(mActivity, R.string.setting_clear_cache_complete_toast,
                    Toast.LENGTH_SHORT).show();
    }

}
