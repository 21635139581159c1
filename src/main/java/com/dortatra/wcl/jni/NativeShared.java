package com.dortatra.wcl.jni;

/**
 * Base class for objects whose native part is shared: native keeps the object id and the shared
 * properties it points to.
 */
public abstract class NativeShared
{
    protected long m_objectId;
    protected long m_props;

    protected abstract long jniCtor();
    protected abstract void jniDtor(long objectId, long props);

    protected NativeShared()
    {
        m_objectId = jniCtor();
    }

    protected NativeShared(long objectId, long props)
    {
        m_objectId = objectId;
        m_props = props;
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
        jniDtor(m_objectId, m_props);
    }
}
