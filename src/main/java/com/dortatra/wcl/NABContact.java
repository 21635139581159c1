/*
 * Represents one address-book contact whose data lives entirely in native code. The class declares
 * no Java fields, and each property is read and written through a native getter and setter pair.
 * The public constructor takes the Native base's no-argument path.
 */
package com.dortatra.wcl;

import com.dortatra.wcl.jni.Native;

import java.util.Date;
import java.util.List;

public class NABContact extends Native
{
    public NABContact()
    {
        super();
    }
    
    /**
     * Passes an existing long value to the Native base instead of creating a new object through
     * jniCtor. Because it is private, it can be reached only from inside this class or through
     * JNI, which ignores Java access rules.
     */
    private NABContact( long id )
    {
        super( id );
    }
    
    protected native long jniCtor();
    protected native void jniDtor(long ptr);
    
    public native void setId(final int id);
    public native int getId();
    
    public native void setIsMyProfile( final boolean isProfile );
    public native boolean getIsMyProfile();
    
    public native void setFirstName( final String firstname );
    public native String getFirstName();
    
    public native void setSurname( final String surname );
    public native String getSurname();
    
    public native void setDisplayName( final String displayname );
    public native String getDisplayName();
    
    public native void setOrganizations( final List<String> organizations );
    public native List<String> getOrganizations();
    
    public native void setEmails( final List<NABContactAddr> emails );
    public native List<NABContactAddr> getEmails();
    
    public native void setNumbers( final List<NABContactAddr> numbers );
    public native List<NABContactAddr> getNumbers();
    
    public native void setStarred( final boolean starred );
    public native boolean getStarred();
    
    public native void setTimestamp( final Date timestamp );
    public native Date getTimestamp();
    
    public native void setPicturePath( final String path );
    public native String getPicturePath();
}
