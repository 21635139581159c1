package com.calmetra.wmc.chats.ui;

import android.view.View;

import com.calmetra.wmc.chats.ChatValues;
import com.calmetra.wmc.components.IAction;

/**
 * Interface that allows to delete multiple messages at once in the ListView
 */
public interface IDeleteMultipleElements {

    /**
     * Handle the delete logic after pressing the "delete" button
     */
    public void handleDeleteElements();

    /**
     * Add or remove the selected elements from the list
     * @param item The selected item
     */
    public void toggleElements(Object item, ChatValues.InboxFilter filter);

    /**
     * {@code true} if it's in Multiple Delete mode, {@code false} otherwise.
     */
    public boolean isDeleteMultipleActive();

    /**
     * Show the delete multiple button options (delete/cancel)
     */
    public void showDeleteMultipleLayout();

    /**
     * Hide the delete multiple button options
     */
    public void hideDeleteMultipleLayout();

    /**
     * Delete option item selected action
     * @return The requested action
     */
    public View.OnClickListener onDeleteOptionSelected();

    /**
     * Cancel option item selected action
     * @return The requested action
     */
    public IAction getCancelDelete();
}
