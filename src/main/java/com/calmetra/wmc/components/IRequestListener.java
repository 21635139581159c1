package com.calmetra.wmc.components;

/**
 * Listener used to handle a request response
 */
public interface IRequestListener {

    /**
     * Notify that we need to handle a response
     * 
     * @param object The response object
     */
    public void onResponse(final Object object);
}
