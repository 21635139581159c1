package com.calmetra.wmc.calls.ui;

/**
 * Drag callbacks from the calls list. allowDragging and hasAction take the same dragging value.
 */
public interface IMyCallsDragActions
{
	void startAction(int action, int position);
	void updateDragingView(int vertical, boolean hovering);
	boolean allowDragging(int dragging);
	boolean hasAction(int dragging);
	void resetDragging();
}
