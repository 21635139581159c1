package com.dortatra.wcl.jni;

/**
 * Base class for all objects allocated by the native layer.
 *
 */
public abstract class Native extends NativeRef
{ 
    protected abstract long jniCtor();
    protected abstract void jniDtor(long _native);

    protected Native()
    {
        super();
        // jniCtor runs from this superclass constructor, so it executes before any subclass field
        // initializers or constructor body.
        m_native = jniCtor();
    }

    @Override
    protected Object clone()
    {
        // Cloning is not supported.
        return null;
    }

    @Override
    protected void finalize()
    {
        // Release the native object.
        jniDtor(m_native);
    }

    /**
     * Wraps an existing native handle without calling jniCtor; finalize still passes it to
     * jniDtor.
     */
    protected Native(long _native)
    {
        m_native = _native;
    }
}
