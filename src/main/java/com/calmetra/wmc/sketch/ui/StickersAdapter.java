/*
 * Lists sticker categories, each with a caption and a thumbnail. The categoryList_user array
 * supplies the shown labels and the row count, and categoryList_dev supplies the asset folder
 * names, matched by index. For each row getView builds "<folder>/image_thumbnails/<imageNames[i]>"
 * and starts a BitmapWorkerTask that decodes it off the UI thread. The task is also stored as the
 * ImageView's tag, so only the latest task bound to a recycled view may set its image.
 */
package com.calmetra.wmc.sketch.ui;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortatra.wcl.ReportManagerAPI;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

import pt.vodafone.ephoneonenet.R;

public class StickersAdapter extends BaseAdapter {

    /**
     * One thumbnail file name per category, in the same order as the arrays; when not null it
     * needs at least getCount() entries.
     */
    private String[] imageNames = null;

    private static final String TAG = "CategoryListAdapter";

    /**
     * These three fields are overwritten on each getView call and refer only to the row bound
     * last.
     */
    private ImageView imageView;
    private TextView textView;
    private Context mContext = null;
    private View v;
    private AssetManager assetManager = null;

    private String[] values_user;
    private String[] values_dev;

    public StickersAdapter(Context context, String[] imageNames) {

        // Sets mContext
        this.mContext = context;

        // Initializes values_user and values_dev
        this.values_user = mContext.getResources().getStringArray(R.array.categoryList_user);
        // Must be at least as long as values_user, because getCount takes its length from
        // values_user.
        this.values_dev = mContext.getResources().getStringArray(R.array.categoryList_dev);

        // Gets Sketch Assets
        this.assetManager = mContext.getAssets();

        // Assigns image names
        this.imageNames = imageNames;
    }

    @Override
    public int getCount() {
        // For example, a user array of 5 labels gives 5 rows.
        return values_user.length;
    }

    @Override
    public Object getItem(int i) {

        // Returns the asset folder name, not the label shown on screen.
        return values_dev[i];
    }

    @Override
    public long getItemId(int i) {

        // Every row reports id 0.
        return 0;
    }

    public String getCategoryName(int position) {
        return values_user[position];
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        // for every item in the list
        v = view;
        if (v == null) {
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.sketch_toolbox_object, null);
        }
        imageView = (ImageView) v.findViewById(R.id.iv_toolbox_image);
        textView = (TextView) v.findViewById(R.id.tv_toolbox_text);

        // With no names no load starts, so a recycled view keeps the image of its previous row.
        if (this.imageNames != null) {
            String filename = values_dev[i] + File.separator
                    + "image_thumbnails" + File.separator
                    + this.imageNames[i];
            ReportManagerAPI.debug(TAG, "filename: " + filename);

            BitmapWorkerTask task = new BitmapWorkerTask(imageView);
            // Storing the task under the view's id lets onPostExecute check that it is still the
            // view's current task.
            imageView.setTag(R.id.iv_toolbox_image, task);
            task.execute(filename);

        }

        textView.setText(values_user[i]);

        return v;
    }

    class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {
        private final WeakReference<ImageView> imageViewReference;
        private String data;

        public BitmapWorkerTask(ImageView imageView) {
            imageViewReference = new WeakReference<ImageView>(imageView);
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            data = params[0];
            Bitmap im = null;
            InputStream in = null;
            try {
                in = assetManager.open(data);
                // Nothing is cached, so each bind decodes the asset again.
                im = BitmapFactory.decodeStream(in);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            return im;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (imageViewReference != null && bitmap != null) {
                final ImageView imageView = imageViewReference.get();
                // Example: a view bound to row 0 is recycled for row 5 before row 0's task
                // finishes. The tag now points to row 5's task, so row 0's bitmap is dropped.
                if (imageView != null && imageView.getTag(R.id.iv_toolbox_image) == this) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }
    }
}
