/*
 * Shows a full-width overlay strip at the top of the screen during a call. The strip holds buttons
 * for image share, location share, video share and chat, plus a show-more button. The constructor
 * configures the window, then reads theme icons and per-feature switches, then wires the views;
 * setUIComponents depends on the icons and switches, so that order matters. Features switched off
 * are removed from the layout, and the rest start with unavailable icons until updateCapabilities
 * sets the availability flags that the click handlers check. Tapping show-more hides or restores
 * the buttons; while they are hidden, show-more can be dragged up and down, and its position is
 * stored in preferences when the bar is shown again.
 */
package com.calmetra.wmc.calls.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.AbstractFragActivity;
import com.calmetra.wmc.JoynService;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.capabilities.Capabilities;
import com.calmetra.wmc.contentshare.ContentShareUtils;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.utils.Preferences;
import com.calmetra.wmc.utils.Utils;

import pt.vodafone.ephoneonenet.R;

/**
 * 
 * Implement Circuit Switched Dialog
 *
 */
public class CallsCsDialog extends Dialog {
    
    /**
     * The preferences store file's name
     */
    public static final String PREFS_NAME = "CsDialogFile";

    
    /**
     * TAG
     */
    private final String TAG = "CallsCsDialog";
    
    /**
     * Minimum height
     */
    private final int MIN_HEIGHT = 50;
    
    /**
     * Maximum height 
     */
    private final int MAX_HEIGHT_DISTANCE = 5;
    
    /**
     * Bar's height
     */
    private final int BAR_HEIGHT = 60;
    
    
    /**
     * JoynService
     */
    private JoynService mService;
    
    /**
     * Chat's resource availability flag
     */
    private boolean mOpenChatAvailable = false;
    
    /**
     * Vs's resource availability flag
     */
    private boolean mShareVideoAvailable = false;
    
    /**
     * Location resource availability flag
     */
    private boolean mShareLocationAvailable = false;
    
    /**
     * Ft's resource availability flag
     */
    private boolean mImageShareAvailable = false;
    
    /**
     * Dialog status flag
     */
    private boolean mIsVisible;

    
    /**
     * Chat's resource availability
     */
    private int mChatAvailableIcon = -1;
    
    /**
     * Chat's resource unavailability
     */
    private int mChatUnavailableIcon = -1;
    
    /**
     * Location resource availability
     */
    private int mLocationAvailableIcon = -1;
    
    /**
     * Location resource unavailability
     */
    private int mLocationUnavailableIcon = -1;
    
    /**
     * Vs resource availability
     */
    private int mVideoShareAvailableIcon = -1;
    
    /**
     * Vs resource unavailability
     */
    private int mVideoShareUnavailableIcon = -1;
    
    /**
     * Ft resource availability
     */
    private int mImageShareAvailableIcon = -1;
    
    /**
     * Ft resource unavailability
     */
    private int mImageShareUnavailableIcon = -1;
    
    /**
     * Show more icon
     */
    private int mShareMoreIcon = -1;
    
    /**
     * Dialog's background color
     */
    private int mBackgroundColor = -1;
    
    /**
     * Dialog's background color when disabled
     */
    private int mBackgroundColorDisabled = -1;
    
    /**
     * Dialog's divider icon
     */
    private int mDividerIcon = -1;

    /**
     * Dialog's context
     */
    private Context mContext;
    
    /**
     * Oncall chat
     */
    private ImageView mOpenChat;

    /**
     * Share video
     */
    private ImageView mShareVideo;
    
    /**
     * Share location
     */
    private ImageView mShareLocation;
    
    /**
     * Share image
     */
    private ImageView mShareDialog;
    
    /**
     * Show more
     */
    private ImageView mShowMore;

    
    /**
     * Left divider line
     */
    private ImageView mDividerOne;
    
    /**
     * Middle divider line
     */
    private ImageView mDividerTwo;
    
    /**
     * Middle div line
     */
    private ImageView mDividerThree;
    
    /**
     * Right div line
     */
    private ImageView mDividerFour;

    
    /**
     * Oncall chat's layout
     */
    private LinearLayout.LayoutParams mOpenChatParams;
    
    /**
     * Left div line's layout
     */
    private LinearLayout.LayoutParams mDividerOneParams;
    
    /**
     * Share video layout
     */
    private LinearLayout.LayoutParams mShareVideoParams;
    
    /**
     * Middle div line's layout
     */
    private LinearLayout.LayoutParams mDividerTwoParams;
    
    /**
     * Share location layout
     */
    private LinearLayout.LayoutParams mShareLocationParams;
    
    /**
     * Middle div line's layout
     */
    private LinearLayout.LayoutParams mDividerThreeParams;
    
    /**
     * Share image layout
     */
    private LinearLayout.LayoutParams mShareDialogParams;
    
    /**
     * Right div line's layout
     */
    private LinearLayout.LayoutParams mDividerFourParams;
    
    /**
     * Show more layout
     */
    private LinearLayout.LayoutParams mShowMoreParams;

    
    /**
     * Y coordinate on dialog
     */
    private int mYCoord;
    
    /**
     * Move counter
     */
    private int moveCount;
    
    /**
     * Last position
     */
    private int mLastPosition;

    /**
     * Screen dimensions
     */
    private int screenDimensions[];
    
    /**
     * Visible bar flag
     */
    private boolean mVisibleBar = true;

    /**
     * Oncall chat's visibility status
     */
    private boolean mOncallChatEnabled;
    
    /**
     * Image share's visibility status
     */
    private boolean mImageShareEnabled;
    
    /**
     * Video share's visibility status
     */
    private boolean mVideoShareEnabled;
    
    /**
     * Location share's visibility status
     */
    private boolean mLocationShareEnabled;
    

    /**
     * The dialog state
     */
    public enum DialogState {
        /**
         * Create or update state
         */
        CREATE_OR_UPDATE,

        /**
         * Create or show state
         */
        CREATE_OR_SHOW,

        /**
         * Update capabilities state
         */
        UPDATE_CAPABILITIES,

        /**
         * Dismiss state
         */
        DISMISS,

        /**
         * Dismiss permanently state
         */
        DISMISS_PERMANENTLY
    }
    
    /**
     * CallsCsDialog constructor
     * 
     * @param context Application context
     * @param service JoynService object
     */
    public CallsCsDialog(Context context, JoynService service) {
        // The base Dialog creates the window that setParams configures next.
        super(context);
        mContext = context;
        mService = service;
        // setParams must run first because it inflates the layout that findViewById reads, and
        // loadResourceIds must run before setUIComponents, which uses the icon IDs and enable
        // switches it loads.
        setParams();
        loadResourceIds();
        setUIComponents();
    }

    /**
     * Clears the flag read by isDialogVisible before the platform dismisses the window; the flag
     * goes to false even if the dialog was not showing.
     */
    @Override
    public void dismiss() {
        mIsVisible = false;
        super.dismiss();
    }
    
    /**
     * Marks the dialog visible for isDialogVisible before the window is shown.
     */
    @Override
    public void show() {
        mIsVisible = true;
        super.show();
    }
    
    /**
     * Set window parameters
     */
    private void setParams() {
        Window dialogWindow = getWindow();
        // The title feature is dropped before setContentView below, because the platform requires
        // window features to be requested before content is set.
        dialogWindow.requestFeature(Window.FEATURE_NO_TITLE);
        // A system-alert window type lets the strip sit above other windows during a call.
        dialogWindow.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        // Blur and dim are cleared so the screen behind the strip is left unchanged.
        dialogWindow.clearFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
        dialogWindow.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // Not-touch-modal and not-focusable let touches outside the strip and key input reach the
        // windows underneath, while watch-outside-touch still reports outside touches to this
        // window.
        dialogWindow.addFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
        dialogWindow.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        dialogWindow.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        dialogWindow.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        dialogWindow.setBackgroundDrawableResource(android.R.color.transparent);

        // Inflating this layout is what lets setUIComponents find the buttons and dividers by ID.
        setContentView(R.layout.call_cs_call_dialog);

        WindowManager.LayoutParams params = dialogWindow.getAttributes();

        // screenDimensions is kept for the drag clamp in the touch listener, which reads its
        // second entry.
        screenDimensions = Utils.getDisplayDimensionsFromService(mContext);

        // Full width combined with top gravity places the strip as a band across the top of the
        // screen; the width only takes effect once the attributes are written back with
        // setAttributes.
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        dialogWindow.setAttributes(params);
        dialogWindow.setGravity(Gravity.NO_GRAVITY | Gravity.TOP);
    }

    /**
     * Loads relevant resource IDs
     */
    private void loadResourceIds() {      
        // One TypedValue is reused for every lookup, so each resourceId is copied into its field
        // right after resolveAttribute fills it and before the next call overwrites it.
        TypedValue tv = new TypedValue();

        // chat
        WmcApplication.getContext().getTheme().resolveAttribute(R.attr.iconCallChatAvailable, tv, true);
        mChatAvailableIcon = tv.resourceId;
        WmcApplication.getContext().getTheme().resolveAttribute(R.attr.iconCallChatUnavailable, tv, true);
        mChatUnavailableIcon = tv.resourceId;

        // location share
        WmcApplication.getContext().getTheme().resolveAttribute(R.attr.iconCallLocationAvailable, tv, true);
        mLocationAvailableIcon = tv.resourceId;
        WmcApplication.getContext().getTheme().resolveAttribute(R.attr.iconCallLocationUnavailable, tv, true);
        mLocationUnavailableIcon = tv.resourceId;
        
        // video share
        WmcApplication.getContext().getTheme().resolveAttribute(R.attr.iconCallVideoShareAvailable, tv, true);
        mVideoShareAvailableIcon = tv.resourceId;
        WmcApplication.getContext().getTheme().resolveAttribute(R.attr.iconCallVideoShareUnavailable, tv, true);
        mVideoShareUnavailableIcon = tv.resourceId;
        
        // image share
        WmcApplication.getContext().getTheme().resolveAttribute(R.attr.iconCallImageShareAvailable, tv, true);
        mImageShareAvailableIcon = tv.resourceId;
        WmcApplication.getContext().getTheme().resolveAttribute(R.attr.iconCallImageShareUnavailable, tv, true);
        mImageShareUnavailableIcon = tv.resourceId;

        // show more
        WmcApplication.getContext().getTheme().resolveAttribute(R.attr.iconCallMore, tv, true);
        mShareMoreIcon = tv.resourceId;
        
        // background colors
        mBackgroundColorDisabled = AbstractFragActivity.getAttributeId(R.attr.callButtonControllersPressed);
        mBackgroundColor = AbstractFragActivity.getAttributeId(R.attr.callButtonControllersUnpressed);
        
        // divider line
        WmcApplication.getContext().getTheme().resolveAttribute(R.attr.iconCallBarVerticalDivider, tv, true);
        mDividerIcon = tv.resourceId;
        
        // dialer options
        mOncallChatEnabled = ModuleManager.getInstance().
                isBoolArgumentEnabled("Calls",
                        "calls_content_share_oncall_chat");
        // Along with the chat switch above, each of these reads a boolean argument of the Calls
        // module; a false switch makes setUIComponents remove that button and keeps it unavailable
        // in updateCapabilities.
        mImageShareEnabled = ModuleManager.getInstance().
                isBoolArgumentEnabled("Calls",
                        "calls_content_share_image_share");
        mVideoShareEnabled = ModuleManager.getInstance().
                isBoolArgumentEnabled("Calls",
                        "calls_content_share_video_share");
        mLocationShareEnabled = ModuleManager.getInstance().
                isBoolArgumentEnabled("Calls",
                        "calls_content_share_location_share");
    }
    
    /**
     * Set UI components and define their actions
     */
    private void setUIComponents() {
        // The position saved when the bar was last shown becomes the top margin of every button
        // and divider, so the strip reopens where the user left show-more.
        mLastPosition = Preferences.getStoredPositionOnSharedPreference();

        // image share
        mShareDialog = (ImageView) findViewById(R.id.iv_cs_incoming_share);
        // Each button is paired with one divider: image share with divider three, location with
        // two, video with one and chat with four. A button missing from the layout also skips its
        // divider.
        if (mShareDialog != null) {
            mShareDialogParams = (LinearLayout.LayoutParams) mShareDialog.getLayoutParams();
            mShareDialogParams.topMargin = mLastPosition;

            mDividerThree = (ImageView) findViewById(R.id.iv_cs_divider_three);
            mDividerThree.setImageResource(mDividerIcon);
            mDividerThreeParams = (LinearLayout.LayoutParams) mDividerThree.getLayoutParams();
            mDividerThreeParams.topMargin = mLastPosition;

            // An enabled button starts with its unavailable icon and does nothing until
            // updateCapabilities sets its availability flag; a disabled button and its divider are
            // set GONE so they take no space.
            if (mImageShareEnabled) {
                mShareDialog.setImageResource(mImageShareUnavailableIcon);
                mShareDialog.setBackgroundResource(mBackgroundColor);
                mShareDialog.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The availability flag and the service are both checked at click time, so
                        // a tap before capabilities arrive, or without a service, does nothing.
                        if (mImageShareAvailable && mService != null) {
                            mService.openOutgoingContentShare(ContentShareUtils.ContentShareType.IMAGE);
                        }
                    }
                });
            } else {
                mShareDialog.setVisibility(View.GONE);
                mDividerThree.setVisibility(View.GONE);
            }
        }

        // location share
        mShareLocation = (ImageView) findViewById(R.id.iv_cs_incoming_share_location);
        if (mShareLocation != null) {
            mShareLocationParams = (LinearLayout.LayoutParams) mShareLocation.getLayoutParams();
            mShareLocationParams.topMargin = mLastPosition;

            mDividerTwo = (ImageView) findViewById(R.id.iv_cs_divider_two);
            mDividerTwo.setImageResource(mDividerIcon);
            mDividerTwoParams = (LinearLayout.LayoutParams) mDividerTwo.getLayoutParams();
            mDividerTwoParams.topMargin = mLastPosition;
            
            if (mLocationShareEnabled) {
                mShareLocation.setImageResource(mLocationUnavailableIcon);
                mShareLocation.setBackgroundResource(mBackgroundColor);
                mShareLocation.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Location additionally requires the location-services check in
                        // ContentShareUtils to pass at the moment of the click.
                        if (mShareLocationAvailable && mService != null &&
                                ContentShareUtils.LocationShareUtils.isGooglePlayServicesAvailable()) {
                            mService.openOutgoingContentShare(ContentShareUtils.ContentShareType.LOCATION);
                        }
                    }
                });
            } else {
                mShareLocation.setVisibility(View.GONE);
                mDividerTwo.setVisibility(View.GONE);
            }
        }

        // video share
        mShareVideo = (ImageView) findViewById(R.id.iv_cs_incoming_share_video);
        if (mShareVideo != null) {
            mShareVideoParams = (LinearLayout.LayoutParams) mShareVideo.getLayoutParams();
            mShareVideoParams.topMargin = mLastPosition;

            mDividerOne = (ImageView) findViewById(R.id.iv_cs_divider_one);
            mDividerOne.setImageResource(mDividerIcon);
            mDividerOneParams = (LinearLayout.LayoutParams) mDividerOne.getLayoutParams();
            mDividerOneParams.topMargin = mLastPosition;
            
            if (mVideoShareEnabled) {
                mShareVideo.setImageResource(mVideoShareUnavailableIcon);
                mShareVideo.setBackgroundResource(mBackgroundColor);
                mShareVideo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mShareVideoAvailable && mService != null) {
                            mService.openOutgoingContentShare(ContentShareUtils.ContentShareType.VIDEO);
                        }
                    }
                });
            } else {
                mShareVideo.setVisibility(View.GONE);
                mDividerOne.setVisibility(View.GONE);
            }
        }

        // oncall chat
        mOpenChat = (ImageView) findViewById(R.id.iv_cs_incoming_open_chat);
        if (mOpenChat != null) {
            mOpenChatParams = (LinearLayout.LayoutParams) mOpenChat.getLayoutParams();
            mOpenChatParams.topMargin = mLastPosition;

            mDividerFour = (ImageView) findViewById(R.id.iv_cs_divider_four);
            mDividerFour.setImageResource(mDividerIcon);
            mDividerFourParams = (LinearLayout.LayoutParams) mDividerFour.getLayoutParams();
            mDividerFourParams.topMargin = mLastPosition;
            
            if (mOncallChatEnabled) {
                mOpenChat.setImageResource(mChatUnavailableIcon);
                mOpenChat.setBackgroundResource(mBackgroundColor);
                mOpenChat.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Chat availability depends only on the IM capability and its switch, not
                        // on registration; see updateCapabilities.
                        if (mOpenChatAvailable && mService != null) {
                            mService.openOutgoingContentShare(ContentShareUtils.ContentShareType.CHAT);
                        }
                    }
                });
            } else {
                mOpenChat.setVisibility(View.GONE);
                mDividerFour.setVisibility(View.GONE);
            }
        }

        // show more
        mShowMore = (ImageView) findViewById(R.id.iv_cs_show_more);
        mShowMoreParams = (LinearLayout.LayoutParams) mShowMore.getLayoutParams();
        mShowMoreParams.topMargin = mLastPosition;
        mShowMore.setImageResource(mShareMoreIcon);
        mShowMore.setBackgroundResource(mBackgroundColor);

        // onClick's listener
        mShowMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                processShowMore();
            }
        });

        // onTouch event where mShowMore can be dragged to change the y coordinate
        mShowMore.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, final MotionEvent event) {
                // Only ACTION_MOVE is handled. Returning false leaves the event to the view
                // itself, so a tap still reaches the click listener.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_MOVE:
                        // Dragging works only while the bar is hidden; processShowMore signals
                        // that state by clearing mVisibleBar.
                        if (!mVisibleBar) {
                            mYCoord = (int) event.getRawY();
                            // rawY is clamped between MIN_HEIGHT and screenDimensions[1] -
                            // BAR_HEIGHT + MAX_HEIGHT_DISTANCE. With a second entry of 1920, the
                            // upper bound is 1920 - 60 + 5 = 1865, so rawY 2000 becomes 1865 and
                            // rawY 30 becomes 50.
                            if (mYCoord < MIN_HEIGHT) {
                                mYCoord = MIN_HEIGHT;
                            } else if (mYCoord > (screenDimensions[1] - BAR_HEIGHT + MAX_HEIGHT_DISTANCE)) {
                                mYCoord = screenDimensions[1] - BAR_HEIGHT + MAX_HEIGHT_DISTANCE;
                            }
                            // Only every other move event repositions the button. moveCount is 0
                            // when the bar is hidden, so the first move is applied. The margin set
                            // is the clamped Y less 90, so 1865 gives 1775 and 50 gives -40.
                            if (moveCount % 2 == 0) {
                                setPositions(mYCoord - 90);
                            }

                            // Resetting moveCount before the increment keeps it from wrapping to a
                            // negative value during a very long drag.
                            if (moveCount == Integer.MAX_VALUE) {
                                moveCount = 0;
                            }
                            moveCount++;
                        }
                        break;
                }
                return false;
            }
        });
    }

    /**
     * Set new positions on this dialog
     */
    private void setPositions(int topMargin) {
        // Only show-more moves while dragging; mLastPosition carries the new margin to the other
        // buttons when processShowMore restores the bar.
        mLastPosition = topMargin;
        mShowMoreParams.topMargin = mLastPosition;
        // Reassigning the params makes the view request a new layout; changing topMargin on its
        // own would not move the button.
        mShowMore.setLayoutParams(mShowMoreParams);
    }

    /**
     * Process dialog's visibility
     */
    private void processShowMore() {

        // Hiding uses INVISIBLE rather than GONE, so the hidden buttons keep their layout space.
        // Only enabled features are touched, so disabled ones stay GONE.
        if (mVisibleBar) {
            if (mImageShareEnabled) {
                mShareDialog.setVisibility(View.INVISIBLE);
                mDividerThree.setVisibility(View.INVISIBLE);
            }
            
            if (mLocationShareEnabled) {
                mShareLocation.setVisibility(View.INVISIBLE);
                mDividerTwo.setVisibility(View.INVISIBLE);
            }
            
            if (mVideoShareEnabled) {
                mShareVideo.setVisibility(View.INVISIBLE);
                mDividerOne.setVisibility(View.INVISIBLE);
            }
            
            if (mOncallChatEnabled) {
                mOpenChat.setVisibility(View.INVISIBLE);
                mDividerFour.setVisibility(View.INVISIBLE);
            }
            
            // The pressed color marks show-more as the drag handle while the bar is hidden.
            // Resetting moveCount makes the first move event of the next drag take effect.
            mShowMore.setBackgroundResource(mBackgroundColorDisabled);
            mVisibleBar = false;
            moveCount = 0;
        } else {
            // Showing the bar again saves the dragged position, then moves each enabled button and
            // divider to it before making them visible, so the whole strip lines up with
            // show-more.
            Preferences.storePositionOnSharedPreference(mLastPosition);
            if (mImageShareEnabled) {
                mShareDialogParams.topMargin = mLastPosition;
                mShareDialog.setLayoutParams(mShareDialogParams);
                mShareDialog.setVisibility(View.VISIBLE);
                mDividerThreeParams.topMargin = mLastPosition;
                mDividerThree.setLayoutParams(mDividerThreeParams);
                mDividerThree.setVisibility(View.VISIBLE);
            }
            
            if (mLocationShareEnabled) {
                mShareLocationParams.topMargin = mLastPosition;
                mShareLocation.setLayoutParams(mShareLocationParams);
                mShareLocation.setVisibility(View.VISIBLE);
                mDividerTwoParams.topMargin = mLastPosition;
                mDividerTwo.setLayoutParams(mDividerTwoParams);
                mDividerTwo.setVisibility(View.VISIBLE);
            }
            
            if (mVideoShareEnabled) {
                mShareVideoParams.topMargin = mLastPosition;
                mShareVideo.setLayoutParams(mShareVideoParams);
                mShareVideo.setVisibility(View.VISIBLE);
                mDividerOneParams.topMargin = mLastPosition;
                mDividerOne.setLayoutParams(mDividerOneParams);
                mDividerOne.setVisibility(View.VISIBLE);
            }
            
            if (mOncallChatEnabled) {
                mOpenChatParams.topMargin = mLastPosition;
                mOpenChat.setLayoutParams(mOpenChatParams);
                mOpenChat.setVisibility(View.VISIBLE);
                mDividerFourParams.topMargin = mLastPosition;
                mDividerFour.setLayoutParams(mDividerFourParams);
                mDividerFour.setVisibility(View.VISIBLE);
            }
            
            mShowMore.setBackgroundResource(mBackgroundColor);
            // With mVisibleBar true again, the touch listener stops moving show-more until the bar
            // is next hidden.
            mVisibleBar = true;
        }
    }

    /**
     * Update chat, location share, video share and image share availability's capabilities
     *
     * @param capabilities  Capabilities object
     * @param isRegistered flag to indicate if RCSE is terminal registered or not
     */
    public void updateCapabilities(final Capabilities capabilities, final boolean isRegistered) {
        // View changes are posted to the main looper so callers may invoke this method from any
        // thread; the parameters are final so the posted Runnable can read them later.
        Handler handler = new Handler(Looper.getMainLooper());

        handler.post(new Runnable() {
            @Override
            public void run() {
                // Null capabilities mark every button unavailable, whatever the enable switches
                // say.
                if (capabilities == null) {
                    mOpenChat.setImageResource(mChatUnavailableIcon);
                    mOpenChatAvailable = false;

                    mShareLocation.setImageResource(mLocationUnavailableIcon);
                    mShareLocationAvailable = false;

                    mShareVideo.setImageResource(mVideoShareUnavailableIcon);
                    mShareVideoAvailable = false;

                    mShareDialog.setImageResource(mImageShareUnavailableIcon);
                    mImageShareAvailable = false;
                } else {
                    // Chat needs only the IM capability and its switch, while the other three also
                    // need isRegistered. Each branch sets the icon together with the flag that the
                    // click handler reads, so the two always match.
                    if (capabilities.hasIm() && mOncallChatEnabled) {
                        mOpenChat.setImageResource(mChatAvailableIcon);
                        mOpenChatAvailable = true;
                        // Each result is logged at debug level under TAG, one line per feature.
                        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "IM AVAILABLE");
                    } else {
                        mOpenChat.setImageResource(mChatUnavailableIcon);
                        mOpenChatAvailable = false;
                        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "IM NOT AVAILABLE");
                    }

                    // update availability for location share
                    if (capabilities.hasGeoLocationPush() && isRegistered && mLocationShareEnabled) {
                        mShareLocation.setImageResource(mLocationAvailableIcon);
                        mShareLocationAvailable = true;
                        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "LOCATION AVAILABLE");
                    } else {
                        mShareLocation.setImageResource(mLocationUnavailableIcon);
                        mShareLocationAvailable = false;
                        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "LOCATION NOT AVAILABLE");
                    }

                    // update availability for video share
                    if (capabilities.hasVideoShare() && isRegistered && mVideoShareEnabled) {
                        mShareVideo.setImageResource(mVideoShareAvailableIcon);
                        mShareVideoAvailable = true;
                        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "SHAREVIDEO AVAILABLE");
                    } else {
                        mShareVideo.setImageResource(mVideoShareUnavailableIcon);
                        mShareVideoAvailable = false;
                        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "SHAREVIDEO NOT AVAILABLE");
                    }

                    // update availability for image share
                    if (capabilities.hasImageShare() && isRegistered && mImageShareEnabled) {
                        mShareDialog.setImageResource(mImageShareAvailableIcon);
                        mImageShareAvailable = true;
                        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "IMAGESHARE AVAILABLE");
                    } else {
                        mShareDialog.setImageResource(mImageShareUnavailableIcon);
                        mImageShareAvailable = false;
                        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "IMAGESHARE NOT AVAILABLE");
                    }
                }
            }
        });
    }

    /**
     * Method to indicate if the dialog is visible
     *
     * @return <code>true</code> if the dialog is visible
     */
    public boolean isDialogVisible() {
        // This value reflects only the show and dismiss overrides above.
        return mIsVisible;
    }

    /**
     * Force update Rcse's status.
     * Set icons to unavailable status.
     */
    public void forceUpdateRcseState() {
        // Resets the three share buttons to unavailable and leaves chat as it is. Unlike
        // updateCapabilities, this method touches views directly, so it must be called on the main
        // thread.
        mShareLocation.setImageResource(mLocationUnavailableIcon);
        mShareLocationAvailable = false;

        mShareVideo.setImageResource(mVideoShareUnavailableIcon);
        mShareVideoAvailable = false;

        mShareDialog.setImageResource(mImageShareUnavailableIcon);
        mImageShareAvailable = false;
    }
}
