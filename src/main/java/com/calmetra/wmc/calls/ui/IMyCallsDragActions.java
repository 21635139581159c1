package com.calmetra.wmc.calls.ui;

/**
 * Drag callbacks from the calls list. allowDragging and hasAction take a list position.
 */
public interface IMyCallsDragActions
{
	void startAction(int fromPos, int toPos);
	void updateDragingView(int position, boolean isDragging);
	boolean allowDragging(int position);
	boolean hasAction(int position);
	void resetDragging();
}
