/*
 * Holds a service descriptor name and an optional feature tag made of a key and a value. Equality
 * and hashing look only at the descriptor, so features that differ only in their tag count as the
 * same. Custom serialization writes the tag as a presence flag plus separate key and value
 * strings, and reading rebuilds the pair from them.
 */
package com.dortatra.wcl;

import android.util.Pair;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamField;
import java.io.Serializable;

/**
 * Contextual Communications Service Descriptor/Feature
 */
public class Feature implements Serializable {

    /**
     * Serial UID
     */
    private static final long serialVersionUID = 1;

    /**
     * Serialized Fields (the feature tag is stored as its key and value)
     */
    private static final ObjectStreamField[] serialPersistentFields = {
            new ObjectStreamField("mDescriptor", String.class),
            new ObjectStreamField("mFeatureTag", Pair.class),
            new ObjectStreamField("mHasFeatureTag", boolean.class),
            new ObjectStreamField("mFeatureKey", String.class),
            new ObjectStreamField("mFeatureValue", String.class)
    };

    /**
     * Descriptor Name
     */
    private String mDescriptor;

    /**
     * Feature Tag (i.e. "featurename":"value")
     */
    private Pair<String, String> mFeatureTag;

    /**
     * Descriptor Constructor
     */
    public Feature(String _descriptor) {
        this.mDescriptor = _descriptor;
    }

    /**
     * Feature Constructor
     */
    protected Feature(String _descriptor, String  _featureKey, String _featureValue) {
        this.mDescriptor = _descriptor;
        // The public one-argument constructor leaves the tag null, so callers of getFeatureTag
        // must expect null.
        this.mFeatureTag = new Pair<>(_featureKey, _featureValue);
    }

    /**
     * GETTER: Descriptor
     */
    public String getDescriptor() {
        return this.mDescriptor;
    }

    /**
     * GETTER: Feature Tag
     */
    public Pair<String, String> getFeatureTag() {
        return this.mFeatureTag;
    }

    /**
     * SETTER: Descriptor
     */
    public void setDescriptor(String _descriptor) {
        this.mDescriptor = _descriptor;
    }

    /**
     * SETTER: Feature Tag
     */
    public void setFeatureTag(Pair<String, String> _tag) {
        this.mFeatureTag = _tag;
    }

    /**
     * Equals Override
     */
    @Override
    public boolean equals(Object _other) {

        // Check Object Type
        if (!(_other instanceof Feature)) {
            // A null argument also lands here, because instanceof is false for null.
            return false;
        }

        // Cast Object
        Feature _otherFeature = (Feature) _other;

        // Check Descriptor
        return this.mDescriptor.equals(_otherFeature.mDescriptor);
    }

    /**
     * Hash Override
     */
    @Override
    public int hashCode() {
        // Uses the descriptor only, to stay consistent with equals; a null descriptor makes this
        // throw NullPointerException.
        return this.mDescriptor.hashCode();
    }

    /**
     * ToString Override
     */
    @Override
    public String toString() {
        // A missing tag prints as "null", for example "video|null".
        return this.mDescriptor + "|" + this.mFeatureTag;
    }

    private void writeObject(ObjectOutputStream _out) throws IOException {
        // The declared mFeatureTag slot is never put, so it is written with its default null; the
        // tag travels only through the three fields below.
        ObjectOutputStream.PutField _fields = _out.putFields();
        _fields.put("mDescriptor", this.mDescriptor);
        // The flag keeps a missing tag apart from a tag whose key and value are both null.
        _fields.put("mHasFeatureTag", this.mFeatureTag != null);
        _fields.put("mFeatureKey", this.mFeatureTag != null ? this.mFeatureTag.first : null);
        _fields.put("mFeatureValue", this.mFeatureTag != null ? this.mFeatureTag.second : null);
        _out.writeFields();
    }

    private void readObject(ObjectInputStream _in) throws IOException, ClassNotFoundException {
        ObjectInputStream.GetField _fields = _in.readFields();
        this.mDescriptor = (String) _fields.get("mDescriptor", null);
        // The pair is rebuilt only when the flag is true, so Pair("a","b") reads back as
        // Pair("a","b") and a null tag stays null; a stream without the flag falls back to false
        // and gives null.
        this.mFeatureTag = _fields.get("mHasFeatureTag", false)
                ? new Pair<>((String) _fields.get("mFeatureKey", null), (String) _fields.get("mFeatureValue", null))
                : null;
    }
}
