package com.dortatra.wcl;

import com.dortatra.wcl.jni.Native;

/**
 * Every setter hands its value straight to native code. No Java field keeps a copy, and nothing is
 * checked on this side, including null or empty strings.
 */
public class InitConfiguration extends Native
{
    /**
     * jniCtor returns a long handle; jniDtor receives one.
     */
    protected native long jniCtor();
    protected native void jniDtor(long objRef);
    
    /**
    *  Database directory
    */
    public native void setDbdir( final String dbdir );

    /**
    *  Directory for log files
    */
    public native void setLogdir( final String logdir );

    /**
    *  Log config file
    */
    public native void setLogconfig( final String logconfig );

    /**
    *  Local config file
    */
    public native void setLocalconfig( final String localconfig );

    /**
    *  Local config file password
    */
    public native void setLocalconfigPassword( final String password );

    /**
    *  Enable or disable automatic login
    */
    public native void setAutoLogin( final boolean autoLogin );
    
    /**
    *  If true, create a single user DB
    */
    public native void setSingleUserDatabase (final boolean enable );
    
    /**
     * The encryption key for the database
     */
    public native void setDbkey( final String dbkey );

    /**
    *  Certificate password
    */
    public native void setCertpassword( final String certpassword );

    /**
     * SSL CA certificates file
     */
    public native void setCacerts( final String cacerts );
}
