package com.calmetra.wmc.components;

/**
 * Told when the delete key of an emoticon grid is pressed or long-pressed.
 */
public interface IInputMessageDeleteListener {

    void onDelete();

    void onLongPress();
}
