package com.calmetra.wmc.dialogs;

/**
 * Dialog action with a position among its siblings; lower orders come first.
 */
public interface ICustomSortedAction extends ICustomDialogAction {

    int getOrder();
}
