/*
 * Base type for sketch items that can scale, paint onto a Canvas and serialise to a Parcel and to
 * JSON. Its CREATOR reads a leading class-name string and hands the rest of the parcel to the
 * matching Line, Brush or Text constructor. The base class writes and reads nothing itself, so
 * each subclass's writeToParcel must put its own class name first.
 */
package com.calmetra.wmc.sketch;

import android.graphics.Canvas;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * Figure is an abstract class, that will be extended by all classes wishing to be a draw.
 */
public abstract class Figure implements Parcelable {
    /** line */
    public final static int LINE = 0;
    /** text */
    public final static int TEXT = 1;
    /** brush */
    public final static int BRUSH = 2;

    public abstract void scaleToSize(final Size2D newSize, final Size2D lastSize);

    public abstract void drawToCanvas(final Canvas canvas);

    /** Constructor */
    public Figure() {
        super();
    }

    /**
     * Constructor
     *
     * @param parcel
     */
    public Figure(final Parcel parcel) {
        readFromParcel(parcel);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel parcel, final int flags) {
    }

    private void readFromParcel(final Parcel parcel) {
    }

    /**
     * Creator necessary to unparcel the Parcelable
     */
    public final static Parcelable.Creator<Figure> CREATOR = new Parcelable.Creator<Figure>() {
        public Figure createFromParcel(final Parcel parcel) {
            // For example, a string equal to Brush.class.getName() selects the Brush parcel
            // constructor.
            final String derivedClassName = parcel.readString();
            if (derivedClassName.equals(Line.class.getName())) {
                return new Line(parcel);
            } else if (derivedClassName.equals(Brush.class.getName())) {
                return new Brush(parcel);
            } else if (derivedClassName.equals(Text.class.getName())) {
                return new Text(parcel);
            }
            // An unknown name yields null and leaves that figure's remaining data unread in the
            // parcel.
            return null;
        }

        public Figure[] newArray(final int size) {
            return new Figure[size];
        }
    };

    public abstract JSONObject toJSONObject();
}
