/*
 * Stores a typed payload and returns it from getData as T instead of Object.
 */
package com.dortatra.wcl;

public abstract class TemplatedEntry<T> extends Entry {

    protected T m_data;

    public TemplatedEntry(int type, int id, T data, boolean isBlocked) {
        super(type,id,isBlocked);
        m_data = data;
    }

    @Override
    public T getData() {
        return m_data;
    }
}
