package com.calmetra.wmc.models;

/**
 * Base for response models. The fields are package-private so subclasses in this package read and
 * write them directly when parcelling.
 */
public class ServerResponse {
    boolean success;
    /**
     * Stays 0 until set.
     */
    int stausCode;

    /**
     * To know if the response is success or error
     *
     * @return true if response is success
     */
    public boolean isSuccess() {
        return success;
    }

    /**
     * to get the status code
     *
     * @return status code
     */
    public int getStatusCode() {
        return stausCode;
    }

    /**
     * Set success stats is true or false
     *
     * @param success flag to set true if response is success
     */
    public void setSuccess(boolean success) {
        this.success = success;
    }

    /**
     * Set the status code of the response
     *
     * @param statusCode status code of the response
     */
    public void setStatusCode(int statusCode) {
        this.stausCode = statusCode;
    }
}
