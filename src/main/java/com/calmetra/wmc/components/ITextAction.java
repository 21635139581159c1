package com.calmetra.wmc.components;

/**
 * Action with a text
 */
public interface ITextAction extends IAction {

    /**
     * Gets the action text
     *
     * @return The text
     */
    public String getActionText();
}
