/*
 * Slides a separate header view off the top when the list scrolls toward later items, and back in
 * when it scrolls toward earlier ones. prepareQuickReturn records the starting scroll position and
 * waits for the header's layout; it then builds two TranslateAnimations sized to the header's
 * height and installs a scroll listener. Each scroll callback compares the first visible position
 * and the top offset of child 0 with the previous callback. A four-state enum, set by the
 * animation listeners, keeps a new animation from starting while one runs. prepareQuickReturn must
 * be called before getQuickReturnChildView.
 */
package com.calmetra.wmc.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * The QuickReturnListView class.
 */
public class QuickReturnListView extends ListView {

    /**
     * Largest downward move of the top child, in pixels, between two callbacks that still reveals
     * the bar; a bigger jump in one callback is ignored.
     */
    private final int Y_INCREASE_THRESHOLD = 200;
    /**
     * Duration in milliseconds of both the show and the hide animation.
     */
    private final int ANIMATION_TIME = 300;
    private ViewGroup mQuickReturnView;
    private QuickReturnState mState;
    /**
     * Scroll position from the previous onScroll: the first visible adapter position, plus in
     * mLastY the top offset of child 0.
     */
    private int mLastFirstChild;
    private int mLastY;
    private TranslateAnimation mQuickReturnBarShowAnimator;
    private TranslateAnimation mQuickReturnBarHideAnimator;

    /**
     * Implements the listview for quick return
     *
     * @param context
     */
    public QuickReturnListView(Context context) {
        super(context);
        mState = QuickReturnState.ON_SCREEN;
    }

    /**
     * Implements the listview for quick return
     *
     * @param context
     * @param attrs
     */
    public QuickReturnListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mState = QuickReturnState.ON_SCREEN;
    }

    /**
     * Prepares the quick return view
     *
     * @param quickReturnView The view to return
     */
    public void prepareQuickReturn(ViewGroup quickReturnView) {
        mQuickReturnView = quickReturnView;
        // Seeds the comparison values, so the first scroll event is measured from the current
        // position.
        mLastFirstChild = getFirstVisiblePosition();
        // getChildAt indexes the attached child views, not adapter positions. It returns null when
        // no children are attached, and null counts as a top of 0.
        View firstChild = getChildAt(0);
        mLastY = firstChild == null ? 0 : firstChild.getTop();
        // The header's height is known only after layout, so the animations are built here. The
        // listener stays registered, so each global layout rebuilds them with the current height
        // and sets a new scroll listener, replacing any other OnScrollListener on this list.
        mQuickReturnView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                initAnimations();
                initOnScrollListener();
            }
        });
    }

    /**
     * Prepares the animations of the quick return view
     */
    private void initAnimations() {
        // Slides from one header height above its place down into it. The view is made visible
        // when the animation starts, so it can slide in.
        mQuickReturnBarShowAnimator = new TranslateAnimation(0, 0, -mQuickReturnView.getHeight(), 0);
        mQuickReturnBarShowAnimator.setDuration(ANIMATION_TIME);
        mQuickReturnBarShowAnimator.setInterpolator(new AccelerateInterpolator(1.0f));
        mQuickReturnBarShowAnimator.setAnimationListener(new TranslateAnimation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The APPEARING and HIDING states make onScroll ignore events until the animation
                // ends, so a running animation is never restarted.
                mState = QuickReturnState.APPEARING;
                mQuickReturnView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mState = QuickReturnState.ON_SCREEN;
            }
        });

        // Slides up by the header's height. onAnimationEnd then sets GONE, so the bar stays hidden
        // once the animation no longer applies.
        mQuickReturnBarHideAnimator = new TranslateAnimation(0, 0, 0, -mQuickReturnView.getHeight());
        mQuickReturnBarHideAnimator.setDuration(ANIMATION_TIME);
        mQuickReturnBarHideAnimator.setInterpolator(new AccelerateInterpolator(1.0f));
        mQuickReturnBarHideAnimator.setAnimationListener(new TranslateAnimation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                mState = QuickReturnState.HIDING;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mState = QuickReturnState.OFF_SCREEN;
                mQuickReturnView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Prepares the scroll listener
     */
    private void initOnScrollListener() {
        setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleChild,
                                 int visibleItemCount, int totalItemCount) {
                View topChild = getChildAt(0);
                int yPosition = 0;
                if (topChild == null) {
                    yPosition = 0;
                } else {
                    yPosition = topChild.getTop();
                }

                // Only the settled states can start an animation; APPEARING and HIDING do nothing.
                switch (mState) {
                    case OFF_SCREEN:
                        // The state here is OFF_SCREEN, so quickReturnBarIsReturning() is false
                        // and the position checks decide. The bar is revealed when the top child
                        // moves down by less than 200 px at the same first position (mLastY -40 to
                        // -10 is 30 px), or when an earlier item becomes first.
                        if ((!quickReturnBarIsReturning() && firstVisibleChild == mLastFirstChild && yPosition > mLastY && yPosition - mLastY < Y_INCREASE_THRESHOLD)
                                || firstVisibleChild < mLastFirstChild) {
                            mQuickReturnView.startAnimation(mQuickReturnBarShowAnimator);
                        }
                        break;
                    case ON_SCREEN:
                        // quickReturnBarIsGoingAway() is likewise false here. The bar hides when
                        // the top child moves up at the same first position while still below the
                        // list top (12 to 5), or when a later item becomes first; a move from -3
                        // to -8 alone does not hide it.
                        if ((!quickReturnBarIsGoingAway() && firstVisibleChild == mLastFirstChild && yPosition < mLastY && yPosition > 0)
                                || firstVisibleChild > mLastFirstChild) {
                            mQuickReturnView.startAnimation(mQuickReturnBarHideAnimator);
                        }
                        break;
                    case APPEARING:
                        break;
                    case HIDING:
                        break;
                }
                // Updated on every callback, including during animations, so each comparison is
                // against the previous event.
                mLastFirstChild = firstVisibleChild;
                mLastY = yPosition;
            }

        });
    }

    /**
     * Test if quick return bar is returning
     *
     * @return boolean
     */
    private boolean quickReturnBarIsReturning() {
        return mState == QuickReturnState.ON_SCREEN || mState == QuickReturnState.APPEARING;
    }

    /**
     * Test if quick return bar is going away
     *
     * @return boolean
     */
    private boolean quickReturnBarIsGoingAway() {
        return mState == QuickReturnState.OFF_SCREEN || mState == QuickReturnState.HIDING;
    }

    /**
     * Test if has quick return view
     *
     * @return boolean
     */
    public boolean hasQuickReturnView() {
        return mQuickReturnView != null;
    }

    /**
     * Get quick return child view
     *
     * @return View
     */
    public View getQuickReturnChildView() {
        // Needs prepareQuickReturn first, because mQuickReturnView is null until then.
        return mQuickReturnView.getChildAt(0);
    }

    // States for the quick return bar
    private enum QuickReturnState {
        ON_SCREEN,
        OFF_SCREEN,
        APPEARING,
        HIDING
    }
}
