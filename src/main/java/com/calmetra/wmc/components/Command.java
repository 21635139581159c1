package com.calmetra.wmc.components;

/**
 * A deferred piece of work handed to a dialog or callback.
 */
public interface Command {

    void execute();
}
