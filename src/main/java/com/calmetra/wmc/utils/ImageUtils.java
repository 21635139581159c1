package com.calmetra.wmc.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dortatra.wcl.ReportManagerAPI;

import java.io.IOException;
import java.io.InputStream;

public class ImageUtils {

    private static final String TAG = "ImageUtils";

    /**
     * Decode big images reducing his size
     *
     * @param is        InputStream, must support reset
     * @param threshold Max threshold to reduce
     * @return Decoded bitmap
     * @throws IOException if the stream cannot be reset
     */
    public static Bitmap decodeBitmap(InputStream is, int threshold) throws IOException {
        final BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        // This first pass reads only the dimensions. The stream must support mark/reset to be read
        // again, or reset throws IOException.
        BitmapFactory.decodeStream(is, null, opt);
        is.reset();

        Bitmap b;
        int scale = 1;
        if (opt.outWidth > threshold || opt.outHeight > threshold) {
            // Picks the power of two nearest on a log scale to longest side / threshold. For
            // example threshold 1024 and a 3000px side give 2.93, log2 is 1.55, which rounds to 2,
            // so scale 4 and about 750px, which can end up below the threshold.
            scale = (int) Math.pow(2, (int) Math.round(Math.log(threshold /
                    (double) Math.max(opt.outHeight, opt.outWidth)) / Math.log(0.5)));
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = scale;
            b = BitmapFactory.decodeStream(is, null, options);
        } else {
            // When both sides fit the threshold, the image is decoded at full size.
            b = BitmapFactory.decodeStream(is);
        }
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "decodeBitmap " + "Size:[" + opt.outWidth + ", " + opt.outHeight + "]  Scale:[" + scale + "]");
        return b;
    }
}
