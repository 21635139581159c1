/*
 * Implements drag and drop of rows in the calls list. A long press on a row hides it and draws a
 * translucent bitmap of it, the hover cell, over the list. Move events slide the hover cell
 * vertically and auto-scroll the list when it touches an edge. On release, the IMyCallsDragActions
 * callback receives the dragged and target positions; otherwise the hover cell animates back to
 * the row, or off screen, before the row is shown again. The touch handler, long-click listener,
 * scroll listener and end/cancel paths share the drag fields. The callback must be set through
 * setIMyCallsDragAndDropInterface before the first long press, because the listener calls it
 * directly.
 */
package com.calmetra.wmc.components;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.ReportManagerAPI.LogLevel;
import com.calmetra.wmc.calls.ui.IMyCallsDragActions;
import com.calmetra.wmc.calls.ui.MyCallsAdapter;

/**
 * This component is responsible for handling all Drag 'n' Drop actions associated with the My Calls list
 * 
 */
public class MyCallsListView extends ListView
{

    private static final String TAG = "MyCallsListView";

    // Cell and hover cell's background
    private BitmapDrawable                  mHoverCell;
    /**
     * Where the hover cell is drawn now, in list coordinates; ACTION_MOVE and the return
     * animations move it, and it is passed to the drawable's setBounds.
     */
    private Rect                            mHoverCellCurrentBounds;
    /**
     * The row's rectangle when it was lifted; it anchors each move offset and supplies the left
     * edge for every return target.
     */
    private Rect                            mHoverCellOriginalBounds;

    /**
     * True from a successful long press until the drag is ended or cancelled; it gates move
     * handling, the drop on ACTION_UP and the end/cancel paths.
     */
    private boolean                         mCellIsMobile           = false;
    /**
     * True when the last edge check started a smooth scroll; the scroll listener then repeats the
     * check once the list goes idle, which chains the auto-scroll steps.
     */
    private boolean                         mIsMobileScrolling      = false;
    private int                             mSmoothScrollAmountAtEdge = 0;

    private static final int                INVALID_POINTER_ID      = -1;
    /**
     * Base step for auto-scroll; init divides it by the screen density to get
     * mSmoothScrollAmountAtEdge.
     */
    private static final int                SMOOTH_SCROLL_AMOUNT_AT_EDGE = 15;

    /**
     * Pointer recorded on ACTION_DOWN; while it is INVALID_POINTER_ID, move events are left to the
     * ListView.
     */
    private int                             mActivePointerId        = INVALID_POINTER_ID;
    /**
     * Down coordinates are saved here because the long-click listener finds the pressed row from
     * them, and mDownY is also the base for every move offset.
     */
    private int                             mDownY                  = -1;
    private int                             mDownX                  = -1;
    /**
     * Added to the hover cell's top on each move, after the finger's travel.
     */
    private int                             mTotalOffset            = 0;
    /**
     * Adapter id of the dragged item, -1 when none; the row is found again by id, since positions
     * and recycled child views change as the list scrolls.
     */
    private long                            mMobileItemId           = -1;
    private int                             mLastEventY             = -1;
    /**
     * Copy of the scroll state kept by the scroll listener; touchEventsEnded reads it to decide
     * whether to wait for scrolling to stop.
     */
    private int                             mScrollState            = OnScrollListener.SCROLL_STATE_IDLE;

    /**
     * Set when a drag ends while the list is still scrolling; the scroll listener calls
     * touchEventsEnded again once the state is idle.
     */
    private boolean                         mIsWaitingForScrollFinish = false;

    /**
     * Receives the drag decisions: whether a row may be dragged, whether a target has an action,
     * the start of that action and drag-state updates.
     */
    private IMyCallsDragActions              mView;

    /**
     * Will store the position of the item that will be dragged
     */
    private int                             longClickPosition       = -1;

    /**
     * Each constructor calls init, so the listeners are attached however the view is created.
     */
    public MyCallsListView(Context context)
    {
        super(context);
        init(context);
    }

    public MyCallsListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    public MyCallsListView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Callback invoked when an item in this list has been clicked and held; starts dragging that item.
     * 
     * @see android.widget.AdapterView.OnItemLongClickListener
     */
    private OnItemLongClickListener mOnItemLongClickListener = new OnItemLongClickListener()
                                                             {
                                                                 @Override
                                                                 public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id)
                                                                 {
                                                                     boolean returnVal = false;
                                                                     ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "onItemLongClick");
                                                                     ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "touch downX: " + mDownX + " touch downY: " + mDownY);

                                                                     // The row is looked up from the ACTION_DOWN
                                                                     // coordinates rather than the pos argument, and is
                                                                     // kept in longClickPosition as the source position
                                                                     // used by later callbacks.
                                                                     longClickPosition = pointToPosition(mDownX, mDownY);
                                                                     // Converts an adapter position to a child index,
                                                                     // e.g. position 12 with first visible 10 gives child
                                                                     // 2; if pointToPosition finds no row it returns -1,
                                                                     // the index is negative and getChildAt returns null.
                                                                     int num = longClickPosition - getFirstVisiblePosition();

                                                                     ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "position: " + longClickPosition
                                                                             + " itemNum: " + num);

                                                                     View v = getChildAt(num);

                                                                     // Dragging starts only for a visible row the
                                                                     // callback allows; otherwise false is returned and
                                                                     // the long press stays unconsumed.
                                                                     if (v != null && mView.allowDragging(longClickPosition))
                                                                     {
                                                                         Vibrator vib = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);

                                                                         // Vibrates only when no drag is already in progress.
                                                                         if (vib != null && !mCellIsMobile)
                                                                         {
                                                                             vib.vibrate(50);
                                                                         }
                                                                         mView.updateDragingView(longClickPosition, true);
                                                                         // The real row is hidden so that only the hover
                                                                         // bitmap shows; the end and cancel paths make it
                                                                         // visible again.
                                                                         v.setVisibility(View.INVISIBLE);

                                                                         // The id is stored instead of the position so that
                                                                         // getViewForID can find the row after scrolling.
                                                                         mMobileItemId = getAdapter().getItemId(longClickPosition);
                                                                         mHoverCell = getAndAddHoverView(v);
                                                                         mCellIsMobile = true;

                                                                         returnVal = true;
                                                                     }

                                                                     return returnVal;
                                                                 }
                                                             };

    /**
     * Scroll listener that tracks the list's scroll state and finishes any pending drag work once
     * scrolling stops.
     */
    private OnScrollListener mScrollListener    = new OnScrollListener()
                                                {
                                                    // Mirrors the latest scroll state for
                                                    // isScrollCompleted.
                                                    private int mCurrentScrollState;
                                                    private int mPreviousVisibleItemCount = -1;
                                                    private int mCurrentFirstVisibleItem;
                                                    private int mPreviousFirstVisibleItem = -1;
                                                    private int mCurrentVisibleItemCount;

                                                    @Override
                                                    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
                                                    {
                                                        ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "onScroll");
                                                        // Of these values, only the visible item count is
                                                        // read elsewhere, by isScrollCompleted, which does
                                                        // nothing while the list shows no rows.
                                                        mCurrentFirstVisibleItem = firstVisibleItem;
                                                        mCurrentVisibleItemCount = visibleItemCount;

                                                        mPreviousFirstVisibleItem = mPreviousFirstVisibleItem == -1 ? mCurrentFirstVisibleItem
                                                                : mPreviousFirstVisibleItem;
                                                        mPreviousVisibleItemCount = mPreviousVisibleItemCount == -1 ? mCurrentVisibleItemCount
                                                                : mPreviousVisibleItemCount;

                                                        mPreviousFirstVisibleItem = mCurrentFirstVisibleItem;
                                                        mPreviousVisibleItemCount = mCurrentVisibleItemCount;
                                                    }

                                                    @Override
                                                    public void onScrollStateChanged(AbsListView view, int scrollState)
                                                    {
                                                        ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "onScrollStateChanged");
                                                        mCurrentScrollState = scrollState;
                                                        // Also copied to the outer field so that
                                                        // touchEventsEnded can see whether a scroll is still
                                                        // running.
                                                        mScrollState = scrollState;
                                                        isScrollCompleted();
                                                    }

                                                    /**
                                                     * This method is in charge of invoking 2 separate methods: - <code>handleMobileCellScroll()</code>
                                                     * Continuously moves the mView currently being dragged displayed on the
                                                     * ListView; - <code>touchEventsEnded()</code> Restores the ListView
                                                     * view + its original cells state when needed.
                                                     */
                                                    private void isScrollCompleted()
                                                    {
                                                        // smoothScrollBy takes the list through a fling
                                                        // state and back to idle, so this runs after each
                                                        // auto-scroll step; with the cell still at an edge,
                                                        // the next step starts here.
                                                        if (mCurrentVisibleItemCount > 0 && mCurrentScrollState == SCROLL_STATE_IDLE)
                                                        {
                                                            if (mCellIsMobile && mIsMobileScrolling)
                                                            {
                                                                handleMobileCellScroll();
                                                            }
                                                            else if (mIsWaitingForScrollFinish)
                                                            {
                                                                // A deferred end runs now that the list has settled,
                                                                // so the row's final top is known.
                                                                touchEventsEnded();
                                                            }
                                                        }
                                                    }
                                                };

    /**
     * Init the ListView activity
     * 
     * @param context
     */
    public void init(Context context)
    {
        setOnItemLongClickListener(mOnItemLongClickListener);
        setOnScrollListener(mScrollListener);
        float dpi = context.getResources().getDisplayMetrics().density;
        // Example: with density 2.0 the step is 15 / 2.0 = 7.5, truncated to 7 px; with density
        // 0.75 it is 20 px.
        mSmoothScrollAmountAtEdge = (int) (SMOOTH_SCROLL_AMOUNT_AT_EDGE / dpi);
    }

    /**
     * Retrieves the view in the list corresponding to <code>itemID</code>
     * 
     * @param itemID
     * @return The view if it is in the list, or returns null if it is not
     */
    public View getViewForID(long itemID)
    {
        int firstVisiblePosition = getFirstVisiblePosition();
        ListAdapter ad = getAdapter();

        // Any other adapter type gives null, which the end path treats as the dragged row being
        // off screen.
        if (ad == null || !(ad instanceof MyCallsAdapter))
        {
            ReportManagerAPI.log(LogLevel.LL_ERROR, TAG, "adapter must be MyCallsAdapter type");
            return null;
        }
        MyCallsAdapter adapter = (MyCallsAdapter) getAdapter();

        // Child i shows adapter position firstVisiblePosition + i; the first child whose adapter
        // id matches is returned, and null is returned when the item is not on screen.
        for (int i = 0; i < getChildCount(); i++)
        {
            View v = getChildAt(i);
            int position = firstVisiblePosition + i;

            // verify if position is valid
            if (position > -1 && position < adapter.getCount())
            {
                long id = adapter.getItemId(position);
                if (id == itemID)
                {
                    return v;
                }
            }
            else
            {
                // A child whose computed position is outside the adapter's range is logged and
                // skipped.
                ReportManagerAPI.log(LogLevel.LL_ERROR, TAG, "possible indexOutOfBoundsException " + "position: " + position + " adapter count: "
                        + adapter.getCount());
            }
        }
        return null;
    }

    /**
     * Creates the hover cell with the appropriate bitmap and of appropriate size. The hover cell's
     * BitmapDrawable is drawn on top of the bitmap every single time an invalidate call is made.
     */
    private BitmapDrawable getAndAddHoverView(View v)
    {
        BitmapDrawable hoverCell = null;

        if (v == null)
        {
            ReportManagerAPI.log(LogLevel.LL_ERROR, TAG, "null child view... impossible to get bitmap...");
        }
        else
        {
            // Geometry is read relative to the list, so the hover cell starts exactly over the
            // row.
            int w = v.getWidth();
            int h = v.getHeight();
            int top = v.getTop();
            int left = v.getLeft();

            Bitmap b = getBitmapFromView(v);

            hoverCell = new BitmapDrawable(getResources(), b);

            // An alpha of 225 out of 255 makes the hover cell slightly translucent.
            hoverCell.setAlpha(225);

            mHoverCellOriginalBounds = new Rect(left, top, left + w, top + h);
            // A separate copy lets the current bounds move while the original stays fixed.
            mHoverCellCurrentBounds = new Rect(mHoverCellOriginalBounds);
            hoverCell.setBounds(mHoverCellCurrentBounds);
        }

        return hoverCell;
    }

    /**
     * Creates a bitmap representation of the cell being dragged
     * 
     * @param v
     * @return The corresponding bitmap
     */
    private Bitmap getBitmapFromView(View v)
    {
        // ARGB_8888 uses 4 bytes per pixel, e.g. a 1080 x 200 row takes 864,000 bytes; a row with
        // zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        v.draw(canvas);
        return bitmap;
    }

    @Override
    protected void dispatchDraw(Canvas canvas)
    {
        // Children are drawn first and the hover cell last, so it covers the rows; each invalidate
        // redraws it at its current bounds.
        super.dispatchDraw(canvas);
        if (mHoverCell != null)
        {
            mHoverCell.draw(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        boolean returnValue = false;

        // Masking drops the pointer-index bits so that the multi-touch variants match these cases.
        switch (event.getAction() & MotionEvent.ACTION_MASK)
        {
            case MotionEvent.ACTION_DOWN:
                ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "ACTION_DOWN");
                mDownX = (int) event.getX();
                mDownY = (int) event.getY();
                // At ACTION_DOWN only one pointer exists, so index 0 is the gesture's pointer.
                mActivePointerId = event.getPointerId(0);
                break;
            case MotionEvent.ACTION_MOVE:
                if (mActivePointerId == INVALID_POINTER_ID)
                {
                    break;
                }
                ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "invalid pointer id breaking...");
                ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "ACTION_MOVE");
                // The index is looked up on each event because pointer indices shift when other
                // fingers go down or up.
                int pointerIndex = event.findPointerIndex(mActivePointerId);
                mLastEventY = (int) event.getY(pointerIndex);
                // Example: down at Y 300 and now at Y 360 gives deltaY 60, so the hover top
                // becomes original top + 60 + mTotalOffset.
                int deltaY = mLastEventY - mDownY;

                if (mCellIsMobile)
                {
                    ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "cell is moving... update drawable bounds");

                    mHoverCellCurrentBounds.offsetTo(mHoverCellOriginalBounds.left, mHoverCellOriginalBounds.top + deltaY + mTotalOffset);
                    mHoverCell.setBounds(mHoverCellCurrentBounds);
                    invalidate();

                    // The flag is cleared and then recomputed, so auto-scroll continues only while
                    // the cell is still at an edge.
                    mIsMobileScrolling = false;
                    handleMobileCellScroll();

                    // the dragged cell consumes the move, so the list does not scroll itself
                    returnValue = false;
                    // Returning here skips the super call at the end, and the event is reported as
                    // unhandled.
                    return returnValue;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "ACTION_CANCEL");
                // A cancelled gesture restores the row at once, with no return animation.
                touchEventsCancelled();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "ACTION_POINTER_UP");
                /** If the user finger to go up on the screen */
                pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                // The drag ends only when the lifted finger is the tracked one; other fingers
                // going up are ignored.
                int pointerId = event.getPointerId(pointerIndex);
                if (pointerId == mActivePointerId)
                {
                    touchEventsEnded();
                }
                break;
            case MotionEvent.ACTION_UP:/* If the user finger to go up on the screen */
                ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "ACTION_UP");
                // findPointerIndex gives -1 when the tracked pointer is not in the event, e.g.
                // after the id was reset, so the event's default coordinates are used instead.
                int pointerIndex2 = event.findPointerIndex(mActivePointerId);
                int xCord;
                int yCord;
                if (pointerIndex2 > -1 && pointerIndex2 < event.getPointerCount())
                {
                    xCord = (int) event.getX(pointerIndex2);
                    yCord = (int) event.getY(pointerIndex2);
                }
                else
                {
                    xCord = (int) event.getX();
                    yCord = (int) event.getY();
                }
                // A drop happens only during a drag; the target is the row under the release
                // point.
                if (mCellIsMobile)
                {
                    startDragAction(xCord, yCord);
                }
                break;
            default:
                break;
        }
        // Every event not consumed above goes to the ListView; ACTION_DOWN in particular must
        // reach it for the long press to be detected.
        if (!returnValue)
        {
            // let scrolling happen by default
            returnValue = super.onTouchEvent(event);
        }
        return returnValue;
    }

    /**
     * Invokes the <code>handleMobileCellScroll</code> method with the bounds of the current mobile
     * cell
     */
    private void handleMobileCellScroll()
    {
        // The result feeds mIsMobileScrolling, which the scroll listener reads to chain further
        // steps.
        mIsMobileScrolling = handleMobileCellScroll(mHoverCellCurrentBounds);
    }

    /**
     * Scrolls the list when the cell being dragged reaches its top or bottom edge.
     * 
     * @param r
     * @return Whether the list was scrolled
     */
    public boolean handleMobileCellScroll(Rect r)
    {
        // Offset, extent and range are the ListView's own scroll units; offset + extent < range
        // means more content lies below.
        int offset = computeVerticalScrollOffset();
        int height = getHeight();
        int extent = computeVerticalScrollExtent();
        int range = computeVerticalScrollRange();
        int hoverViewTop = r.top;
        int hoverHeight = r.height();

        // The hover top is at or above the list's top and the list is not at its start, so it
        // scrolls up by one step; the duration argument is 0.
        if (hoverViewTop <= 0 && offset > 0)
        {
            smoothScrollBy(-mSmoothScrollAmountAtEdge, 0);
            return true;
        }

        // Example: list height 800 and hover top 720 with height 100 gives a bottom of 820 >= 800,
        // so it scrolls down if more content remains.
        if (hoverViewTop + hoverHeight >= height && (offset + extent) < range)
        {
            smoothScrollBy(mSmoothScrollAmountAtEdge, 0);
            return true;
        }

        return false;
    }

    /**
     * Starts a drag action
     * 
     * @param xCord Drag action begining X coordinate
     * @param yCord Drag action begining Y coordinate
     */
    private void startDragAction(int xCord, int yCord)
    {
        int position = pointToPosition(xCord, yCord);
        int num = position - getFirstVisiblePosition();

        ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "position: " + position + " num: " + num);

        View onBottomView = getChildAt(num);

        // A release over no row, with no callback, or on a target without an action ends the drag
        // normally with the return animation.
        if (onBottomView == null || mView == null || !mView.hasAction(position))
        {
            touchEventsEnded();
        }
        else
        {
            ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "start dragging actions...");
            mIsMobileScrolling = false;
            // On this branch mCellIsMobile stays true and the hover cell stays drawn;
            // resetDragViews and the cancel methods are the public ways to clear them.
            mView.startAction(longClickPosition, position);
        }
    }

    /**
     * This method aims to reset the ListView's original state by animating the hover cell back into
     * place. Devices below API level 11 use the legacy animation system.
     */
    private void touchEventsEnded()
    {
        // The row is looked up before any state changes; null means the dragged item is not on
        // screen.
        final View mobileView = getViewForID(mMobileItemId);
        // Runs for an active drag or a deferred end; otherwise it falls back to
        // touchEventsCancelled.
        if (mCellIsMobile || mIsWaitingForScrollFinish)
        {
            mCellIsMobile = false;
            mIsWaitingForScrollFinish = false;
            mIsMobileScrolling = false;
            // Flags are cleared before the scroll check, so a deferred call re-enters through
            // mIsWaitingForScrollFinish alone.
            mActivePointerId = INVALID_POINTER_ID;

            // If the autoscroller has not completed scrolling, we need
            // to wait for it to finish in order to determine the final
            // location of where the mView will end up.
            if (mScrollState != OnScrollListener.SCROLL_STATE_IDLE)
            {
                mIsWaitingForScrollFinish = true;
                return;
            }

            // ObjectAnimator is available from API 11, so older devices use the view Animation
            // below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            {
                ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "Animate using new animation system...");

                if (mobileView != null)
                {
                    // The hover cell returns to the row's current top at the original left.
                    mHoverCellCurrentBounds.offsetTo(mHoverCellOriginalBounds.left, mobileView.getTop());
                }
                else
                {
                    // With the row off screen, the cell leaves the list. Example: original top 100
                    // and height 80 with current top 300 gives an end top of -80; otherwise the
                    // end top is the list height + 80.
                    if (mHoverCellCurrentBounds.top > mHoverCellOriginalBounds.top)
                    {
                        mHoverCellCurrentBounds.offsetTo(mHoverCellOriginalBounds.left, 0 - mHoverCellOriginalBounds.height());
                    }
                    else
                    {
                        mHoverCellCurrentBounds.offsetTo(mHoverCellOriginalBounds.left, this.getHeight() + mHoverCellOriginalBounds.height());
                    }

                }

                // With a single value given, the animator reads its start from the drawable's
                // getBounds() and moves to the target through setBounds, using sBoundEvaluator.
                ObjectAnimator hoverViewAnimator = ObjectAnimator.ofObject(mHoverCell, "bounds", sBoundEvaluator, mHoverCellCurrentBounds);

                hoverViewAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
                {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator)
                    {
                        // The drawable moves outside layout, so each frame needs a redraw.
                        invalidate();
                    }
                });

                hoverViewAnimator.addListener(new AnimatorListenerAdapter()
                {

                    @Override
                    public void onAnimationStart(Animator animation)
                    {
                        // The list is disabled while the cell animates, so it takes no new input
                        // mid-animation.
                        MyCallsListView.this.setEnabled(false);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation)
                    {
                        // Clearing mHoverCell stops dispatchDraw from drawing it; the row is then
                        // shown and the callback told the drag is over.
                        mMobileItemId = -1;
                        mHoverCell = null;

                        if (mobileView != null)
                        {
                            mobileView.setVisibility(View.VISIBLE);
                        }
                        mView.updateDragingView(longClickPosition, false);
                        MyCallsListView.this.setEnabled(true);
                        invalidate();

                    }
                });
                hoverViewAnimator.start();
            }
            else
            {
                ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "Animate using old animation system...");

                int startX, endX, startY, endY;

                // The same targets as the animator path, expressed as explicit start and end
                // points.
                if (mobileView != null)
                {
                    startX = mHoverCellCurrentBounds.left;
                    startY = mHoverCellCurrentBounds.top;
                    endX = mHoverCellOriginalBounds.left;
                    endY = mobileView.getTop();
                }
                else
                {
                    if (mHoverCellCurrentBounds.top > mHoverCellOriginalBounds.top)
                    {
                        startX = mHoverCellCurrentBounds.left;
                        startY = mHoverCellCurrentBounds.top;
                        endX = mHoverCellOriginalBounds.left;
                        endY = 0 - mHoverCellOriginalBounds.height();
                    }
                    else
                    {
                        startX = mHoverCellCurrentBounds.left;
                        startY = mHoverCellCurrentBounds.top;
                        endX = mHoverCellOriginalBounds.left;
                        endY = this.getHeight() + mHoverCellOriginalBounds.height();
                    }
                }

                Animation translate = new Animation()
                {
                    @Override
                    protected void applyTransformation(float interpolatedTime, Transformation t)
                    {
                        // The fields can be cleared by a cancel while the animation runs, so
                        // frames are skipped then.
                        if (mHoverCellCurrentBounds == null || mHoverCell == null)
                        {
                            ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "NULL views... impossible to animate... " + "bounds: " + mHoverCellCurrentBounds
                                    + " cell: " + mHoverCell);
                        }
                        else
                        {
                            // Linear interpolation, e.g. startY 300 and endY 100 at 0.5 give 200.
                            int deltaX = (int) (startX + (endX - startX) * interpolatedTime);
                            int deltaY = (int) (startY + (endY - startY) * interpolatedTime);
                            ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "interpolator: " + interpolatedTime + " fromX: " + startX + " fromY: " + startY
                                    + " toX: " + endX + " toY: " + endY + " deltaX: " + deltaX + " deltaY: " + deltaY);
                            mHoverCellCurrentBounds.offsetTo(deltaX, deltaY);

                            mHoverCell.setBounds(mHoverCellCurrentBounds);
                            invalidate();
                        }
                    }
                };
                // The return movement lasts 300 ms.
                translate.setDuration(300);

                translate.setAnimationListener(new Animation.AnimationListener()
                {

                    public void onAnimationStart(Animation animation)
                    {
                        MyCallsListView.this.setEnabled(false);
                    }

                    public void onAnimationRepeat(Animation animation)
                    {
                        ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "onAnimationRepeat");
                        invalidate();
                    }

                    public void onAnimationEnd(Animation animation)
                    {
                        mMobileItemId = -1;
                        mHoverCell = null;

                        if (mobileView != null)
                        {
                            mobileView.setVisibility(View.VISIBLE);
                        }
                        mView.updateDragingView(longClickPosition, false);
                        MyCallsListView.this.setEnabled(true);
                        invalidate();
                    }
                });

                // The Transformation is left unchanged, so the list itself is drawn untransformed;
                // the animation only drives the hover cell.
                startAnimation(translate);

            }
        }
        else
        {
            touchEventsCancelled();
        }
    }

    /**
     * If there is a cell being dragged, make it visible again and invalidate
     */
    private void touchEventsCancelled()
    {
        ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "touch Events Cancelled");
        // Looked up before the id is cleared so that the hidden row can be shown again.
        View mobileView = getViewForID(mMobileItemId);
        if (mCellIsMobile)
        {
            mMobileItemId = -1;
            mHoverCell = null;

            if (mobileView != null)
            {
                mobileView.setVisibility(View.VISIBLE);
            }

            ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "updating drag view to false...");
            mView.updateDragingView(longClickPosition, false);
            invalidate();
        }
        // These resets run even when no drag was active, so any pointer tracking is dropped.
        mCellIsMobile = false;
        mIsMobileScrolling = false;
        mActivePointerId = INVALID_POINTER_ID;
    }

    /**
     * Sets the interface that will accept all the actions performed in this view.
     * 
     * @param mAdapter An object that implements {@link IMyCallsDragActions}
     */
    public void setIMyCallsDragAndDropInterface(IMyCallsDragActions mAdapter)
    {
        this.mView = mAdapter;
    }

    /**
     * Resets the views whenever they are in an unattended state
     */
    public void resetDragViews()
    {
        ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "reset Drag Views");
        // With a drag active or pending, it animates back; otherwise touchEventsEnded falls
        // through to the cancel path.
        touchEventsEnded();
    }

    public void cancelDragViews()
    {
        touchEventsCancelled();
    }

    private static final TypeEvaluator<Rect> sBoundEvaluator = new TypeEvaluator<Rect>()
                                                            {
                                                                // A new Rect is returned each frame, with every edge
                                                                // interpolated on its own, e.g. top 300 to 100 at
                                                                // fraction 0.25 gives 250.
                                                                public Rect evaluate(float fraction, Rect startValue, Rect endValue)
                                                                {
                                                                    return new Rect(interpolate(startValue.left, endValue.left, fraction),
                                                                            interpolate(startValue.top, endValue.top, fraction), interpolate(startValue.right,
                                                                                    endValue.right, fraction), interpolate(startValue.bottom, endValue.bottom,
                                                                                    fraction));
                                                                }

                                                                public int interpolate(int start, int end, float fraction)
                                                                {
                                                                    // The cast truncates toward zero.
                                                                    return (int) (start + fraction * (end - start));
                                                                }
                                                            };

    /**
     * Cancels the dragging views when there is a disconnected call received by observer.
     */
    public void cancelDragViewsFromDisconnectedCall()
    {
        ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "cancel Drag Views");

        // Unlike touchEventsCancelled, this does not look up or re-show the hidden row.
        if (mCellIsMobile)
        {
            mMobileItemId = -1;
            mHoverCell = null;

            ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "updating drag view to false...");
            mView.updateDragingView(longClickPosition, false);
            invalidate();
        }
        mCellIsMobile = false;
        mIsMobileScrolling = false;
        mActivePointerId = INVALID_POINTER_ID;
    }

    /**
     * Cancels the dragging views when there is a new incoming call.
     */
    public void cancelDragViewsFromNewState()
    {
        // Uses the same reset as the disconnected-call case.
        cancelDragViewsFromDisconnectedCall();
    }
}
