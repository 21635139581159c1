/*
 * Shows the dialer fragment inside a transparent window, with a tappable top area whose background
 * fades in through a TransitionDrawable. Tapping that area or pressing back runs the same exit
 * path. The dialer container slides out and the background transition reverses, and only when the
 * slide ends does the activity finish, with no window transition. The dialer container's top
 * margin depends on orientation: it is set once during setup and again whenever
 * onConfigurationChanged is delivered.
 */
package com.calmetra.wmc.calls.ui;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import pt.vodafone.ephoneonenet.R;

/**
 * CallsOngoingCallDialerActivity
 * Activity where dialer is shown on top of the ongoing call screen
 */
public class CallsOngoingCallDialerActivity extends FragmentActivity {
    /**
     * Clickable area above the dialer. Its background is cast to TransitionDrawable, run forward
     * on open and reversed on exit.
     */
    private View topView;
    /**
     * Container that holds the dialer fragment. Its top margin is adjusted by orientation, and it
     * is the view animated out on exit.
     */
    private FrameLayout flDialer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // hide activity title
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // set window to transparent background
        Window window = getWindow();
        // A transparent window background keeps whatever lies beneath this activity visible around
        // the dialer.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        setContentView(R.layout.calls_ongoing_dialer_activity);
        // Must come after setContentView, because setup looks up views from the inflated layout.
        setupUIComponents();
    }

    private void setupUIComponents() {
        topView = findViewById(R.id.rl_calls_ongoing_call_dialer_top);
        if (topView != null) {
            topView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finishWithAnimation();
                }
            });
        }
        // start background transition
        ((TransitionDrawable) topView.getBackground()).startTransition(200);

        flDialer = (FrameLayout) findViewById(R.id.fl_calls_dialer);

        // The launching intent is handed to the fragment so it can read its parameters, such as
        // the call URI.
        CallsOngoingCallDialerFragment dialerFragment = CallsOngoingCallDialerFragment.newInstance(getIntent());

        // replace fragment in layout
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // The fragment slides in from the bottom; 0 means no exit animation for a replaced
        // fragment.
        ft.setCustomAnimations(R.anim.in_from_bottom, 0);
        // Tagged with the fragment's class name so the fragment manager can find it later.
        ft.replace(R.id.fl_calls_dialer, dialerFragment, CallsOngoingCallDialerFragment.class.getName());
        ft.commit();

        // commit() only schedules the transaction; this runs it now, so the fragment is attached
        // before setup returns.
        getSupportFragmentManager().executePendingTransactions();

        // The first margin comes from the current configuration, and later changes arrive through
        // onConfigurationChanged.
        setLayoutTopMargin(getResources().getConfiguration());
    }

    @Override
    public void onBackPressed() {
        // Back takes the animated exit instead of finishing at once.
        finishWithAnimation();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // change top margin for fragment layout
        setLayoutTopMargin(newConfig);
    }

    /**
     * Set top margin of layour according to orientation
     *
     * @param newConfig Configuration with the new orientation
     */
    private void setLayoutTopMargin(Configuration newConfig) {
        // Stays 0 for any orientation other than landscape or portrait.
        int topMargin = 0;
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // getDimension returns pixels as a float, and the cast truncates the fraction.
            topMargin = (int) getResources().getDimension(R.dimen.calls_ongoing_call_dialer_top_margin_land);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            topMargin = (int) getResources().getDimension(R.dimen.calls_ongoing_call_dialer_top_margin);
        }

        // The cast holds only while flDialer's parent in the layout is a RelativeLayout.
        RelativeLayout.LayoutParams head_params = (RelativeLayout.LayoutParams) flDialer.getLayoutParams();
        head_params.setMargins(0, topMargin, 0, 0); //substitute parameters for left, top, right, bottom
        flDialer.setLayoutParams(head_params);
        flDialer.requestLayout();
    }

    /**
     * Handle activity finish with animation
     */
    private void finishWithAnimation() {
        Animation slideOut = AnimationUtils.loadAnimation(CallsOngoingCallDialerActivity.this, R.anim.out_from_top);
        slideOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // start background transition
                ((TransitionDrawable) topView.getBackground()).reverseTransition(200);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // hide dialer before finishing the activity
                flDialer.setVisibility(View.INVISIBLE);
                // Finishing only after the slide ends lets the whole animation play.
                // overridePendingTransition(0, 0) then stops a window animation from running on
                // top of it.
                finish();
                overridePendingTransition(0, 0);
            }
        });
        // Completion is handled in onAnimationEnd, which is what finally closes the activity.
        flDialer.startAnimation(slideOut);
    }
}
