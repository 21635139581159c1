/*
 * Runs on its own thread to decode a photo file, shrink it when either side exceeds
 * Sketch.MAXIMUM_PHOTO_SIZE, apply rotation, and save the result as a PNG in internal storage
 * under photoName. The final size is passed to the Sketch. The Sketch's scaled-and-saved flag is
 * set only once the saved file is found on disk. IO and out-of-memory failures are printed and
 * leave that flag untouched.
 */
package com.calmetra.wmc.sketch.tasks;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.sketch.AndroidFileIO;
import com.calmetra.wmc.sketch.Size2D;
import com.calmetra.wmc.sketch.ui.Sketch;
import com.calmetra.wmc.utils.BitmapUtilities;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

public class BitmapThreadScaleSavePhoto extends Thread {

    private static String TAG = "BitmapThreadScaleSavePhoto";

    private Sketch sketch = null;
    private AndroidFileIO androidFileIO = null;
    private String photoPath = null;
    private String photoName = null;
    private Size2D unrotatedPhotoSize = null;
    private Size2D rotatedPhotoSize = null;
    private Size2D scaledPhotoSize = null;
    private Bitmap rotatedPhoto = null;
    private Bitmap photo = null;
    private OutputStream out = null;

    public BitmapThreadScaleSavePhoto(Sketch sketch, AndroidFileIO androidFileIO, String photoPath, String photoName) {
        this.sketch = sketch;
        this.androidFileIO = androidFileIO;
        this.photoName = photoName;
        this.photoPath = photoPath;

        // Starts at 1 x 1 and is overwritten with the rotated bitmap's size before being handed to
        // the Sketch.
        this.scaledPhotoSize = new Size2D(1, 1);
    }

    @Override
    public void run() {
        super.run();

        try {
            if ((photoPath != null) && (androidFileIO != null)) {
                // The list holds the unrotated size first and the rotated size second.
                ArrayList<Size2D> sizes = BitmapUtilities.decodeImageSizeFromFile(photoPath);

                unrotatedPhotoSize = sizes.get(0);
                rotatedPhotoSize = sizes.get(1);

                ReportManagerAPI.debug(TAG, "originalPhotoSize: " + unrotatedPhotoSize);

                // Either side over the limit triggers the scaled decode. If the limit were 2048, a
                // 4000 x 3000 photo would be scaled down, while 2000 x 1500 would be decoded as
                // is.
                if ((unrotatedPhotoSize.getWidth() > Sketch.MAXIMUM_PHOTO_SIZE) || (unrotatedPhotoSize.getHeight() > Sketch.MAXIMUM_PHOTO_SIZE)) {
                    photo = BitmapUtilities.scalePhotoToMaximumSize(photoPath, unrotatedPhotoSize.getWidth(), unrotatedPhotoSize.getHeight(), Sketch.MAXIMUM_PHOTO_SIZE);

                } else {
                    photo = BitmapFactory.decodeFile(photoPath);
                }

                rotatedPhoto = BitmapUtilities.handleRotation(photoPath, photo, -1);
                
                if (rotatedPhoto != null) {
                    scaledPhotoSize.setWidth(rotatedPhoto.getWidth());
                    scaledPhotoSize.setHeight(rotatedPhoto.getHeight());
                    sketch.setPhotoSize(scaledPhotoSize);

                    out = androidFileIO.writeFileInternalStorage(sketch, photoName);
                    try {
                        // PNG is lossless, so the quality of 100 does not change the output;
                        // closing in finally releases the stream even when compress or flush
                        // throws.
                        rotatedPhoto.compress(Bitmap.CompressFormat.PNG, 100, out);
                        out.flush();
                    } finally {
                        out.close();
                    }

                    File file = sketch.getFileStreamPath(photoName);

                    // The file's existence is the only success test; the flag tells the Sketch the
                    // saved copy is ready.
                    if (file.exists()) {
                        sketch.setPhotoScaledAndSavedToInternalStorage(true);
                        ReportManagerAPI.debug(TAG, "SUCCESS");
                        ReportManagerAPI.debug(TAG, "photoSize: " + scaledPhotoSize);

                    } else {
                        ReportManagerAPI.debug(TAG, "FAILURE");
                    }

                    // Both bitmaps are recycled after saving to free their memory, and neither may
                    // be used afterwards.
                    if (rotatedPhoto != null) {
                        rotatedPhoto.recycle();
                        rotatedPhoto = null;
                    }
                    if (photo != null) {
                        photo.recycle();
                        photo = null;
                    }

                } else {
                    ReportManagerAPI.error(TAG, "FAILURE");
                }
            }

        } catch (IOException e) {
            e.printStackTrace();

        } catch (OutOfMemoryError ex) {
            ex.printStackTrace();
        }
    }
}
