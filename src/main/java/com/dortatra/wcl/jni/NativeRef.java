package com.dortatra.wcl.jni;

/**
 * Holder of the handle of an object allocated by the native layer.
 */
public abstract class NativeRef
{
    protected long m_native;

    protected NativeRef()
    {
    }
}
