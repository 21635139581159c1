/*
 * Loads a photo file in the background, shows it centred in a GPUImageView and builds a same-sized
 * overlay bitmap holding the sketch's figures for the draw area. onPreExecute shows a progress
 * dialog. doInBackground decodes, scales and rotates the photo, then redraws every figure onto a
 * fresh transparent bitmap. onPostExecute hands both bitmaps to the views and closes the dialog.
 * The views are held weakly, while the Sketch activity is held strongly and supplies the figure
 * list, the orientation check and the photo-set flag.
 */
package com.calmetra.wmc.sketch.tasks;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.sketch.Figure;
import com.calmetra.wmc.sketch.Size2D;
import com.calmetra.wmc.sketch.components.DrawArea;
import com.calmetra.wmc.sketch.ui.Sketch;
import com.calmetra.wmc.utils.BitmapUtilities;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import jp.co.cyberagent.android.gpuimage.GPUImageView;

import pt.vodafone.ephoneonenet.R;

public class BitmapTaskLoad extends AsyncTask<Void, Void, Boolean> {

    private static final String TAG = "BitmapTaskLoad";

    private Sketch sketch = null;
    private WeakReference<GPUImageView> weakReferenceImage = null;
    private WeakReference<DrawArea> weakReferenceDrawArea = null;
    private ProgressDialog progressDialog = null;

    /**
     * The rotated photo's size times imageViewScaleFactor; the GPUImageView, its render size and
     * the overlay bitmap all use it so they line up.
     */
    private int previewNewWidth;
    private int previewNewHeight;

    private Bitmap rotatedPhoto = null;
    private Bitmap photo = null;
    private Bitmap drawAreaBitmap = null;

    private String photoPath = null;
    private int unrotatedWidth;
    private int unrotatedHeight;
    private int rotatedWidth;
    private int rotatedHeight;

    /**
     * Shrinks the preview, and after an out-of-memory error also the decode size; in that case it
     * is reset to 1 so the image is not shrunk twice.
     */
    private float imageViewScaleFactor;

    public BitmapTaskLoad(Sketch sketch, GPUImageView imageView, DrawArea drawArea, String photoPath, int unrotatedWidth,
            int unrotatedHeight, int rotatedWidth, int rotatedHeight, float imageViewScaleFactor) {
        this.weakReferenceImage = new WeakReference<GPUImageView>(imageView);
        this.weakReferenceDrawArea = new WeakReference<DrawArea>(drawArea);
        this.photoPath = photoPath;
        this.unrotatedWidth = unrotatedWidth;
        this.unrotatedHeight = unrotatedHeight;
        this.rotatedWidth = rotatedWidth;
        this.rotatedHeight = rotatedHeight;
        this.imageViewScaleFactor = imageViewScaleFactor;
        this.sketch = sketch;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        this.progressDialog = ProgressDialog.show(sketch, "", this.sketch.getString(R.string.loading));
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        Boolean result = true;

        try {
            this.photo = BitmapUtilities.decodeSampledBitmapFromFile(this.photoPath, this.unrotatedWidth,
                    this.unrotatedHeight);
            // Rescaled so the photo is exactly unrotatedWidth x unrotatedHeight. A photo that could
            // not be decoded stays null.
            if (this.photo != null) {
                this.photo = Bitmap.createScaledBitmap(this.photo, this.unrotatedWidth, this.unrotatedHeight, true);
            }

        } catch (OutOfMemoryError ex) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "BitmapTaskLoad | out of memory" + ex.getMessage());
            // Retries at a smaller size. Each dimension is multiplied by the factor and truncated
            // by the compound assignment, e.g. 2001 x 1500 at 0.5 becomes 1000 x 750.
            this.unrotatedWidth *= this.imageViewScaleFactor;
            this.unrotatedHeight *= this.imageViewScaleFactor;
            this.rotatedWidth *= this.imageViewScaleFactor;
            this.rotatedHeight *= this.imageViewScaleFactor;

            try {
                this.photo = BitmapUtilities.decodeSampledBitmapFromFile(this.photoPath, this.unrotatedWidth,
                        this.unrotatedHeight);
                this.photo = Bitmap.createScaledBitmap(this.photo, this.unrotatedWidth, this.unrotatedHeight, true);

            } catch (OutOfMemoryError e) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG,
                        "BitmapTaskLoad - Fatal error | out of memory " + e.getMessage());
                // As a last resort, the photo becomes a blank RGB_565 bitmap of the reduced size
                // so loading still completes. The toast is posted to the UI thread because this
                // code runs in the background.
                this.photo = Bitmap.createBitmap(this.unrotatedWidth, this.unrotatedHeight, Bitmap.Config.RGB_565);
                this.sketch.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(BitmapTaskLoad.this.sketch,
                                BitmapTaskLoad.this.sketch.getString(R.string.sketch_open_image_failed),
                                Toast.LENGTH_LONG).show();
                    }
                });
            }
            // The photo is already at the reduced size, so the preview uses it unscaled. Example:
            // 2000 x 1500 with factor 0.5 gives a 1000 x 750 preview on either path.
            imageViewScaleFactor = 1;
        }

        // A null rotated photo makes the task return false, so onPostExecute leaves both views
        // unchanged.
        this.rotatedPhoto = BitmapUtilities.handleRotation(this.photoPath, this.photo, -1);

        if (rotatedPhoto != null) {
            previewNewWidth = (int) (rotatedPhoto.getWidth() * imageViewScaleFactor);
            previewNewHeight = (int) (rotatedPhoto.getHeight() * imageViewScaleFactor);

            // An ARGB_8888 bitmap starts fully transparent, so only the figures show over the
            // photo.
            this.drawAreaBitmap = Bitmap.createBitmap(previewNewWidth, previewNewHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(this.drawAreaBitmap);

            // After an orientation change, the figures are rescaled from the last image size to
            // the new preview size before drawing, so they keep their place on the photo.
            if (sketch.orientationDidChange(sketch.getResources().getConfiguration().orientation)) {
                sketch.getDraw().scaleDrawToSize(new Size2D(previewNewWidth, previewNewHeight), sketch.getLastImageSize());
            }

            ArrayList<Figure> figureList = sketch.getDraw().getFigureList();

            for (Figure f : figureList) {
                f.drawToCanvas(canvas);
            }

        } else {
            result = false;
        }

        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        if (result) {
            // The views are updated only on success, and only while the dialog reference exists.
            if (weakReferenceImage != null && progressDialog != null && weakReferenceDrawArea != null) {

                final GPUImageView imageView = weakReferenceImage.get();
                final DrawArea drawArea = weakReferenceDrawArea.get();

                // The image view is sized to the preview and centred in its parent; the draw area
                // gets the overlay of the same size, so the figures sit over the matching pixels.
                final RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(previewNewWidth, previewNewHeight);
                lp.addRule(RelativeLayout.CENTER_IN_PARENT);

                imageView.setLayoutParams(lp);
                imageView.setRenderDimensions(previewNewWidth, previewNewHeight);
                imageView.setImage(rotatedPhoto);
                drawArea.setmBitmap(drawAreaBitmap);
                sketch.setPhotoSet(true);
            }
        }
        // The loading dialog goes whether or not the photo could be loaded.
        if (this.progressDialog != null && this.progressDialog.isShowing()) {
            try {
                this.progressDialog.dismiss();
            } catch (Exception e) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, e.getMessage());
            }
        }
    }
}
