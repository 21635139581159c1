package com.calmetra.wmc.oobe;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources.Theme;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.components.FontTextView;
import com.calmetra.wmc.utils.Preferences;
import com.calmetra.wmc.utils.Utils;

import java.util.List;

import pt.vodafone.ephoneonenet.R;

/**
 * OobeTourDialog class
 */
public class OobeTourDialog extends Dialog {
    private static final String TAG = "OobeTourDialog";
    private Context             mContext;

    private RelativeLayout      mLayout;
    private FontTextView        mFloatingBalloonTextView;
    // Image for the dialog background.
    private ImageView           mOverlayImage;
    // List with the balloons to be drawn
    private List<OobeTourBalloon> mBalloons;
    // The last balloon that has been drawn
    private OobeTourBalloon     mCurrentBalloon;
    // Index of mCurrentBalloon
    private int                 mCurrentBalloonIndex;
    // List with the associated shared preference names
    private List<String>        mSharedPreferenceNames;

    // Size of the screen
    private int                 mScreenWidth;
    private int                 mScreenHeight;

    /**
     * Constructor
     * 
     * @param context application context
     * @param balloons list of balloons
     * @param preferenceNames list of shared preference name associated (each
     *            one represents the dialog tour)
     */
    public OobeTourDialog(Context context, List<OobeTourBalloon> balloons, List<String> preferenceNames) {
        super(context);

        mContext = context;
        mBalloons = balloons;
        mCurrentBalloonIndex = -1;
        mSharedPreferenceNames = preferenceNames;

        setParams();
        setUIComponents();
    }

    /**
     * Setting params for this dialog
     */
    private void setParams() {
        Window dialogWindow = getWindow();
        dialogWindow.requestFeature(Window.FEATURE_NO_TITLE);
        dialogWindow.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialogWindow.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        dialogWindow.getAttributes().windowAnimations = android.R.style.Animation_Toast;
        dialogWindow.setBackgroundDrawableResource(android.R.color.transparent);
        setContentView(R.layout.oobe_tour);

        // Set dialog size
        LayoutParams params = dialogWindow.getAttributes();
        params.width = LayoutParams.MATCH_PARENT;
        params.height = LayoutParams.MATCH_PARENT;
        dialogWindow.setAttributes(params);

        dialogWindow.setGravity(Gravity.TOP);
    }

    /**
     * Create and set the dialog UI components
     */
    private void setUIComponents() {
        int[] screenDimensions = Utils.getDisplayDimensionsFromService(mContext);
        mScreenWidth = screenDimensions[0];
        mScreenHeight = screenDimensions[1];

        mFloatingBalloonTextView = (FontTextView) findViewById(R.id.tv_floating_balloon);
        // The balloon must have only half of the width of the screen
        mFloatingBalloonTextView.setWidth(mScreenWidth / 2);

        mOverlayImage = (ImageView) findViewById(R.id.iv_oobe_view);

        mLayout = (RelativeLayout) findViewById(R.id.rl_oobe_tour);
        mLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextBalloon();
            }
        });

        ViewTreeObserver vto = mLayout.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                // If it is the first balloon, activate nextBalloon()
                if (mCurrentBalloonIndex == -1) {
                    nextBalloon();
                } else if (mCurrentBalloonIndex < mBalloons.size()) {
                    // If we still have balloons to draw
                    drawBalloon();
                }

                // Always remove listener
                if (mLayout != null) {
                    Utils.removeOnGlobalLayoutListener(mLayout.getViewTreeObserver(), this);
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        nextBalloon();
    }

    /**
     * Refresh parameters for the tutorial to be redrawn
     * 
     * @param balloons list of new balloons
     * @param preferenceNames list of shared preference names associated to this
     *            new tutorial step
     */
    public void refreshDialog(List<OobeTourBalloon> balloons, List<String> preferenceNames) {
        mBalloons = balloons;
        mSharedPreferenceNames = preferenceNames;

        if (mCurrentBalloonIndex != mBalloons.size()) {
            setUIComponents();
        }
    }

    /**
     * Go to the next balloon. If we are out of balloons, we are in the end of
     * the tutorial
     */
    private void nextBalloon() {
        // We only consider the balloon after issuing an onGlobalLayout()
        mCurrentBalloonIndex++;
        if (mCurrentBalloonIndex > mBalloons.size() - 1) {
            // Save shared preferences
            for (String item : mSharedPreferenceNames) {
                Preferences.putBoolean(mContext, item, true);
            }

            dismiss();
        } else {
            drawBalloon();
        }
    }

    /**
     * Set position when the view shall appear
     * 
     * @param view view successed to be positioned
     * @param x the x value we want
     * @param y the y value we want
     */
    private void setPosition(final View view, final int x, final int y) {
        if (x > 0 || y > 0) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "oobe tour setPosition  x: " + x + "y: " + y);
            RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(view.getLayoutParams());

            rlp.leftMargin = x;
            rlp.topMargin = y;
            view.setLayoutParams(rlp);

            // Wait until the view has the new coordinates to show it
            ViewTreeObserver vto = view.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
                @SuppressWarnings("deprecation")
                @Override
                public void onGlobalLayout() {
                    view.setVisibility(View.VISIBLE);
                    Utils.removeOnGlobalLayoutListener(view.getViewTreeObserver(), this);
                }
            });
        }
    }

    /**
     * Show and position one balloon according to mCurrentBalloonIndex
     */
    @SuppressWarnings("deprecation")
    private void drawBalloon() {
        final OobeTourBalloon balloon = mBalloons.get(mCurrentBalloonIndex);
        if (!balloon.equals(mCurrentBalloon)) {
            mFloatingBalloonTextView.setVisibility(View.INVISIBLE);
            // Only draw the new balloon if they are different
            mCurrentBalloon = balloon;

            final int x = balloon.getX();
            final int xOffset = (int) mContext.getResources().getDimension(R.dimen.oobe_bubble_x_offset);
            final int y = balloon.getY();
            // Getting status bar height to have the correct position on screen.
            final int statusBarOffset = getStatusBarHeight();
            final int yOffset = (int) mContext.getResources().getDimension(R.dimen.oobe_bubble_y_offset);
            // The final position of the balloon
            int finalXPosition;
            int finalYPosition;
            final boolean isLeftScreen;
            final boolean isUpperScreen;

            // Calculate the final balloon position according to
            // the position we received
            if (y > mScreenHeight / 2) {
                isUpperScreen = false;
                // Bottom
                finalYPosition = y - mFloatingBalloonTextView.getHeight() - statusBarOffset - yOffset;
                if (x > mScreenWidth / 2) {
                    isLeftScreen = false;
                    // Bottom right
                    TypedValue typedValue = new TypedValue();
                    Theme theme = mContext.getTheme();
                    theme.resolveAttribute(R.attr.oobeToolboxDownRight, typedValue, true);
                    mFloatingBalloonTextView.setBackgroundResource(typedValue.resourceId);

                    finalXPosition = x - mFloatingBalloonTextView.getWidth() + xOffset;
                } else {
                    isLeftScreen = true;
                    // Bottom left
                    TypedValue typedValue = new TypedValue();
                    Theme theme = mContext.getTheme();
                    theme.resolveAttribute(R.attr.oobeToolboxDownLeft, typedValue, true);
                    mFloatingBalloonTextView.setBackgroundResource(typedValue.resourceId);

                    finalXPosition = x - xOffset;
                }
            } else {
                isUpperScreen = true;
                // Top
                finalYPosition = y - statusBarOffset + yOffset;
                if (x > mScreenWidth / 2) {
                    isLeftScreen = false;
                    // Top right
                    TypedValue typedValue = new TypedValue();
                    Theme theme = mContext.getTheme();
                    theme.resolveAttribute(R.attr.oobeToolboxTopRight, typedValue, true);
                    mFloatingBalloonTextView.setBackgroundResource(typedValue.resourceId);

                    finalXPosition = x - mFloatingBalloonTextView.getWidth() + xOffset;
                } else {
                    isLeftScreen = true;
                    // Top left
                    TypedValue typedValue = new TypedValue();
                    Theme theme = mContext.getTheme();
                    theme.resolveAttribute(R.attr.oobeToolboxTopLeft, typedValue, true);
                    mFloatingBalloonTextView.setBackgroundResource(typedValue.resourceId);

                    finalXPosition = x - xOffset;
                }
            }

            mFloatingBalloonTextView.setText(balloon.getText());
            if (isUpperScreen) {
                setPosition(mFloatingBalloonTextView, finalXPosition, finalYPosition);
            }
            // When balloons are over a view, we have to draw the view alone on
            // top of our dialog background. After that, the balloon is drawn
            // over it
            if (balloon.getViewBitmap() != null) {
                mOverlayImage.setImageBitmap(balloon.getViewBitmap());
                setPosition(mOverlayImage, balloon.getViewX(), balloon.getViewY() - statusBarOffset);

                // Set the background drawable color (with transparency)
                TypedValue typedValue = new TypedValue();
                Theme theme = mContext.getTheme();
                theme.resolveAttribute(R.attr.oobeOverlayColor, typedValue, true);
                mLayout.setBackgroundColor(mContext.getResources().getColor(typedValue.resourceId));
            } else {
                // Set the background drawable color (without transparency)
                mOverlayImage.setImageDrawable(null);
                mLayout.setBackgroundColor(mContext.getResources().getColor(android.R.color.transparent));
            }

            // Wait until the TextView has its new size to reposition it
            ViewTreeObserver vto = mFloatingBalloonTextView.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Calculate the final balloon position according to
                    // the position we received
                    final int finalYPosition;
                    if (!isUpperScreen) {
                        finalYPosition = y - mFloatingBalloonTextView.getHeight() - statusBarOffset - yOffset;
                    } else {
                        finalYPosition = y - statusBarOffset + yOffset;
                    }

                    final int finalXPosition;
                    if (!isLeftScreen) {
                        finalXPosition = x - mFloatingBalloonTextView.getWidth() + xOffset;
                    } else {
                        finalXPosition = x - xOffset;
                    }

                    setPosition(mFloatingBalloonTextView, finalXPosition, finalYPosition);

                    // Remove the listener after one second
                    final OnGlobalLayoutListener listener = this;
                    mFloatingBalloonTextView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mFloatingBalloonTextView != null)
                                Utils.removeOnGlobalLayoutListener(mFloatingBalloonTextView.getViewTreeObserver(), listener);
                        }
                    }, 1000);
                }
            });
        }
    }

    /**
     * Get status bar height
     * 
     * @return top of the window's visible display frame
     */
    private int getStatusBarHeight() {
        Rect r = new Rect();
        Window w = getWindow();
        w.getDecorView().getWindowVisibleDisplayFrame(r);
        return r.top;

    }
}
