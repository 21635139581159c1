/*
 * Common contract for phone numbers and email addresses: a kind tag, raw, normalized and
 * international values, a type code with its label, a string match test, and Parcelable transport.
 */
package com.calmetra.wmc.contacts.entities;

import android.os.Parcelable;

public interface IContactPoint extends Parcelable {
    public enum ContactPointType {
        CONTACT_POINT_PHONE,
        CONTACT_POINT_EMAIL
    }

    public ContactPointType getIContactPointType();

    public String getValue();

    public String getNormalizedValue();

    public String getInternationalValue();

    public int getType();

    public String getLabel();

    public boolean sameAs(String otherValue);
}
