/*
 * Declares a parcelable drawing layer that holds image components. It finds the editable component
 * from a touch colour and position, rescales components for a new draw area and margins, counts
 * them, paints into a cache canvas and exports JSON.
 */
package com.calmetra.wmc.sketch;

import android.graphics.Canvas;
import android.os.Parcelable;

import com.calmetra.wmc.sketch.components.ImageComponent;

import org.json.JSONObject;

public interface Layer extends Parcelable {

    void addImageComponent(final ImageComponent image);

    void removeImageComponent(final ImageComponent component);

    ImageComponent updateEditableComponent(final int touchColor, final float x, final float y);

    void scaleComponentToOrientationChange(final Size2D newDrawAreaSize,
                                           final float newLeftMargin, float newTopMargin);

    int getCount();

    void drawToCache(Canvas cache);

    JSONObject toJSONObject();
}
