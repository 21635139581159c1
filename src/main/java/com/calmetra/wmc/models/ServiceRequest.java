/*
 * Pairs an integer task type with a Bundle of parameters for a service call; both values can be
 * replaced after construction.
 */
package com.calmetra.wmc.models;

import android.os.Bundle;

public class ServiceRequest {

    private int taskType;
    private Bundle parameters;

    /**
     * Keeps the given Bundle itself, so later changes the caller makes to it show up in
     * getParameters.
     */
    public ServiceRequest(int taskType, Bundle parameters) {
        super();
        this.taskType = taskType;
        this.parameters = parameters;
    }

    public Bundle getParameters() {
        return parameters;
    }

    public int getTaskType() {
        return taskType;
    }

    public void setTaskType(int taskType) {
        this.taskType = taskType;
    }

    public void setParameters(Bundle params) {
        this.parameters = params;
    }

}
