// Stand-in for the GPUImage 1.x library (jp.co.cyberagent.android.gpuimage), which is not served:
// filters are kept but not applied; the image is shown and saved as it is.
package jp.co.cyberagent.android.gpuimage;

import android.net.Uri;

public class GPUImage {
    /**
     * Told where a picture saved by GPUImageView.saveToPictures went.
     */
    public interface OnPictureSavedListener {
        void onPictureSaved(Uri uri);
    }
}
