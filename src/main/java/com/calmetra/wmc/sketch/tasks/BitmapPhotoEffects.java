/*
 * Applies one of a fixed set of GPU filters to a GPUImageView, chosen by matching a display name
 * against localized string resources, and later reads the filtered image back or saves it.
 * applyPhotoEffect must run first, because it stores the view that setFilter, savePhotoEffect and
 * getBitmapWithFilters all use. Alongside the filter, the class records whether an effect other
 * than normal is active. It also stores an orientation and a filter position that callers set and
 * read back without this class using them.
 */
package com.calmetra.wmc.sketch.tasks;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.view.View;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.WmcApplication;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageColorInvertFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageEmbossFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageGammaFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageGrayscaleFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageHighlightShadowFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageHueFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageLookupFilter;
import jp.co.cyberagent.android.gpuimage.GPUImagePixelationFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSepiaFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSharpenFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSobelEdgeDetection;
import jp.co.cyberagent.android.gpuimage.GPUImageView;
import jp.co.cyberagent.android.gpuimage.GPUImageVignetteFilter;

import pt.vodafone.ephoneonenet.R;

public class BitmapPhotoEffects {

  private String TAG = "BitmapPhotoEffects";

  private GPUImageView mGpuImageView;

  private int mLastAngle;
  private int mFilterPosition;
  private boolean mHasPhotoEffect;

  public boolean hasPhotoEffect() {
    return mHasPhotoEffect;
  }

  /**
   * The view is stored before setFilter runs because setFilter works on the stored field;
   * requestRender then redraws with the new filter.
   */
  public void applyPhotoEffect(final GPUImageView gpuImageView, final String photoEffect) {
    mGpuImageView = gpuImageView;
    setFilter(photoEffect);
    mGpuImageView.requestRender();
  }

  /**
   * Defines GPUImageView filter by matching an filter alias option
   *
   * @param filterAlias
   *          The filter alias option to apply the filter to the GPUImageView.
   */
  private void setFilter(final String filterAlias) {
    // filterAlias must be non-null, since equals is called on it. Every comparison reads the
    // string resource again, so matching follows the current locale.
    if (filterAlias.equals(WmcApplication.getContext().getString(R.string.camera_effect_normal))) {
      mHasPhotoEffect = false;
      mGpuImageView.setFilter(new GPUImageFilter());
      mGpuImageView.setVisibility(View.VISIBLE);
    } else {
      // Set for any alias other than normal, including one that matches no branch below; in that
      // case the view keeps whichever filter it had before.
      mHasPhotoEffect = true;

      mGpuImageView.setVisibility(View.VISIBLE);

      // Apply GPUImage filters
      if (filterAlias.equals(WmcApplication.getContext().getString(R.string.camera_effect_amatorka))) {
        // The lookup filter recolours each pixel by reading from a colour table, here the bitmap
        // decoded from a drawable resource.
        GPUImageLookupFilter amatorka = new GPUImageLookupFilter();
        amatorka.setBitmap(BitmapFactory.decodeResource(WmcApplication.getContext().getResources(),
            R.drawable.camera_effect_bw));
        mGpuImageView.setFilter(amatorka);

      } else if (filterAlias.equals(WmcApplication.getContext().getString(R.string.camera_effect_contrast))) {
        // Contrast, gamma, pixelation and sharpen take fixed strengths passed to their
        // constructors; the other filters are built with library defaults.
        mGpuImageView.setFilter(new GPUImageContrastFilter(2.0f));

      } else if (filterAlias.equals(WmcApplication.getContext().getString(R.string.camera_effect_emboss))) {
        mGpuImageView.setFilter(new GPUImageEmbossFilter());

      } else if (filterAlias.equals(WmcApplication.getContext().getString(R.string.camera_effect_gamma))) {
        mGpuImageView.setFilter(new GPUImageGammaFilter(2.0f));

      } else if (filterAlias.equals(WmcApplication.getContext().getString(R.string.camera_effect_grayscale))) {
        mGpuImageView.setFilter(new GPUImageGrayscaleFilter());

      } else if (filterAlias.equals(WmcApplication.getContext().getString(R.string.camera_effect_hue))) {
        mGpuImageView.setFilter(new GPUImageHueFilter());

      } else if (filterAlias.equals(WmcApplication.getContext().getString(R.string.camera_effect_pixels))) {
        mGpuImageView.setFilter(new GPUImagePixelationFilter(10.0f));

      } else if (filterAlias.equals(WmcApplication.getContext().getString(R.string.camera_effect_shadow))) {
        // Shadows run from 0 (left as they are) to 1 (lightened fully); highlights at 1 are left
        // as they are.
        mGpuImageView.setFilter(new GPUImageHighlightShadowFilter(1.0f, 1.0f));

      } else if (filterAlias.equals(WmcApplication.getContext().getString(R.string.camera_effect_sharpness))) {
        mGpuImageView.setFilter(new GPUImageSharpenFilter(2.0f));

      } else if (filterAlias.equals(WmcApplication.getContext().getString(R.string.camera_effect_sobel))) {
        mGpuImageView.setFilter(new GPUImageSobelEdgeDetection());

      } else if (filterAlias.equals(WmcApplication.getContext().getString(R.string.camera_effect_sepia))) {
        mGpuImageView.setFilter(new GPUImageSepiaFilter());

      } else if (filterAlias.equals(WmcApplication.getContext().getString(R.string.camera_effect_invert))) {
        mGpuImageView.setFilter(new GPUImageColorInvertFilter());

      } else if (filterAlias.equals(WmcApplication.getContext().getString(R.string.camera_effect_vignette))) {
        // Centre (0.5, 0.5) is the middle of the image in normalized coordinates. The vignette
        // colour is black, and the darkening runs between the start 0.3 and the end 0.75 measured
        // from that centre.
        PointF centerPoint = new PointF();
        centerPoint.x = 0.5f;
        centerPoint.y = 0.5f;
        mGpuImageView.setFilter(new GPUImageVignetteFilter(centerPoint, new float[] {
            0.0f, 0.0f, 0.0f
        }, 0.3f, 0.75f));
      }
    }
  }

  public void savePhotoEffect(final String folderName, final String fileName,
      final GPUImage.OnPictureSavedListener onPictureSavedListener) {
    // Needs applyPhotoEffect to have set the view first; the outcome is reported through the
    // listener.
    mGpuImageView.saveToPictures(folderName, fileName, onPictureSavedListener);
  }

  /**
   * Returns null when no view has been set or when rendering the filtered bitmap runs out of
   * memory, so callers must handle null.
   */
  public Bitmap getBitmapWithFilters() {
    Bitmap bitmap = null;
    if (null == mGpuImageView) {
      ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "mGpuImageView is null");
    } else {
      try {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Get image with filter");
        bitmap = mGpuImageView.getBitmapWithFilterApplied();
      } catch (OutOfMemoryError ex) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "Can't apply filter to image | Out of memory " + ex.getMessage());
      }
    }
    return bitmap;
  }

  public int getLastOrientation() {
    return mLastAngle;
  }

  public void setLastOrientation(final int lastAngle) {
    mLastAngle = lastAngle;
  }

  public int getFilterPosition() {
    return mFilterPosition;
  }

  public void setFilterPosition(final int pos) {
    mFilterPosition = pos;
  }

}
