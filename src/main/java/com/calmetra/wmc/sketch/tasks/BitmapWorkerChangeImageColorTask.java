/*
 * Recolors a bitmap off the UI thread and shows the result in an ImageView. The background step
 * tints the image with the given color through BitmapUtilities and adds a white highlight. The UI
 * step sets the new bitmap only if the view can still be reached through a weak reference.
 */
package com.calmetra.wmc.sketch.tasks;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.calmetra.wmc.utils.BitmapUtilities;

import java.lang.ref.WeakReference;

public class BitmapWorkerChangeImageColorTask extends AsyncTask<Void, Void, Bitmap> {

    /**
     * Held weakly so a pending task does not keep a discarded view alive; onPostExecute skips the
     * update once it is gone.
     */
    private final WeakReference<ImageView> buttonReference;
    private int color;
    private Bitmap image;

    public BitmapWorkerChangeImageColorTask(ImageView button, Bitmap bitmap,
            int color) {
        buttonReference = new WeakReference<ImageView>(button);
        this.image = bitmap;
        this.color = color;
    }

    @Override
    protected Bitmap doInBackground(Void... params) {

        Bitmap newImage = BitmapUtilities.createHighlightedBitmap(BitmapUtilities.changeImageColor(color, image), 0.87f, Color.WHITE);
        if (newImage != null) {
        	// The caller's source bitmap is recycled only when a result exists, so the caller must
        	// not draw it after a successful run.
        	image.recycle();
        } else {
            newImage = null;
        }
        return newImage;
    }

    @Override
    protected void onPostExecute(final Bitmap newImage) {
        super.onPostExecute(newImage);

        if (buttonReference != null && newImage != null) {
            final ImageView imageButton = buttonReference.get();
            if (imageButton != null) {
            	imageButton.setImageBitmap(newImage);
            }
        }
    }
}
