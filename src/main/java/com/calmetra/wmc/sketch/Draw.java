/*
 * Groups the figures of one sketch with two sizes, one for the original photo and one for the
 * drawing area, and passes scaling, parceling and JSON conversion on to each figure. Figures are
 * parceled as a typed list: each figure writes its own class name first, and Figure.CREATOR uses
 * it to pick the subclass when reading. Only the figure list goes into JSON; the two sizes travel
 * only in the parcel.
 */
package com.calmetra.wmc.sketch;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Draw implements Parcelable {

    private ArrayList<Figure> figureList = null;

    private Size2D originalPhotoSize = null;

    private Size2D drawSize = null;

    public Draw() {
        figureList = new ArrayList<>();
    }

    public Draw(final Parcel parcel) {
        figureList = new ArrayList<>();
        readFromParcel(parcel);
    }

    public void addFigure(final Figure figure) {
        // Null figures are dropped, so no null entry reaches the list through this method.
        if (figure != null) {
            figureList.add(figure);
        }
    }

    public void scaleDrawToSize(final Size2D newSize, final Size2D lastSize) {

        for (final Figure f : figureList) {
            // Every figure gets the same pair of sizes and works out its own ratio; the sizes
            // stored on this Draw are left unchanged.
            f.scaleToSize(newSize, lastSize);
        }
    }

    public Size2D getOriginalPhotoSize() {
        return originalPhotoSize;
    }

    public void setOriginalPhotoSize(final Size2D originalPhotoSize) {
        this.originalPhotoSize = originalPhotoSize;
    }

    public Size2D getDrawSize() {
        return drawSize;
    }

    public void setDrawSize(final Size2D drawSize) {
        this.drawSize = drawSize;
    }

    public ArrayList<Figure> getFigureList() {
        return figureList;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel parcel, final int flags) {
        // Write order is figure list, original size, then draw size; readFromParcel reads them in
        // the same order.
        parcel.writeTypedList(figureList);
        parcel.writeParcelable(originalPhotoSize,
                               flags);
        parcel.writeParcelable(drawSize,
                               flags);
    }

    public void readFromParcel(final Parcel parcel) {
        // Any entry whose class name Figure.CREATOR does not recognise comes back as null.
        parcel.readTypedList(figureList,
                             Figure.CREATOR);
        // A size written as null is read back as null.
        originalPhotoSize = parcel.readParcelable(Size2D.class.getClassLoader());
        drawSize = parcel.readParcelable(Size2D.class.getClassLoader());
    }

    /**
     * Creator necessary to unparcel the Parcelable
     */
    public final static Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public Draw createFromParcel(final Parcel parcel) {
            return new Draw(parcel);
        }

        public Draw[] newArray(final int size) {
            return new Draw[size];
        }
    };

    public JSONObject toJSONObject() {
        JSONObject jsonObject = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        try {
            for (final Figure f : figureList) {
                jsonArray.put(f.toJSONObject());
            }
            jsonObject.put("figureList",
                           jsonArray);
        } catch (JSONException e) {
            // A failure is only printed, so the result may lack the figureList key.
            e.printStackTrace();
        }

        return jsonObject;
    }
}
