package com.calmetra.wmc.components;

/**
 * Action whose behaviour depends on a state that can be changed after it is shown.
 */
public abstract class MutableAction implements IAction {

    /**
     * Current state; subclasses read it when performing the action
     */
    protected Object state;

    public MutableAction(Object state) {
        this.state = state;
    }

    public Object getState() {
        return state;
    }

    public void setState(Object state) {
        this.state = state;
    }
}
