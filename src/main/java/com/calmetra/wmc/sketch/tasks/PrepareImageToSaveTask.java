/*
 * Prepares the current sketch for the SavePicture screen. When a photo effect is active, it shows
 * a progress dialog and renders the filtered bitmap in the background. It then writes that bitmap
 * as a PNG named photoName to internal storage. It always serializes the LayerManager to JSON and
 * builds the intent with layers, draw, photo name and an optional background. It sets the draw
 * size from the draw area and also writes the JSON to an internal file. onPostExecute closes the
 * dialog and, unless the task was cancelled, starts SavePicture for a result.
 */
package com.calmetra.wmc.sketch.tasks;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.sketch.AndroidFileIO;
import com.calmetra.wmc.sketch.Draw;
import com.calmetra.wmc.sketch.LayerManager;
import com.calmetra.wmc.sketch.Size2D;
import com.calmetra.wmc.sketch.components.DrawArea;
import com.calmetra.wmc.sketch.ui.SavePicture;
import com.calmetra.wmc.sketch.ui.Sketch;
import com.calmetra.wmc.utils.Values;

import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONObject;

import pt.vodafone.ephoneonenet.R;

public class PrepareImageToSaveTask extends AsyncTask<Void, Void, Boolean> {

    private static final String TAG = "PrepareImageToSaveTask";
    private LayerManager layerManager = null;
    private Sketch sketch = null;
    private AndroidFileIO androidFileIO = null;
    private Intent intent = null;
    private String photoName = null,
            backgroundName = null;
    private Draw draw = null;
    private DrawArea drawArea = null;
    private ProgressDialog progressDialog = null;
    /**
     * May be null. When it is null or has no effect, both the dialog and the filter step are
     * skipped.
     */
    private BitmapPhotoEffects mBitmapPhotoEffect = null;

    public PrepareImageToSaveTask(Sketch dest, String photoName, AndroidFileIO androidFileIO, LayerManager layerManager,
            DrawArea drawArea, Draw draw,
            BitmapPhotoEffects bitmapPhotoEffect, String backgroundName) {
        this.sketch = dest;
        this.photoName = photoName;
        this.androidFileIO = androidFileIO;
        this.layerManager = layerManager;
        this.drawArea = drawArea;
        this.draw = draw;
        this.mBitmapPhotoEffect = bitmapPhotoEffect;
        this.backgroundName = backgroundName;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // The dialog exists only when filtering work will run, so onPostExecute must allow for a
        // null dialog.
        if (mBitmapPhotoEffect != null && mBitmapPhotoEffect.hasPhotoEffect()) {
            progressDialog = ProgressDialog.show(this.sketch, "", this.sketch.getString(R.string.processing_image));
        }
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        if (mBitmapPhotoEffect != null && mBitmapPhotoEffect.hasPhotoEffect()) {
            try {
                Bitmap bitmap = mBitmapPhotoEffect.getBitmapWithFilters();
                if (bitmap != null) {
                    FileOutputStream fout = androidFileIO.writeFileInternalStorage(this.sketch, this.photoName);

                    // PNG is lossless, so the quality value of 100 has no effect on the output.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fout);
                    fout.flush();
                    fout.close();
                    bitmap.recycle();
                } else {
                    // Without a filtered bitmap nothing is written under photoName, and the save
                    // still goes on with the intent below.
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "Save Image with filter | Unable to apply filter");
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        JSONObject json = this.layerManager.toJSONObject();
        this.intent = new Intent(this.sketch, SavePicture.class);
        this.intent.putExtra("imagesInfo", json.toString());
        this.intent.putExtra("drawInfo", this.draw);
        this.intent.putExtra("photoName", this.photoName);
        // backgroundName must be non-null; an empty name adds no background extra.
        if (backgroundName.length() > 0) {
            this.intent.putExtra("background", this.backgroundName);
        }

        // A draw area with zero width or height falls back to 1x1, so the draw size is never zero.
        if (this.drawArea.getWidth() > 0 && this.drawArea.getHeight() > 0) {
            this.draw.setDrawSize(new Size2D(this.drawArea.getWidth(), this.drawArea.getHeight()));
        } else {
            this.draw.setDrawSize(new Size2D(1, 1));
        }
        try {
            // The same JSON placed in the intent is also stored in an internal file named
            // imagesInfo.
            FileOutputStream fout = this.androidFileIO.writeFileInternalStorage(this.sketch, "imagesInfo");
            fout.write(json.toString().getBytes());
            fout.flush();
            fout.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The result is not read by onPostExecute.
        return null;
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        if (this.progressDialog != null) {
            if (progressDialog.isShowing()) {
                // Dismiss errors are logged rather than rethrown, so the activity below still
                // starts.
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, e.getMessage());
                }
            }
        }

        if (!this.isCancelled()) {
            // The outcome returns to Sketch with Values.REQUEST_CODE_SAVE_PICTURE as the request
            // code.
            this.sketch.startActivityForResult(this.intent, Values.REQUEST_CODE_SAVE_PICTURE);
        }

        super.onPostExecute(aBoolean);
    }
}
