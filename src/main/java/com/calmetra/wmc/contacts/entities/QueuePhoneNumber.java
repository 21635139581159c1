/*
 * Every constructor forwards its arguments unchanged to OneNetPhoneNumber. Because
 * PhoneNumber.equals compares exact classes, a queue number never equals a plain
 * OneNetPhoneNumber, even with matching number, FAC, group name and type.
 */
package com.calmetra.wmc.contacts.entities;

import android.os.Parcel;

import com.dortatra.wcl.NABContactAddr;
import com.dortatra.wcl.URI;

/**
 * OneNetPhoneNumber variant that reports QUEUENUMBER. All state, equality and parceling are
 * inherited unchanged; only its CREATOR builds a QueuePhoneNumber.
 */
public class QueuePhoneNumber extends OneNetPhoneNumber {
    public QueuePhoneNumber(URI contact, String fac, String name, boolean selected) {
        super(contact, fac, name, selected);
    }

    public QueuePhoneNumber(String number, String fac, String name, boolean selected) {
        super(number, fac, name, selected);
    }

    public QueuePhoneNumber(String number, int type, String customLabel, String fac, String name, boolean selected) {
        super(number, type, customLabel, fac, name, selected);
    }

    public QueuePhoneNumber(Parcel source) {
        super(source);
    }

    /**
     * FAC, group name and type stay null, and the selection flag stays false.
     */
    public QueuePhoneNumber(NABContactAddr addr) {
        super(addr);
    }

    /**
     * The type-based constructors leave the selection flag false.
     */
    public QueuePhoneNumber(URI contact, String fac, String name, String type) {
        super(contact, fac, name, type);
    }

    public QueuePhoneNumber(String number, String fac, String name, String type) {
        super(number, fac, name, type);
    }

    /** Parcelable interface methods */
    public static final Creator<PhoneNumber> CREATOR = new Creator<PhoneNumber>() {
        @Override
        public PhoneNumber createFromParcel(Parcel source) {
            // Rebuilding a QueuePhoneNumber rather than its parent keeps the class, and with it
            // the equality and QUEUENUMBER behavior, across a Parcel round trip.
            return new QueuePhoneNumber(source);
        }

        @Override
        public PhoneNumber[] newArray(int size) {
            return new QueuePhoneNumber[size];
        }
    };

    @Override
    public PhoneNumberType getPhoneNumberType() {
        return PhoneNumber.PhoneNumberType.QUEUENUMBER;
    }
}
