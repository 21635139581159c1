/*
 * Writes and reads values on an Android Parcel in matched pairs. Nullable values (String,
 * Parcelable, UUID) get an int flag first: 0 for null, 1 for present. Lists get their element
 * count first. A Parcel is read in sequence, so the reads must happen in exactly the order and
 * with the types of the writes, or later values will be misread.
 */
package com.calmetra.wmc.utils;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Helper to serialize and deserialize certain types of Objects from and to
 * Parcelable instances
 *
 */
public class ParcelUtils {

    /**
     * Serializable support
     */
    public static void writeSerializable(Serializable instance, Parcel parcel) {
        parcel.writeSerializable(instance);
    }

    public static Serializable readSerializable(Parcel parcel) {
        return parcel.readSerializable();
    }

    /**
     * Boolean support
     */
    public static void writeBoolean(boolean value, Parcel parcel) {
        // A boolean is stored as an int: 1 for true, 0 for false.
        parcel.writeInt(value ? 1 : 0);
    }

    public static boolean readBoolean(Parcel parcel) {
        // Only an exact 1 reads as true; any other int, such as 2, reads as false.
        return parcel.readInt() == 1 ? true : false;
    }

    /**
     * Integer support
     */
    public static void writeInteger(int value, Parcel parcel) {
        parcel.writeInt(value);
    }

    public static int readInteger(Parcel parcel) {
        return parcel.readInt();
    }

    /**
     * Long support
     */
    public static void writeLong(long value, Parcel parcel) {
        parcel.writeLong(value);
    }

    public static long readLong(Parcel parcel) {
        return parcel.readLong();
    }

    /**
     * Float support
     */
    public static void writeFloat(float value, Parcel parcel) {
        parcel.writeFloat(value);
    }

    public static float readFloat(Parcel parcel) {
        return parcel.readFloat();
    }

    /**
     * Double support
     */
    public static void writeDouble(double value, Parcel parcel) {
        parcel.writeDouble(value);
    }

    public static double readDouble(Parcel parcel) {
        return parcel.readDouble();
    }

    /**
     * String support
     */
    public static void writeString(String value, Parcel parcel) {
        // A null value writes only the 0 flag, with no string data after it.
        if (value == null) {
            parcel.writeInt(0);
        } else {
            parcel.writeInt(1);
            parcel.writeString(value);
        }
    }

    public static String readString(Parcel parcel, String defaultValue) {
        // A 0 flag returns defaultValue without reading further; any nonzero flag reads the string
        // that follows.
        return parcel.readInt() != 0 ? parcel.readString() : defaultValue;
    }

    /**
     * Parcelable support
     */
    public static void writeParcelable(Parcelable parcelableObject, Parcel parcel) {
        if (parcelableObject != null) {
            // Ask the parcelable to write into parcel
            parcel.writeInt(1);
            // Parcel.writeParcelable also records the object's class name, which lets
            // readParcelable rebuild it.
            parcel.writeParcelable(parcelableObject, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        } else {
            parcel.writeInt(0);
        }
    }

    /**
     * Only a flag of exactly 1 reads the object; the class loader of parcelableClass is used to
     * find its class.
     */
    public static <T extends Parcelable> T readParcelable(Parcel parcel, Class<T> parcelableClass) {
        // Read parcelable
        return parcel.readInt() == 1 ? parcel.<T>readParcelable(parcelableClass.getClassLoader()) : null;
    }

    /**
     * UUID support
     */
    public static void writeUUID(UUID identifier, Parcel parcel) {
        if (identifier != null) {
            // Write the UUID as its string form
            parcel.writeInt(1);
            // The UUID is written as its 36-character string form.
            parcel.writeString(identifier.toString());
        } else {
            parcel.writeInt(0);
        }
    }

    /**
     * If the stored string cannot be parsed, the result is null, but the string has already been
     * consumed, so later reads stay aligned.
     */
    public static UUID readUUID(Parcel parcel) {
        UUID identifier = null;
        int val = parcel.readInt();
        if (val != 0) {
            try {
                String id = parcel.readString();
                identifier = UUID.fromString(id);
            } catch (Exception ignored) {
            }
        }
        return identifier;
    }

    /**
     * List support
     */
    public static <T extends Parcelable> void writeList(List<T> list, Parcel parcel) {
        // A null list writes the same 0 count as an empty list, so readList returns an empty list
        // for both and never null.
        if (list == null) {
            parcel.writeInt(0);
        } else {
            int size = list.size();
            parcel.writeInt(size);
            for (int i = 0; i < size; i++) {
                parcel.writeParcelable(list.get(i), Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
            }
        }
    }

    public static <T extends Parcelable> List<T> readList(Parcel parcel, Class<T> listClass) {
        List<T> result = new ArrayList<T>();
        int nItems = parcel.readInt();
        T item = null;
        // A count of zero or less, including a negative one, gives an empty list.
        if (nItems > 0) {
            for (int i = 0; i < nItems; ++i) {
                item = parcel.readParcelable(listClass.getClassLoader());
                result.add(item);
            }
        }
        return result;
    }
}
