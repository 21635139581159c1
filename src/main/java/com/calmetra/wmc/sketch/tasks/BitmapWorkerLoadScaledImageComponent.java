/*
 * Rebuilds the layer manager's editable image from its source stream at the size it is currently
 * drawn, then resets its scale. The constructor snapshots the component and the target size on the
 * calling thread. doInBackground decodes and scales the image, makes a green-highlighted copy, and
 * stores both in the LayerManager. onPostExecute then asks the TransformationImage to redraw its
 * image.
 */
package com.calmetra.wmc.sketch.tasks;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;

import com.calmetra.wmc.sketch.AndroidFileIO;
import com.calmetra.wmc.sketch.LayerManager;
import com.calmetra.wmc.sketch.Size2D;
import com.calmetra.wmc.sketch.components.ImageComponent;
import com.calmetra.wmc.sketch.components.TransformationImage;
import com.calmetra.wmc.utils.BitmapUtilities;

import java.lang.ref.WeakReference;

public class BitmapWorkerLoadScaledImageComponent extends AsyncTask<Void, Void, Boolean> {

    private WeakReference<TransformationImage> weakReferenceImage = null;
    private LayerManager layerManager = null;
    private ImageComponent mImageComponent = null;
    private Size2D imageNewSize = null;
    private Bitmap newImage = null,
            newImageHighlighted = null;

    public BitmapWorkerLoadScaledImageComponent(TransformationImage imageToLoadWeakReference, AndroidFileIO file, LayerManager layerManager) {
        this.weakReferenceImage = new WeakReference<>(imageToLoadWeakReference);
        this.layerManager = layerManager;
        this.mImageComponent = layerManager.getEditableComponent();

        Bitmap image = layerManager.getEditableComponentImage();
        float currentScale = layerManager.getEditableComponentScale();
        float w = image.getWidth();
        float h = image.getHeight();

        // Target size is the bitmap size times the current scale, truncated by the int cast: a
        // 200x100 bitmap at scale 1.5 gives 300x150.
        this.imageNewSize = new Size2D((int) (w * currentScale), (int) (h * currentScale));
    }

    @Override
    protected Boolean doInBackground(Void... params) {

        // Written back in the catch block so a failed reload leaves the component at the scale it
        // had when the task started.
        float mCurrentScaleBackup = layerManager.getEditableComponentScale();

        // Components that do not allow reloading are left unchanged and the task yields false.
        if (mImageComponent.allowReloadImage()) {
            try {
                newImage = BitmapUtilities.decodeSampledBitmapFromStream(this.mImageComponent.imageStream(), this.imageNewSize.getWidth(), this.imageNewSize.getHeight(), Bitmap.Config.RGB_565);
                if (newImage != null) {
                    // Forces the decoded bitmap to exactly the target size, whatever size the
                    // decoder returned.
                    newImage = Bitmap.createScaledBitmap(newImage, this.imageNewSize.getWidth(), this.imageNewSize.getHeight(), true);

                    newImageHighlighted = BitmapUtilities.createHighlightedBitmap(newImage, 0.97f, Color.GREEN);

                    layerManager.updateImageEditableComponent(newImage);
                    layerManager.updateHighlightedImageEditableComponent(newImageHighlighted);
                    // The new bitmap already has the scaled dimensions, so the scale goes back to
                    // 1. Keeping 1.5 would draw a 300x150 bitmap as 450x225.
                    layerManager.updateScaleEditableComponent(1);
                    return true;
                }
            } catch (OutOfMemoryError | RuntimeException e) {
                layerManager.updateScaleEditableComponent(mCurrentScaleBackup);
                return false;
            }

        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        super.onPostExecute(aBoolean);

        try {
            if (weakReferenceImage != null) {
                TransformationImage imageToLoad = weakReferenceImage.get();
                // Runs whether or not the reload succeeded. If the reference was cleared, get()
                // returns null and the NullPointerException below is caught and printed.
                imageToLoad.invalidateOnlyImage();
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }
}
