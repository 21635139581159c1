package com.calmetra.wmc.contentshare.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.maps.model.Marker;
import com.dortatra.wcl.Call;
import com.dortatra.wcl.Location;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.sdk.platform.video.VideoRendererAPI;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.calls.CallUtils;
import com.calmetra.wmc.calls.CallsManagerImpl;
import com.calmetra.wmc.calls.entities.WmcCall;
import com.calmetra.wmc.calls.ui.CallsOngoingCallActivity;
import com.calmetra.wmc.contentshare.ContentShareUtils;
import com.calmetra.wmc.contentshare.LocationShareWorker;
import com.calmetra.wmc.contentshare.VideoShareWorker;
import com.calmetra.wmc.contentshare.cb.ICallContentShareCallback;
import com.calmetra.wmc.contentshare.cb.IImageShareCallback;
import com.calmetra.wmc.contentshare.cb.ILocationShareCallback;
import com.calmetra.wmc.contentshare.cb.IVideoShareCallback;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.location.BaseLocationFragment;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.storage.cache.ImageResizer;
import com.calmetra.wmc.utils.IntentCreator;
import com.calmetra.wmc.utils.Utils;
import com.calmetra.wmc.utils.Values;

import java.io.File;

import pt.vodafone.ephoneonenet.R;

import static com.calmetra.wmc.contentshare.ContentShareUtils.ContentShareDisplay.DUAL_SCREEN;
import static com.calmetra.wmc.contentshare.ContentShareUtils.ContentShareDisplay.SINGLE_SCREEN;

/**
 * Fragment that shows a call's video, image and location shares. It keeps the current and the
 * previous share, and a single or dual screen state that decides which holder, big or small, each
 * share uses.
 */
public class CallsContentShareFragment extends BaseFragment implements IVideoShareCallback, IImageShareCallback, ILocationShareCallback {

    /**
     * In dp. Converted to pixels in onActivityCreated and subtracted from the top margin of the
     * cancel icons placed over the video.
     */
    protected static final int ADJUST_DP = 60;

    protected ImageView mCancelSmallHolder, mSharingImageHolder, mSharedImageHolder, mCancelVideoSmallHolder, mCancelLargeHolder, mSaveImageToDisk;
    protected RelativeLayout mSaveImageToDiskLayout;
    protected Animation slideOutRight;
    protected ProgressBar mIncomingProgressBar;

    protected ICallContentShareCallback mCallContentShareCallback;
    protected CallsLocationFragment mFragmentLocation;
    protected FrameLayout mFragmentLocationLayout;
    protected SurfaceView mSurfaceView;
    protected FrameLayout mDummySurfaceHolder;
    protected GLSurfaceView mGLSurfaceView;
    protected FragmentActivity mActivity;
    protected URI mCallUri;

    protected Point mStartPosition;
    protected boolean mDoDrag;

    /**
     * mDisplayDimensions is read with its two indices swapped by orientation in every margin
     * calculation. Portrait uses [0] horizontally and [1] vertically, landscape the reverse.
     */
    protected int mTabSize, mAdjustPx, mHolderSize, mNotificationBarHeight;
    protected Call.Tech mCallTech = Call.Tech.TECH_UNKNOWN;
    protected int[] mDisplayDimensions = new int[]{0, 0};

    /**
     * mLastContentShare and mCurrentContentShare are only ever replaced with new instances, never
     * mutated. That is why the reference swap in updateContentShareInfo and revertContentShareInfo
     * cannot corrupt the previous record. Both start and reset as NONE/NONE.
     */
    protected ContentShare mLastContentShare = new ContentShare(ContentShareUtils.ContentShareType.NONE, ContentShareUtils.ContentShareDirection.NONE);
    protected ContentShare mCurrentContentShare = new ContentShare(ContentShareUtils.ContentShareType.NONE, ContentShareUtils.ContentShareDirection.NONE);
    protected ContentShareUtils.ContentShareDisplay mContentShareDisplayState = ContentShareUtils.ContentShareDisplay.SINGLE_SCREEN;

    /**
     * Becomes true once any share has connected or finished. While it is false, a failure or
     * cancellation is treated as the first share not starting, and everything is torn down with
     * cancelContentShare. cancelContentShare sets it back to false.
     */
    protected boolean mAtLeastOneCompleted = false;
    /**
     * Incoming-share callbacks that arrive while this is false store the request with
     * storeContentShareRequest instead of opening a dialog. onResume replays the stored requests
     * after setting this true.
     */
    protected boolean mIsResumed = false;

    protected int previewPadding;
    /**
     * Written once after the first layout of mSharingImageHolder, in the order [0] = top and [1] =
     * left.
     */
    protected int[] mPreviewLocation = new int[2];

    protected String mSharingImagePath, mSharedImagePath;

    // Flag to save the last motion event type
    protected LastMotionEventAction mLastMotionEventAction = LastMotionEventAction.ACTION_UNKNOWN;

    /**
     * Immutable pair of share type and direction, one of the two history entries. A NONE type or
     * direction is the "nothing here" value, and isNotDefined tests only the type.
     */
    protected class ContentShare{

        private ContentShareUtils.ContentShareType mContentShareType;
        private ContentShareUtils.ContentShareDirection mContentShareDirection;

        public ContentShare(ContentShareUtils.ContentShareType contentShareType, ContentShareUtils.ContentShareDirection contentShareDirection) {
            mContentShareType = contentShareType;
            mContentShareDirection = contentShareDirection;
        }

        public ContentShareUtils.ContentShareType getContentShareType() {
            return mContentShareType;
        }

        public boolean isVideoShare() {
            return mContentShareType == ContentShareUtils.ContentShareType.VIDEO;
        }

        public boolean isLocationShare() {
            return mContentShareType == ContentShareUtils.ContentShareType.LOCATION;
        }

        public boolean isImageShare() {
            return mContentShareType == ContentShareUtils.ContentShareType.IMAGE;
        }

        public boolean isNotDefined() {
            return mContentShareType == ContentShareUtils.ContentShareType.NONE;
        }

        public boolean isOutgoing() {
            return mContentShareDirection == ContentShareUtils.ContentShareDirection.OUTGOING;
        }

        public boolean isIncoming() {
            return mContentShareDirection == ContentShareUtils.ContentShareDirection.INCOMING;
        }

        @Override
        public String toString() {
            return "ContentShareType: " + mContentShareType + " | ContentShareDirection: " + mContentShareDirection;
        }

    }

    protected enum ProgressBarStatus{
        NONE,
        SHOW,
        HIDE
    }

    /**
     * Lets ACTION_UP tell a plain tap from a drag; see the touch handler.
     */
    protected enum LastMotionEventAction {
        ACTION_UNKNOWN,
        ACTION_UP,
        ACTION_DOWN,
        ACTION_MOVE
    }

    /**
     * Public constructor
     */
    public CallsContentShareFragment() {
        TAG = "CallsContentShareFragment";
    }

    /**
     * Retrieve a new instance from the Fragment class
     * @param callUri - The Uri associated with the call
     * @param callTech - The type of technology for the call
     * @return A new instance of {@link CallsContentShareFragment}
     */
    public static CallsContentShareFragment newInstance(URI callUri, Call.Tech callTech) {
        // The two keys must match the ones read in onActivityCreated and in
        // initializeCallsLocationFragment. Both values are stored as Serializable.
        CallsContentShareFragment f = new CallsContentShareFragment();
        Bundle bdl = new Bundle();
        bdl.putSerializable("pt.vodafone.ephoneonenet.intent.extra.EXTRA_CALL_URI", callUri);
        bdl.putSerializable("pt.vodafone.ephoneonenet.intent.extra.EXTRA_CALL_TECH", callTech);
        f.setArguments(bdl);

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.call_content_share_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The assignment inside the condition refreshes mActivity. When the fragment is detached,
        // none of the setup below runs and the fields stay at their defaults.
        if((mActivity = getActivity()) != null){

            // Retrieve the call URI
            mCallUri = (URI) getArguments().getSerializable("pt.vodafone.ephoneonenet.intent.extra.EXTRA_CALL_URI");
            // Without a call URI no share can be addressed, so the host activity is closed.
            if (mCallUri == null) {
                mActivity.finish();
                return;
            }

            // Retrieve the call Tech
            mCallTech = (Call.Tech) getArguments().getSerializable("pt.vodafone.ephoneonenet.intent.extra.EXTRA_CALL_TECH");

            // Retrieve screen dimensions information
            mDisplayDimensions = Utils.getDisplayDimensions(mActivity);

            // Obtain the padding to adjust the current cancel button position to take into account the inset (tab bar) in the buttons
            mAdjustPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, ADJUST_DP, mActivity.getResources().getDisplayMetrics());
            mHolderSize = getResources().getDimensionPixelSize(R.dimen.call_contentshare_holder_size);
            previewPadding = getResources().getDimensionPixelSize(R.dimen.call_contentshare_preview_padding);
            mTabSize = getResources().getDimensionPixelSize(R.dimen.tab_height);
            mNotificationBarHeight = Utils.getStatusBarHeight(mActivity);

            if (mFragmentLocation == null) {
                initializeCallsLocationFragment();
            }

            // Set the UI components for this fragment
            setUIComponents();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Entering Activity Cycle: onResume");
        // Set before subscribing and before processPendingContentShares, so callbacks fired during
        // the replay see the fragment as resumed and show their dialogs instead of storing the
        // request again.
        mIsResumed = true;

        // Subscribe to the respective callbacks for VideoShare related events
        ContentShareUtils.VideoShareUtils.subscribeVideoShareChanges(this);

        // Subscribe to the respective callbacks for ImageShare related events
        ContentShareUtils.ImageShareUtils.subscribeImageShareChanges(this);

        // Subscribe to the respective callbacks for LocationShare related events
        ContentShareUtils.LocationShareUtils.subscribeLocationShareChanges(this);

        // Process any pending content share requests whose receptions happened during the activity pause
        ContentShareUtils.GeneralUtils.processPendingContentShares(mActivity);
    }

    @Override
    public void onPause() {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Entering Activity Cycle: onPause");

        // Unsubscribe to the respective callbacks for VideoShare related events
        ContentShareUtils.VideoShareUtils.unsubscribeVideoShareChanges(this);

        // Unsubscribe to the respective callbacks for ImageShare related events
        ContentShareUtils.ImageShareUtils.unsubscribeImageShareChanges(this);

        // Unsubscribe to the respective callbacks for LocationShare related events
        ContentShareUtils.LocationShareUtils.unsubscribeLocationShareChanges(this);

        // Cleared after unsubscribing, so requests stored from now on are replayed on the next
        // onResume.
        mIsResumed = false;

        super.onPause();
    }

    @Override
    public void onDestroy() {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Entering Activity Cycle: onDestroy");

        // Unsubscribe to the respective callbacks for VideoShare related events
        ContentShareUtils.VideoShareUtils.unsubscribeVideoShareChanges(this);

        // Unsubscribe to the respective callbacks for ImageShare related events
        ContentShareUtils.ImageShareUtils.unsubscribeImageShareChanges(this);

        // Unsubscribe to the respective callbacks for LocationShare related events
        ContentShareUtils.LocationShareUtils.unsubscribeLocationShareChanges(this);

        mActivity = null;
        mSurfaceView = null;
        mGLSurfaceView = null;

        mIsResumed = false;

        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Get the current state of the call associated with the mCallUri parameter
        Call.State callState = CallUtils.StateUtils.getCallState(mCallUri, CallsManagerImpl.CallOperationType.GET_ANY);

        // Results that arrive when the call is not connected are dropped: neither the image share
        // nor the location fragment sees them.
        if(callState != Call.State.STATE_CONNECTED) {
            // The current state of the call is not the connected one so do not listen or propagate the reception of the on activity result callback and log the occurrence
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "Call with uri:" + mCallUri + " not connected... State: " + callState + " was retrieved");
            return;
        }

        // Avoid executing this piece of code when the fragment is no longer attached to its parent activity
        if((mActivity = getActivity()) != null) {
            // Make sure the reference to the callback it is up to date
            if (mCallContentShareCallback == null) {
                mCallContentShareCallback = (ICallContentShareCallback) mActivity;
            }

            // Process the on activity result for the ImageShare operation
            ContentShareUtils.ImageShareUtils.handleImageShareOnActivityResult(requestCode, resultCode, data, mActivity, mCallUri);

            // Pass the onActivityResult to the location share fragment
            if(mFragmentLocation != null) {
                mFragmentLocation.onActivityResult(requestCode, resultCode, data);
            }

            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Set the fragment UI components
     */
    protected void setUIComponents()
    {
        if(getView() != null) {
            // The layout must provide these ids. mSharedImageHolder, mSharingImageHolder,
            // mDummySurfaceHolder and the GL view are dereferenced later without null checks.
            mDummySurfaceHolder = (FrameLayout) getView().findViewById(R.id.fl_dummy_holder);

            // Create a dummy surface view used to assign the SurfaceHolder
            createSurfaceView();

            mGLSurfaceView = (GLSurfaceView) getView().findViewById(R.id.gl_surface_big);

            // The drag listener is installed only if preview moving was allowed at setup time. A
            // later change of that setting has no effect until the views are built again.
            if(mGLSurfaceView != null && ContentShareUtils.VideoShareUtils.isPreviewMoveAllowed()) {
                mGLSurfaceView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, final MotionEvent motionEvent) {

                        // While any video share is active the touch is not consumed and the
                        // preview is not moved. Returning false also means later events of that
                        // gesture go to other handlers instead.
                        if(ContentShareUtils.VideoShareUtils.isIncomingVideoShareActive() || ContentShareUtils.VideoShareUtils.isOutgoingVideoShareActive()) {
                            return false;
                        }

                        boolean eventConsumed = false;

                        int x = (int) motionEvent.getX();
                        // The renderer gets y measured from the bottom edge of the view. Example:
                        // a view 800 px high touched at y = 200 sends y = 600. Negative values
                        // from touches dragged outside the view are clamped to 0. Values beyond
                        // the width or height pass through as they are.
                        int y = (v.getHeight() - (int) motionEvent.getY());

                        if (x < 0) {
                            x = 0;
                        }
                        if (y < 0) {
                            y = 0;
                        }

                        switch (motionEvent.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                // Finger down on preview area coords:(x, y)
                                VideoRendererAPI.pointerAction(x, y, false);

                                // Keep track of the current movement
                                mStartPosition = new Point(x, y);

                                // Consume this touch event
                                mDoDrag = true;
                                eventConsumed = true;

                                // Set the last motion event action
                                mLastMotionEventAction = LastMotionEventAction.ACTION_DOWN;

                                break;

                            case MotionEvent.ACTION_MOVE:
                                // Pointer drag from: (mStartPosition.x, mStartPosition.y) to: (x, y)
                                if (mDoDrag) {
                                    // Update the current video preview position
                                    VideoRendererAPI.pointerMove(x, y);
                                }

                                // Consume this touch event
                                eventConsumed = true;

                                // Set the last motion event action
                                mLastMotionEventAction = LastMotionEventAction.ACTION_MOVE;

                                break;

                            case MotionEvent.ACTION_UP:
                                // Finger up on preview area coords: (x, y)
                                VideoRendererAPI.pointerAction(x, y, true);

                                // Consume this touch event
                                mDoDrag = false;
                                eventConsumed = true;

                                // Only redirect the incoming event to the parent activity if the on touch was interpreted as a soft tap
                                if(mLastMotionEventAction == LastMotionEventAction.ACTION_DOWN ||
                                  (mLastMotionEventAction == LastMotionEventAction.ACTION_MOVE &&
                                    ContentShareUtils.GeneralUtils.wasSoftTap(x, y, mStartPosition.x, mStartPosition.y))) {
                                    sendTouchEventToParentActivity();
                                }

                                // Set the last motion event action
                                mLastMotionEventAction = LastMotionEventAction.ACTION_UP;

                                // Reset the start position
                                mStartPosition = new Point(-1, -1);

                                break;

                            default:
                                break;
                        }

                        return eventConsumed;
                    }
                });
            }

            // The cancel icon comes from the theme and is resolved once, then reused for all three
            // cancel buttons.
            TypedValue typedCancel = new TypedValue();
            mActivity.getTheme().resolveAttribute(R.attr.iconContentShareCancel, typedCancel, true);

            mCancelSmallHolder = (ImageView) getView().findViewById(R.id.iv_cancel_small_holder);
            mCancelVideoSmallHolder = (ImageView) getView().findViewById(R.id.iv_cancel_video_small_holder);

            if(mCancelSmallHolder != null) {
                mCancelSmallHolder.setImageResource(typedCancel.resourceId);
                mCancelSmallHolder.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                       processSmallHolderCancelClick(ContentShareUtils.ContentShareType.IMAGE);
                    }
                });

                ViewTreeObserver vtoSmallHolder = mCancelSmallHolder.getViewTreeObserver();
                vtoSmallHolder.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                    @Override
                    public void onGlobalLayout() {

                        // The listener removes itself on its first call so the margins are applied
                        // once. removeGlobalOnLayoutListener is the pre-JELLY_BEAN name of the
                        // same removal.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                            mCancelSmallHolder.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        } else {
                            mCancelSmallHolder.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }

                        // mSharingImageHolder is assigned later in setUIComponents, but global
                        // layout callbacks run after that, so it is set by the time this runs. Its
                        // top and right margins become half the cancel icon size, so the icon
                        // overlaps the image corner. Example: a 48 px icon gives margins of 24.
                        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mSharingImageHolder.getLayoutParams();
                        params.topMargin = mCancelSmallHolder.getHeight()/2;
                        params.rightMargin = mCancelSmallHolder.getWidth()/2;

                        mSharingImageHolder.setLayoutParams(params);
                    }
                });
            }

            if(mCancelVideoSmallHolder != null) {
                mCancelVideoSmallHolder.setImageResource(typedCancel.resourceId);
                mCancelVideoSmallHolder.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        processSmallHolderCancelClick(ContentShareUtils.ContentShareType.VIDEO);
                    }
                });
            }

            mCancelLargeHolder = (ImageView) getView().findViewById(R.id.iv_cancel_large_holder);

            if(mCancelLargeHolder != null) {
                mCancelLargeHolder.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        processLargeHolderCancelClick();
                    }
                });
                mCancelLargeHolder.setImageResource(typedCancel.resourceId);

                ViewTreeObserver vtoLargeHolder = mCancelLargeHolder.getViewTreeObserver();
                // This listener only removes itself. It runs once and changes no layout.
                vtoLargeHolder.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                    @Override
                    public void onGlobalLayout() {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                            mCancelLargeHolder.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        } else {
                            mCancelLargeHolder.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    }
                });
            }

            // Initialize the VideoShare functionality
            ContentShareUtils.VideoShareUtils.initializeComlibVideo(mSurfaceView.getHolder(), mGLSurfaceView, previewPadding);

            mFragmentLocationLayout = (FrameLayout) getView().findViewById(R.id.fr_location);

            mSharedImageHolder = (ImageView) getView().findViewById(R.id.iv_shared_picture);
            mSharedImageHolder.setDrawingCacheEnabled(true);
            mSharingImageHolder = (ImageView) getView().findViewById(R.id.iv_sharing_picture);
            mSaveImageToDisk = (ImageView) getView().findViewById(R.id.iv_save_image);
            mSaveImageToDiskLayout = (RelativeLayout) getView().findViewById(R.id.rl_save_image);

            // Set the save button icon
            TypedValue tv = new TypedValue();
            getActivity().getTheme().resolveAttribute(R.attr.actionBarSaveButton, tv, true);
            if(mSaveImageToDisk != null) {
                mSaveImageToDisk.setImageResource(tv.resourceId);
                mSaveImageToDisk.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Open Popup to let user decide to save or not?
                        if (!TextUtils.isEmpty(ContentShareUtils.ImageShareUtils.getLastIncomingImageSharePath())) {
                            // There is a image
                            DialogManager.createDialog(ContentShareUtils.ImageShareUtils.createSaveImageDialog(mActivity));
                        } else {
                            CallUtils.GeneralUtils.showMessage(mActivity, mActivity.getString(R.string.imageshare_save_image_error), Toast.LENGTH_SHORT);
                        }
                    }
                });
            }

            mIncomingProgressBar = (ProgressBar) getView().findViewById(R.id.pb_content_share_progressbar);

            // Create animation for shared image holder
            slideOutRight = AnimationUtils.loadAnimation(mActivity, android.R.anim.slide_out_right);
            // The end callback can arrive after the fragment is destroyed, so mActivity is checked
            // first. The UI work is then posted through the activity.
            slideOutRight.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }
                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if(mActivity != null) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mSharingImageHolder.setImageBitmap(null);
                                mSharingImageHolder.setVisibility(View.GONE);
                                mContentShareDisplayState = SINGLE_SCREEN;
                            }
                        });
                    }
                }
            });

            // Runs once after the first layout, when getTop and getLeft hold real values instead
            // of 0.
            ViewTreeObserver vto = mSharingImageHolder.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                @Override
                public void onGlobalLayout() {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        mSharingImageHolder.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    } else {
                        mSharingImageHolder.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }

                    // Setting the left value on top row
                    mPreviewLocation[0] = mSharingImageHolder.getTop();
                    mPreviewLocation[1] = mSharingImageHolder.getLeft();
                }
            });
        }
    }

    /**
     * Set the content share callback
     * @param callContentShareCallback - The ICallContentShareCallback reference
     */
    public void setCallContentShareCallback(ICallContentShareCallback callContentShareCallback){
        mCallContentShareCallback = callContentShareCallback;
    }

    /**
     * Cancel all shares
     * @param callEnded - true if the current call has ended, false otherwise
     */
    public void cancelContentShare(final boolean callEnded) {

        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_TRACE, TAG, "Canceling all content share... mCurrentContentShare:" + mCurrentContentShare + " |mLastContentShare:" + mLastContentShare);

        // Nothing is reset when the fragment is detached or its activity is finishing, and the
        // share history is kept as it was.
        if (getActivity() == null || mActivity.isFinishing()){
            return;
        }

        // cancel all incoming and outgoing contentshares
        cancelOutgoingContentShares();
        cancelIncomingContentShares();

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(mSharedImageHolder!= null && mSharedImageHolder.getVisibility() == View.VISIBLE) {
                    mSharedImageHolder.setImageBitmap(null);
                    mSharedImageHolder.setVisibility(View.GONE);
                }
                if(mSaveImageToDisk != null && mSaveImageToDisk.getVisibility() == View.VISIBLE) {
                    mSaveImageToDisk.setVisibility(View.GONE);
                    mSaveImageToDiskLayout.setVisibility(View.GONE);
                }
                if(mSharingImageHolder!= null && mSharingImageHolder.getVisibility() == View.VISIBLE) {
                    mSharingImageHolder.setImageBitmap(null);
                    mSharingImageHolder.setVisibility(View.GONE);
                }
            }
        });

        mContentShareDisplayState = SINGLE_SCREEN;

        mLastContentShare = new ContentShare(ContentShareUtils.ContentShareType.NONE, ContentShareUtils.ContentShareDirection.NONE);
        mCurrentContentShare = new ContentShare(ContentShareUtils.ContentShareType.NONE, ContentShareUtils.ContentShareDirection.NONE);

        // Reset so that an early failure of the next share again leads to a full teardown.
        mAtLeastOneCompleted = false;

        resetCancelButtonsPosition();

        changeCancelIconStatus(mCancelLargeHolder, View.GONE, true);
        changeCancelIconStatus(mCancelSmallHolder, View.GONE, true);
        changeCancelIconStatus(mCancelVideoSmallHolder, View.GONE, true);

        // Restores the GL view to full size without changing its visibility.
        resetVideoDimensions(false);

        if(mCallContentShareCallback != null) {
            mCallContentShareCallback.cancelContentShare();
        }

        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_TRACE, TAG, "Dismissing all dialogs... Call ended? " + callEnded);
        // callEnded is used only for dismissing popups; the rest of the teardown is the same
        // either way.
        ContentShareUtils.GeneralUtils.dismissAllPopups(callEnded);

        // The general cancel runs last, after the host callback and the popup dismissal.
        ContentShareUtils.GeneralUtils.cancelAllContentShares();
    }

    /**
     * Cancel all outgoing content shares
     */
    public void cancelOutgoingContentShares() {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_TRACE, TAG, "Canceling outgoing content shares...");

        ContentShareUtils.GeneralUtils.terminateAllShares(ContentShareUtils.ContentShareDirection.OUTGOING);
    }

    /**
     * Cancel all incoming content shares
     */
    public void cancelIncomingContentShares() {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_TRACE, TAG, "Canceling incoming content shares...");

        ContentShareUtils.GeneralUtils.terminateAllShares(ContentShareUtils.ContentShareDirection.INCOMING);
    }

    @Override
    public void updateRCSActionsState(ContentShareUtils.ContentShareType contentType) {

        if(mCallContentShareCallback != null) {

            mCallContentShareCallback.updateRCSActionState(contentType, true);
        }
    }

    /**
     * Method used to update the progressbar based on the current progress, total size and id
     * @param id the id from the imageshare
     * @param totalBytes the total of bytes that should be transferred
     * @param currentBytes the number of bytes already transfered
     * @param callDirection the call direction
     */
    @Override
    public void onEventImageShareProgress(int id, long totalBytes, long currentBytes, WmcCall.Direction callDirection) {
        updateProgressBar(mIncomingProgressBar, id, totalBytes, currentBytes);
    }

    /**
     * Show the accept dialog
     * @param initialContentShareId - The initial content share id
     */
    public void showVideoShareAcceptDialog(int initialContentShareId) {
        // The accept-dialog factory takes only the activity, so the id and the waiting state are
        // handed over through these static setters before it is built.
        ContentShareUtils.VideoShareUtils.setVideoShareIncomingState(VideoShareWorker.ContentShareState.WAITING_FOR_ACCEPTANCE);
        ContentShareUtils.VideoShareUtils.setVideoShareIncomingId(initialContentShareId);

        showVideoShareAcceptDialog();
    }

    /**
     * Shows the videoShareAcceptDialog for the given VideoShareWorker
     */
    public void showVideoShareAcceptDialog() {
        // Check if activity is frozen
        if(mActivity == null || mActivity.isFinishing()) {
            return;
        }

        DialogManager.createDialog(ContentShareUtils.VideoShareUtils.createVideoShareAcceptDialog(mActivity));
    }

    public void startVideoShare() {
        ContentShareUtils.VideoShareUtils.startVideoShare(mActivity, mCallUri);
    }

    /**
     * Shows the imageShareAcceptDialog for the given ImageShareWorker
     * @param incomingShareId - The incoming image share id
     */
    public void showImageShareAcceptDialog(int incomingShareId) {
        // The id must be stored before the dialog is built, because the factory receives only the
        // activity.
        ContentShareUtils.ImageShareUtils.setImageShareIncomingId(incomingShareId);

        showImageShareAcceptDialog();
    }

    /**
     * Shows the imageShareAcceptDialog for the given ImageShareWorker
     */
    public void showImageShareAcceptDialog() {
        if(mActivity == null || mActivity.isFinishing()) {
            return;
        }

        DialogManager.createDialog(ContentShareUtils.ImageShareUtils.createImageShareAcceptDialog(mActivity));
    }

    protected void showImageShareWaitingDialog() {

        DialogManager.createDialog(ContentShareUtils.ImageShareUtils.createImageShareWaitingDialog(mActivity));
    }

    /**
     * Method to update big imageshare holder
     * @param filePath absolute path of the file to be set
     * @param showSaveButton show save button
     */
    protected void updateImageShareHolderBig(String filePath, final boolean showSaveButton) {

        // A null or empty path is ignored with a log entry, and mSharedImagePath keeps its old
        // value.
        if (TextUtils.isEmpty(filePath)) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "updateImageHolderBig(filepath is invalid!)");
            return;
        }

        // Stored before the file check, so a rotation redraws from this path even if the file is
        // gone.
        mSharedImagePath = filePath;

        if(mActivity != null) {
            final int[] displayMeasures = Utils.getDisplayDimensions(mActivity);

            File imgFile = new File(filePath);
            if (imgFile.exists()) {
                // Resize image
                Bitmap sharedImage = ImageResizer.decodeSampledBitmapFromFile(imgFile.getAbsolutePath(), displayMeasures[0], displayMeasures[1]);
                if (sharedImage != null) {
                    final Bitmap resizedImage = ContentShareUtils.ImageShareUtils.resizeToFit(sharedImage, mActivity);

                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Showing a big image hides the map and removes the location fragment.
                            // Removing it saves its current location first.
                            if(mFragmentLocationLayout.getVisibility() == View.VISIBLE) {
                                mFragmentLocationLayout.setVisibility(View.GONE);
                                updateLocationCallIcons();
                                if (mFragmentLocation != null) {
                                    removeCallsLocationFragment();
                                }
                            }
                            if (mDummySurfaceHolder.getVisibility() == View.VISIBLE) {
                                mDummySurfaceHolder.setVisibility(View.GONE);
                            }
                            if (mGLSurfaceView.getVisibility() == View.VISIBLE) {
                                mGLSurfaceView.setVisibility(View.GONE);
                            }

                            mSharedImageHolder.setImageBitmap(resizedImage);
                            if (mSharedImageHolder.getVisibility() == View.GONE) {
                                mSharedImageHolder.setVisibility(View.VISIBLE);
                            }
                            if (showSaveButton && mSaveImageToDisk.getVisibility() == View.GONE) {
                                mSaveImageToDisk.setVisibility(View.VISIBLE);
                                mSaveImageToDiskLayout.setVisibility(View.VISIBLE);
                            }
                            resetButtonPosition(mCancelLargeHolder);
                            changeCancelIconStatus(mCancelLargeHolder, View.VISIBLE, false);
                        }
                    });
                } else {
                    // If decoding fails show an error message
                    CallUtils.GeneralUtils.showMessage(mActivity, mActivity.getString(R.string.imageshare_unable_to_decode), Toast.LENGTH_SHORT);
                }
            }
        }
    }

    /**
     * Method to update smallImageShareHolder
     * @param filePath absolute path of the file to be set
     */
    protected void updateImageShareHolderSmall(String filePath) {

        if (TextUtils.isEmpty(filePath)) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "updateImageShareHolderSmall(filepath is invalid!)");
            return;
        }
        Bitmap sharingImage;

        final File imgFile = new File(filePath);

        // A missing file leaves the holder, cancel icons and display state unchanged, but
        // mSharingImagePath is still updated.
        if(imgFile.exists()){
            sharingImage = ImageResizer.decodeSampledBitmapFromFile(imgFile.getAbsolutePath(), mHolderSize, mHolderSize);
        }else{
            sharingImage = null;
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "Warning! File does not exist: " + filePath);
        }

        mSharingImagePath = filePath;

        if (mActivity != null) {
            final Bitmap bitmap = sharingImage;
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if(bitmap != null) {

                        mSharingImageHolder.setImageBitmap(bitmap);

                        mSharingImageHolder.setVisibility(View.VISIBLE);

                        changeCancelIconStatus(mCancelSmallHolder, View.VISIBLE, false);
                        changeCancelIconStatus(mCancelVideoSmallHolder, View.INVISIBLE, false);

                        // DUAL_SCREEN is set only when a bitmap was actually shown.
                        mContentShareDisplayState = DUAL_SCREEN;
                    }
                }
            });
        }
    }

    /**
     * Redraw the image shared on orientation change
     */
    protected void redrawImageShareHolderBig() {

        if(mActivity != null) {

            final int[] displayMeasures = Utils.getDisplayDimensions(mActivity);

            // mSharedImagePath must be non-null here, because new File(null) throws
            // NullPointerException. onConfigurationChanged checks it before calling.
            File imgFile = new File(mSharedImagePath);

            if (imgFile.exists()) {

                // Resize image
                Bitmap sharedImage = ImageResizer.decodeSampledBitmapFromFile(imgFile.getAbsolutePath(), displayMeasures[0], displayMeasures[1]);

                if (sharedImage != null) {
                    final Bitmap resizedImage = ContentShareUtils.ImageShareUtils.resizeToFit(sharedImage, mActivity);

                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mSharedImageHolder.setImageBitmap(resizedImage);
                        }
                    });
                }
            }
        }
    }

    /**
     * Redraw the smallImageShareHolder on orientation change
     */
    protected void redrawImageShareHolderSmall(){

        Bitmap sharingImage;

        // mSharingImagePath must be non-null here, for the same reason as above.
        final File imgFile = new File(mSharingImagePath);

        if(imgFile.exists()){
            sharingImage = ImageResizer.decodeSampledBitmapFromFile(imgFile.getAbsolutePath(), mHolderSize, mHolderSize);
        }else{
            sharingImage = null;
        }

        if(mActivity != null) {
            final Bitmap bitmap = sharingImage;
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if (bitmap != null) {
                        mSharingImageHolder.setImageBitmap(bitmap);
                    }
                }
            });
        }
    }

    /**
     * Method to set up the video layout and cancel icons based on the active video shares
     */
    protected void updateVideoShareStatus(){

        if(mActivity != null) {

            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_TRACE, TAG, "Updating VideoShare status... IncomingVSId -> " + ContentShareUtils.VideoShareUtils.getVideoShareIncomingId() + " OutgoingVSId-> " + ContentShareUtils.VideoShareUtils.getVideoShareOutgoingId());

                    // Outgoing video share, but not incoming video share active
                    if (!ContentShareUtils.VideoShareUtils.isIncomingVideoShareActive() && ContentShareUtils.VideoShareUtils.isOutgoingVideoShareActive()) {

                        // Update the layout type as soon as possible
                        ContentShareUtils.VideoShareUtils.setVideoShareLayoutType(VideoRendererAPI.LayoutType.LAYOUT_PREVIEW);

                        Rect currentPreviewPosition = VideoRendererAPI.getPreviewViewBox();

                        // onPreviewUpdate moves a cancel icon only when a video share is current
                        // or last and the display state matches, so this call may change nothing.
                        onPreviewUpdate(currentPreviewPosition.left, currentPreviewPosition.right, currentPreviewPosition.top, currentPreviewPosition.bottom);

                        changeCancelIconStatus(mCancelLargeHolder, View.VISIBLE, false);
                        changeCancelIconStatus(mCancelVideoSmallHolder, View.INVISIBLE, false);

                    } else if (ContentShareUtils.VideoShareUtils.isIncomingVideoShareActive() && !ContentShareUtils.VideoShareUtils.isOutgoingVideoShareActive()) {

                        // Update the layout type as soon as possible
                        ContentShareUtils.VideoShareUtils.setVideoShareLayoutType(VideoRendererAPI.LayoutType.LAYOUT_MAIN);

                        final Rect currentPreviewPosition = VideoRendererAPI.getPreviewViewBox();

                        // Call onPreviewUpdate explicitly
                        onPreviewUpdate(currentPreviewPosition.left, currentPreviewPosition.right, currentPreviewPosition.top, currentPreviewPosition.bottom);

                        changeCancelIconStatus(mCancelLargeHolder, View.VISIBLE, false);
                        changeCancelIconStatus(mCancelVideoSmallHolder, View.INVISIBLE, false);

                    } else if (ContentShareUtils.VideoShareUtils.isIncomingVideoShareActive() && ContentShareUtils.VideoShareUtils.isOutgoingVideoShareActive()) {

                        resetVideoDimensions(true);

                        mContentShareDisplayState = DUAL_SCREEN;

                        // Update the layout type
                        ContentShareUtils.VideoShareUtils.setVideoShareLayoutType(VideoRendererAPI.LayoutType.LAYOUT_BOTH);

                        Rect currentRemotePosition = VideoRendererAPI.getRemoteViewBox();
                        final Rect currentPreviewPosition = VideoRendererAPI.getPreviewViewBox();

                        onPreviewUpdate(currentPreviewPosition.left, currentPreviewPosition.right, currentPreviewPosition.top, currentPreviewPosition.bottom);
                        onRemoteUpdate(currentRemotePosition.left, currentRemotePosition.right, currentRemotePosition.top, currentRemotePosition.bottom);

                        changeCancelIconStatus(mCancelLargeHolder, View.VISIBLE, false);
                        changeCancelIconStatus(mCancelVideoSmallHolder, View.VISIBLE, false);
                        changeCancelIconStatus(mCancelSmallHolder, View.INVISIBLE, false);

                        // Cancel image share
                        if (mSharingImageHolder.getVisibility() == View.VISIBLE) {
                            mSharingImageHolder.setImageBitmap(null);
                            mSharingImageHolder.setVisibility(View.GONE);
                        }

                    } else {

                        // Update the layout type as soon as possible
                        ContentShareUtils.VideoShareUtils.setVideoShareLayoutType(VideoRendererAPI.LayoutType.LAYOUT_BOTH);

                        changeCancelIconStatus(mCancelVideoSmallHolder, View.INVISIBLE, false);
                    }
                }
            });
        }
    }

    /**
     * Reset the size and margin of the video layout
     * @param makeVisible - true if the view should be set to visible, false otherwise
     */
    protected void resetVideoDimensions(final boolean makeVisible) {

        if(mActivity != null) {

            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_TRACE, TAG, "Resetting video dimensions");

                    // New MATCH_PARENT params drop the margins and gravity that
                    // updateVideoShareHolderSmallSmartphone set for the small corner holder.
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    // Set LayoutParams for GLSurfaceView
                    mGLSurfaceView.setLayoutParams(params);
                    if(makeVisible) {
                        mGLSurfaceView.setVisibility(View.VISIBLE);
                    }
                }
            });

        }
    }

    /**
     * Method to update the videoSmallHolder
     */
    protected void updateVideoShareHolderSmall() {

        if(mActivity != null) {

            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // Update the layout type as soon as possible
                    ContentShareUtils.VideoShareUtils.setVideoShareLayoutType(VideoRendererAPI.LayoutType.LAYOUT_PREVIEW);

                    updateVideoShareHolderSmallSmartphone();

                    // Keeps the small video cancel icon above the GL view, which was just laid out
                    // again.
                    mCancelVideoSmallHolder.bringToFront();

                    mContentShareDisplayState = DUAL_SCREEN;
                }
            });
        }
    }

    /**
     * Method to update the video small holder preferences for smartphone devices
     */
    protected void updateVideoShareHolderSmallSmartphone(){

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mGLSurfaceView.getLayoutParams();
        // The small video holder is a square twice mHolderSize per side, anchored to the lower
        // right corner through top and left margins. Example: mHolderSize = 100 and
        // mDisplayDimensions = {1080, 1920} give 200x200 with top 1720 and left 880 in portrait,
        // and top 880 and left 1720 in landscape, because the indices are swapped.
        params.width = mHolderSize * 2;
        params.height = mHolderSize * 2;

        // Check portrait mode
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            params.topMargin = mDisplayDimensions[1] - params.height;
            params.leftMargin = mDisplayDimensions[0] - params.width;
        }
        // Landscape mode
        else {
            params.topMargin = mDisplayDimensions[0] - params.height;
            params.leftMargin = mDisplayDimensions[1] - params.width;
        }

        // Notify the FrameLayout that the current gravity should be used in conjunction with the new margins
        params.gravity = Gravity.TOP|Gravity.LEFT;

        // Update the GLSurfaceView layout params
        mGLSurfaceView.setLayoutParams(params);

        // Make sure the GL surface view is visible
        mGLSurfaceView.setVisibility(View.VISIBLE);

        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_TRACE, TAG, "Updating VideoShare SmallHolder to: topMargin->" + params.topMargin + " | leftMargin-> " + params.leftMargin);
    }

    /**
     * Method used to hide the GLSurface video view as well as its cancel button
     */
    protected void hideVideoShare() {

        if (mActivity != null) {

            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_TRACE, TAG, "Hiding VS...");

                    // Reset the dimensions of the GLSurfaceView
                    resetVideoDimensions(false);

                    changeCancelIconStatus(mCancelVideoSmallHolder, View.INVISIBLE, false);
                    mDummySurfaceHolder.setVisibility(View.GONE);
                    mGLSurfaceView.setVisibility(View.GONE);
                }
            });
        }
    }

    @Override
    public void onEventLocationProgress(int id, long total, long progress, WmcCall.Direction callDirection) {

        updateProgressBar(mIncomingProgressBar, id, total, progress);
    }

    protected void showLocationShareWaitingDialog() {
        // Check if activity is frozen
        if(mActivity == null || mActivity.isFinishing()) {
            return;
        }

        DialogManager.createDialog(ContentShareUtils.LocationShareUtils.createLocationShareWaitingDialog(mActivity));
    }

    /**
     * To Add a Marker on the Location Fragment map based on the given longitude and latitude,
     * or to move the existing marker
     */
    @Override
    public void showLocationOnMap(double latitude, double longitude) {
        // mFragmentLocation must exist here; this method does not create it.
        Marker marker = mFragmentLocation.getMarker();

        Location location = new Location();
        location.setLatitude(latitude);
        location.setLongitude(longitude);

        if (marker == null) {
            mFragmentLocation.addMarker(location);
        } else {
            mFragmentLocation.updateMarkerPosition(location);
        }
    }

    @Override
    public void showLocation(BaseLocationFragment.LocationShareMode locationPlaceOnMap) {

        bringLocationToFront();

        switch (locationPlaceOnMap) {
            case LOCATION_CURRENT_LOCATION:
                mFragmentLocation.setToCurrentLocation();
                break;

            case LOCATION_PLACE_ON_MAP:
                mFragmentLocation.setToMarkerLocation();
                break;

            default:
                break;
        }
    }

    /**
     * Show the accept dialog
     * @param initialContentShareId - The initial content share id
     */
    public void showLocationShareAcceptDialog(int initialContentShareId) {
        // The id must be stored before the dialog is built, because the factory receives only the
        // activity.
        ContentShareUtils.LocationShareUtils.setLocationShareIncomingId(initialContentShareId);

        showLocationShareAcceptDialog();
    }

    /**
     * Shows the locationShareAcceptDialog for the given LocationShareWorker
     */
    public void showLocationShareAcceptDialog() {

       DialogManager.createDialog(ContentShareUtils.LocationShareUtils.createLocationShareAcceptDialog(mActivity));
    }

    /**
     * Bring the Location content-share to the front
     */
    protected void bringLocationToFront() {
        // Switch the views to the parent activity UI in an initial state
        switchViewsFromChild();

        if(mFragmentLocation == null){
            initializeCallsLocationFragment();
        }

        ContentShareUtils.ImageShareUtils.terminateImageShare(ContentShareUtils.ContentShareDirection.OUTGOING);
        ContentShareUtils.VideoShareUtils.terminateVideoShare(ContentShareUtils.ContentShareDirection.OUTGOING);

        if(mActivity != null) {

            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(mSharedImageHolder.getVisibility() == View.VISIBLE) {
                        mSharedImageHolder.setImageBitmap(null);
                        mSharedImageHolder.setVisibility(View.GONE);
                        mSaveImageToDisk.setVisibility(View.GONE);
                        mSaveImageToDiskLayout.setVisibility(View.GONE);
                    }

                    if(mSharingImageHolder.getVisibility() == View.VISIBLE) {
                        mSharingImageHolder.setImageBitmap(null);
                        mSharingImageHolder.setVisibility(View.GONE);
                    }

                    if (mDummySurfaceHolder.getVisibility() == View.VISIBLE) {
                        mDummySurfaceHolder.setVisibility(View.GONE);
                    }

                    if(mGLSurfaceView.getVisibility()  == View.VISIBLE) {
                        mGLSurfaceView.setVisibility(View.GONE);
                    }

                    mFragmentLocationLayout.setVisibility(View.VISIBLE);
                    updateLocationCallIcons();
                }
            });
        }
        // These calls post to the UI thread, because this method can be reached from share
        // callbacks off the UI thread.
        resetButtonPosition(mCancelLargeHolder);
        changeCancelIconStatus(mCancelLargeHolder, View.VISIBLE, true);
        changeCancelIconStatus(mCancelSmallHolder, View.INVISIBLE, true);
        changeCancelIconStatus(mCancelVideoSmallHolder, View.INVISIBLE, true);

        updateImageCallIcons(false);
        updateVideoCallIcons();
        updateLocationCallIcons();

        // An image share recorded as current is shown again in the small holder below, which
        // switches back to DUAL_SCREEN if the bitmap decodes.
        mContentShareDisplayState = SINGLE_SCREEN;

        if(mCurrentContentShare.isImageShare() && mCurrentContentShare.isOutgoing()){

            // There will certainly be an outgoing path
            updateImageShareHolderSmall(ContentShareUtils.ImageShareUtils.getLastOutgoingImageSharePath());

        }else if (mCurrentContentShare.isImageShare() && mCurrentContentShare.isIncoming()){

            // There will certainly be an incoming path
            updateImageShareHolderSmall(ContentShareUtils.ImageShareUtils.getLastIncomingImageSharePath());
        }
    }

    /**
     * Bring the video content-share to the front
     */
    protected void bringVideoShareToFront() {

        // Does nothing when the GL view is already visible, so the other shares are terminated
        // only on the switch to video.
        if (mGLSurfaceView.getVisibility() == View.GONE || mGLSurfaceView.getVisibility() == View.INVISIBLE) {

            ContentShareUtils.ImageShareUtils.terminateImageShare(ContentShareUtils.ContentShareDirection.OUTGOING);
            ContentShareUtils.LocationShareUtils.terminateLocationShare(ContentShareUtils.ContentShareDirection.OUTGOING);

            if (mActivity != null) {

                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(mSharedImageHolder.getVisibility() == View.VISIBLE) {
                            mSharedImageHolder.setImageBitmap(null);
                            mSharedImageHolder.setVisibility(View.GONE);
                            mSaveImageToDisk.setVisibility(View.GONE);
                            mSaveImageToDiskLayout.setVisibility(View.GONE);
                        }

                        if(mSharingImageHolder.getVisibility() == View.VISIBLE) {
                            mSharingImageHolder.setImageBitmap(null);
                            mSharingImageHolder.setVisibility(View.GONE);
                        }

                        mFragmentLocationLayout.setVisibility(View.GONE);
                        updateLocationCallIcons();

                        if (mFragmentLocation != null) {
                            removeCallsLocationFragment();
                        }

                        if (mGLSurfaceView.getVisibility() == View.GONE) {
                            mGLSurfaceView.setVisibility(View.VISIBLE);
                        }
                        if (mDummySurfaceHolder.getVisibility() == View.GONE) {
                            mDummySurfaceHolder.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }

            updateImageCallIcons(false);
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_TRACE, TAG, "bringVideoShareToFront...");
        }
    }

    /**
     * Update the progress bar for the uploading and downloading dialogs
     * @param progressBar - The progress bar reference
     * @param id - The content share id
     * @param totalBytes - The total number of bytes
     * @param currentBytes - The current number of bytes in progress
     */
    public void updateProgressBar(final ProgressBar progressBar, int id, long totalBytes, long currentBytes) {

        final int progress = ContentShareUtils.GeneralUtils.calculateContentShareProgress(totalBytes, currentBytes);

        if(mActivity != null) {

            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setProgress(progress);
                }
            });
        }
    }

    /**
     * Change the status of the given progress bar
     * @param progressBar - The progress bar reference
     * @param progressBarStatus - The new progres bar status
     */
    protected void changeProgressBarStatus(final ProgressBar progressBar, final ProgressBarStatus progressBarStatus) {

        if(mActivity != null) {

            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    switch (progressBarStatus) {
                        case SHOW:
                            // SHOW restarts at 0. Only VISIBLE and INVISIBLE are toggled, so a bar
                            // that is GONE stays hidden.
                            progressBar.setProgress(0);

                            if (progressBar.getVisibility() == ProgressBar.INVISIBLE) {
                                progressBar.setVisibility(ProgressBar.VISIBLE);
                            }
                            break;

                        case HIDE:

                            if (progressBar.getVisibility() == ProgressBar.VISIBLE) {
                                progressBar.setVisibility(ProgressBar.INVISIBLE);
                            }
                            break;

                        default:
                            break;
                    }
                }
            });
        }
    }

    /**
     * Show the camera concurrent dialog
     * @param contentType - The type of content share
     */
    public void showCameraConcurrentDialog(ContentShareUtils.ContentShareType contentType) {

        DialogManager.createDialog(ContentShareUtils.VideoShareUtils.createCameraConcurrentDialog(contentType, mActivity));
    }

    /**
     * Show the location concurrent dialog
     */
    public void showLocationConcurrentDialog() {

        DialogManager.createDialog(ContentShareUtils.VideoShareUtils.createLocationConcurrentDialog(mActivity, mCallUri));
    }

    public void createLocationShare() {

        if(mActivity != null) {

            // Make sure the location fragment exists
            if(mFragmentLocation == null){
                initializeCallsLocationFragment();
            }

            ContentShareUtils.LocationShareUtils.createLocationShare(mCallTech, mCallUri, mActivity);
        }
    }

    @Override
    public void startCameraPhoto() {

        // The request codes 2 and 1 must match the cases in processOnActivityResult.
        if (ModuleManager.getInstance().isBoolArgumentEnabled("Recent", "camera_photo_custom")) {
            startActivityForResult(IntentCreator.Multimedia.startCameraPicture(mActivity), Values.REQUEST_CODE_CAMERA_PICTURE_CUSTOM);
        } else {
            startActivityForResult(IntentCreator.Multimedia.startCameraCapture(), Values.REQUEST_CODE_CAMERA_PICTURE);
        }
    }

    @Override
    public void shareFromGalery(Intent startingIntent) {
        // Request code 5 must match the gallery case in processOnActivityResult.
        startActivityForResult(startingIntent, Values.REQUEST_CODE_SELECT_FILE);
    }

    /**
     * Switch views from the current fragment in order to change the parent activity UI
     */
    protected void switchViewsFromChild() {
        if(mCallContentShareCallback != null) {
            mCallContentShareCallback.switchViewsFromChild();
        }
    }

    /**
     * Method used to change the visibility status of the given holder
     * @param holder - The imageview where the cancel icon will be set
     * @param status - The new imageview status
     * @param runOnUIThread - true if the status should be changed in the UI thread
     */
    protected void changeCancelIconStatus(final ImageView holder, final int status, boolean runOnUIThread){

        // No-op when the holder is missing or the fragment is detached. With runOnUIThread false,
        // the caller must already be on the UI thread.
        if(holder != null && mActivity != null){

            if(runOnUIThread) {

                if (mActivity != null) {

                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            holder.bringToFront();
                            holder.setVisibility(status);
                        }
                    });
                }
            }else{
                holder.bringToFront();
                holder.setVisibility(status);
            }
        }
    }

    /**
     * Method used to process the cancel button click performed over the large content holder
     */
    protected void processLargeHolderCancelClick(){

        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_TRACE, TAG, "processLargeHolderCancelClick: mContentShareDisplayState->" + mContentShareDisplayState + " mLastContentShare->" + mLastContentShare + " mCurrentContentShare->" + mCurrentContentShare);

        boolean shouldCancelContentShare = false;

        // SINGLE_SCREEN and NONE cancel everything. DUAL_SCREEN tries to return to the previous
        // share recorded in mLastContentShare and cancels everything only when there is no
        // compatible share to return to. Either way the state ends as SINGLE_SCREEN.
        switch (mContentShareDisplayState){

            case SINGLE_SCREEN:
            case NONE:

                // Just cancel current operation
                cancelContentShare(false);

                break;

            case DUAL_SCREEN:

                // Current incoming image over an earlier share. Only an earlier outgoing share of
                // the same session is restored; an earlier incoming one leads to a full cancel.
                if(mCurrentContentShare.isIncoming() && mCurrentContentShare.isImageShare()){

                    switch (mLastContentShare.getContentShareType()){
                        case VIDEO:
                            if(mLastContentShare.isOutgoing()) {

                                // Go back to outgoing video
                                if(mSharedImageHolder != null) {
                                    mSharedImageHolder.setImageBitmap(null);
                                }
                                resetVideoDimensions(true);

                                updateVideoShareStatus();

                                // Pushing OUTGOING VIDEO moves the incoming image into last, so a
                                // later cancel can see it.
                                updateContentShareInfo(ContentShareUtils.ContentShareType.VIDEO, ContentShareUtils.ContentShareDirection.OUTGOING);
                            }else{
                                shouldCancelContentShare = true;
                            }
                            break;

                        case IMAGE:

                            // There will certainly be an outgoing path for the current image being shared
                            if(mLastContentShare.isOutgoing()) {

                                processSmallHolderCancelClick(ContentShareUtils.ContentShareType.IMAGE);

                                updateImageShareHolderBig(ContentShareUtils.ImageShareUtils.getLastOutgoingImageSharePath(), true);

                                updateContentShareInfo(ContentShareUtils.ContentShareType.IMAGE, ContentShareUtils.ContentShareDirection.OUTGOING);
                            }else{
                                shouldCancelContentShare = true;
                            }
                            break;

                        case LOCATION:
                            // There will certainly be an outgoing location render on the map
                            if(mLastContentShare.isOutgoing()) {

                                processSmallHolderCancelClick(ContentShareUtils.ContentShareType.LOCATION);

                                bringLocationToFront();

                                updateContentShareInfo(ContentShareUtils.ContentShareType.LOCATION, ContentShareUtils.ContentShareDirection.OUTGOING);
                            }else{
                                shouldCancelContentShare = true;
                            }
                            break;
                    }
                }else if (mCurrentContentShare.isIncoming() && mCurrentContentShare.isVideoShare()){

                    // Stop incoming video share
                    ContentShareUtils.VideoShareUtils.terminateVideoShare(ContentShareUtils.ContentShareDirection.INCOMING);

                    switch (mLastContentShare.getContentShareType()){
                        case VIDEO:
                            if(mLastContentShare.isOutgoing()) {
                                // Go back to outgoing video
                                resetVideoDimensions(true);

                                updateContentShareInfo(ContentShareUtils.ContentShareType.VIDEO, ContentShareUtils.ContentShareDirection.OUTGOING);
                            }else{
                                shouldCancelContentShare = true;
                            }
                            break;

                        case IMAGE:

                            // There will certainly be an outgoing path for the current image being shared
                            if(mLastContentShare.isOutgoing()) {

                                processSmallHolderCancelClick(ContentShareUtils.ContentShareType.IMAGE);

                                updateImageShareHolderBig(ContentShareUtils.ImageShareUtils.getLastOutgoingImageSharePath(), true);

                                updateContentShareInfo(ContentShareUtils.ContentShareType.IMAGE, ContentShareUtils.ContentShareDirection.OUTGOING);
                            }else{
                                shouldCancelContentShare = true;
                            }
                            break;

                        case LOCATION:
                            // No last content-share
                            shouldCancelContentShare = true;
                            break;
                    }

                    updateVideoShareStatus();

                }else if (mCurrentContentShare.isIncoming() && mCurrentContentShare.isLocationShare()){

                    switch (mLastContentShare.getContentShareType()){
                        case VIDEO:
                            shouldCancelContentShare = true;
                            break;

                        case IMAGE:

                            // There is certainly an outgoing path for the current image being shared
                            if(mLastContentShare.isOutgoing()) {

                                processSmallHolderCancelClick(ContentShareUtils.ContentShareType.IMAGE);

                                String path = ContentShareUtils.ImageShareUtils.getLastOutgoingImageSharePath();
                                updateImageShareHolderBig(path, true);

                                updateContentShareInfo(ContentShareUtils.ContentShareType.IMAGE, ContentShareUtils.ContentShareDirection.OUTGOING);
                            }else{
                                shouldCancelContentShare = true;
                            }
                            break;

                        case LOCATION:
                            shouldCancelContentShare = true;
                            break;
                    }
                }else if (mCurrentContentShare.isOutgoing() && mCurrentContentShare.isImageShare()){

                    switch (mLastContentShare.getContentShareType()){
                        case VIDEO:
                            if(mLastContentShare.isIncoming()) {
                                // Stop incoming video share
                                ContentShareUtils.VideoShareUtils.terminateVideoShare(ContentShareUtils.ContentShareDirection.INCOMING);

                                processSmallHolderCancelClick(ContentShareUtils.ContentShareType.IMAGE);

                                String path = ContentShareUtils.ImageShareUtils.getLastOutgoingImageSharePath();
                                updateImageShareHolderBig(path, true);
                            }else{
                                shouldCancelContentShare = true;
                            }
                            break;

                        case IMAGE:

                            if(mLastContentShare.isIncoming()) {
                                processSmallHolderCancelClick(ContentShareUtils.ContentShareType.IMAGE);

                                updateImageShareHolderBig(ContentShareUtils.ImageShareUtils.getLastOutgoingImageSharePath(), true);

                                updateContentShareInfo(ContentShareUtils.ContentShareType.IMAGE, ContentShareUtils.ContentShareDirection.INCOMING);
                            }else{
                                shouldCancelContentShare = true;
                            }
                            break;

                        case LOCATION:
                            shouldCancelContentShare = true;
                            break;
                    }
                }else if (mCurrentContentShare.isOutgoing() && mCurrentContentShare.isVideoShare()){

                    switch (mLastContentShare.getContentShareType()){
                        case VIDEO:
                            if(mLastContentShare.isIncoming()) {
                                // Stop incoming video share
                                ContentShareUtils.VideoShareUtils.terminateVideoShare(ContentShareUtils.ContentShareDirection.INCOMING);

                                resetVideoDimensions(true);

                                updateVideoShareStatus();
                            }else{
                                shouldCancelContentShare = true;
                            }
                            break;

                        case IMAGE:

                            if(mLastContentShare.isIncoming()) {
                                // Go back to outgoing video
                                if(mSharedImageHolder != null) {
                                    mSharedImageHolder.setImageBitmap(null);
                                }
                                resetVideoDimensions(true);

                                updateVideoShareStatus();
                            }else{
                                shouldCancelContentShare = true;
                            }
                            break;

                        case LOCATION:
                            shouldCancelContentShare = true;
                            break;
                    }
                }else if (mCurrentContentShare.isOutgoing() && mCurrentContentShare.isLocationShare()){

                    switch (mLastContentShare.getContentShareType()){
                        case VIDEO:
                        case LOCATION:
                            shouldCancelContentShare = true;
                            break;

                        case IMAGE:
                            if(mLastContentShare.isIncoming()) {

                                processSmallHolderCancelClick(ContentShareUtils.ContentShareType.LOCATION);

                                updateImageShareHolderBig(ContentShareUtils.ImageShareUtils.getLastIncomingImageSharePath(), true);

                                updateContentShareInfo(ContentShareUtils.ContentShareType.IMAGE, ContentShareUtils.ContentShareDirection.INCOMING);
                            }else{
                                shouldCancelContentShare = true;
                            }
                            break;
                    }
                }else{
                    shouldCancelContentShare = true;
                }

                // When a previous share was restored, the large cancel button stays visible for
                // it.
                if(shouldCancelContentShare){
                    cancelContentShare(false);
                }else{

                    changeCancelIconStatus(mCancelLargeHolder, View.VISIBLE, true);
                }

                mContentShareDisplayState = SINGLE_SCREEN;

                break;
        }
    }

    /**
     * Method used to process the cancel button click performed over the small content holder
     * @param cancelType - the type of content share associated with the click cancel action
     */
    protected void processSmallHolderCancelClick(ContentShareUtils.ContentShareType cancelType) {

        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_TRACE, TAG, "processSmallHolderCancelClick: mContentShareDisplayState->" + mContentShareDisplayState + " mLastContentShareType->" + mLastContentShare.getContentShareType());

        // Both small cancel icons are hidden first because after this click only one share remains
        // on screen.
        changeCancelIconStatus(mCancelSmallHolder, View.INVISIBLE, true);
        changeCancelIconStatus(mCancelVideoSmallHolder, View.INVISIBLE, true);

        // Only the outgoing share of the given type is terminated; an incoming share of that type
        // keeps running. For VIDEO the display state is not changed here. The slide-out animation
        // end sets SINGLE_SCREEN, and only when the sharing holder was visible.
        switch (cancelType){
            case IMAGE:
                ContentShareUtils.ImageShareUtils.terminateImageShare(ContentShareUtils.ContentShareDirection.OUTGOING);
                mContentShareDisplayState = SINGLE_SCREEN;
                break;

            case LOCATION:
                ContentShareUtils.LocationShareUtils.terminateLocationShare(ContentShareUtils.ContentShareDirection.OUTGOING);
                mContentShareDisplayState = SINGLE_SCREEN;
                break;

            case VIDEO:
                ContentShareUtils.VideoShareUtils.terminateVideoShare(ContentShareUtils.ContentShareDirection.OUTGOING);
                break;
        }

        // The animation's end listener clears the bitmap, hides the holder and sets SINGLE_SCREEN.
        // When the holder is already hidden none of that happens.
        if (mSharingImageHolder.getVisibility() == View.VISIBLE){
            mSharingImageHolder.startAnimation(slideOutRight);
        }
    }

    /**
     * Hide the switch camera icon in the parent activity
     */
    protected void hideSwitchCameraIcon(){
        if(mCallContentShareCallback != null) {
            mCallContentShareCallback.hideSwitchCameraIcon();
        }
    }

    /**
     * Show the switch camera icon in the parent activity
     */
    protected void showSwitchCameraIcon(){
        if(mCallContentShareCallback != null) {
            mCallContentShareCallback.showSwitchCameraIcon();
        }
    }

    /**
     * Update the video call icons based on the current state
     */
    protected void updateVideoCallIcons() {
        if(mCallContentShareCallback != null) {
            mCallContentShareCallback.updateVideoShareIcons(ContentShareUtils.VideoShareUtils.isOutgoingVideoShareActive(), ContentShareUtils.VideoShareUtils.isIncomingVideoShareActive());
        }
    }

    /**
     * Update the location call icons based on the current state
     */
    @Override
    public void updateLocationCallIcons() {
        if(mCallContentShareCallback != null) {
            // Reads the map layout's visibility, so it must run after that visibility changes. In
            // bringLocationToFront the call inside the posted block is the one that sees the new
            // value.
            mCallContentShareCallback.updateLocationShareIcons(mFragmentLocationLayout.getVisibility() == View.VISIBLE);
        }
    }

    /**
     * Update the image call icons based on the current state
     * @param currentlySharing - true if an image share is currenly running, false otherwise
     */
    protected void updateImageCallIcons(boolean currentlySharing) {
        if(mCallContentShareCallback != null) {
            mCallContentShareCallback.updateImageShareIcons(currentlySharing);
        }
    }

    /**
     * Method used to init the CallsLocationFragment fragment
     */
    protected void initializeCallsLocationFragment() {
        // runOnUiThread runs the block at once on the UI thread and posts it from any other
        // thread. When called off the UI thread, mFragmentLocation stays null until the posted
        // block runs, so a null check right after this call can still see null.
        if(mActivity != null) {

            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent();
                    intent.putExtra("pt.vodafone.ephoneonenet.intent.extra.EXTRA_CALL_URI", mCallUri);
                    mFragmentLocation = new CallsLocationFragment();
                    mFragmentLocation.setArguments(intent);
                    FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                    ft.add(R.id.fr_location, mFragmentLocation);
                    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    // commitAllowingStateLoss avoids the IllegalStateException that commit throws
                    // after the host has saved its state. The transaction may then be lost if the
                    // host is restored.
                    ft.commitAllowingStateLoss();
                }
            });
        }
    }

    /**
     * Method used to remove the mFragmentLocation fragment
     */
    protected void removeCallsLocationFragment() {
        // Update the LOCATION share static values
        ContentShareUtils.LocationShareUtils.setLastLocation(mFragmentLocation.getCurrentLocation());

        if(mFragmentLocation != null) {
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            ft.remove(mFragmentLocation);
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            ft.commitAllowingStateLoss();

            // Cleared so that the next bringLocationToFront or createLocationShare builds a new
            // location fragment.
            mFragmentLocation = null;
        }
    }

    /**
     * Callback method to detect rotation changes
     * @param newConfig - The new configuration
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // On the UI thread all the posted UI blocks below run at once, in this order. The final
        // resetButtonPosition is therefore the last to set mCancelLargeHolder's params.
        ContentShareUtils.VideoShareUtils.updateVideoPreviewPadding(previewPadding);

        // Case there is only an outgoing video share
        if(ContentShareUtils.VideoShareUtils.isOutgoingVideoShareActive() && !ContentShareUtils.VideoShareUtils.isIncomingVideoShareActive()) {

            // The small corner holder is recomputed only while an outgoing-only video is shown in
            // dual screen, because its margins depend on orientation.
            if(mContentShareDisplayState == ContentShareUtils.ContentShareDisplay.DUAL_SCREEN) {
                // Update the small holder
                updateVideoShareHolderSmall();
            }
        }

        if(ContentShareUtils.VideoShareUtils.isIncomingVideoShareActive()) {

            // Reset the remote position coordinates
            Rect currentRemotePosition = VideoRendererAPI.getRemoteViewBox();
            onRemoteUpdate(currentRemotePosition.left, currentRemotePosition.right, currentRemotePosition.top, currentRemotePosition.bottom);
        }

        if(ContentShareUtils.VideoShareUtils.isOutgoingVideoShareActive()) {

            // Reset the preview position coordinates
            Rect currentPreviewPosition = VideoRendererAPI.getPreviewViewBox();
            onPreviewUpdate(currentPreviewPosition.left, currentPreviewPosition.right, currentPreviewPosition.top, currentPreviewPosition.bottom);
        }

        // If shared image is being displayed
        if (mSharedImageHolder != null) {
            // Images are decoded again for the new display size only while their holder is visible
            // and a path is known.
            if (mSharedImageHolder.getVisibility() == View.VISIBLE && !TextUtils.isEmpty(mSharedImagePath)) {

                redrawImageShareHolderBig();
            }
        }

        // If a image is being shared
        if (mSharingImageHolder != null && mSharingImageHolder.getVisibility() == View.VISIBLE) {

            // If there is a path for it
            if (!TextUtils.isEmpty(mSharingImagePath)) {

                redrawImageShareHolderSmall();
            }
        }

        resetButtonPosition(mCancelLargeHolder);
    }

    /**
     * Method to change the margins of the cancel button based on the device orientation
     * @param imageView - The ImageView reference to be changed
     */
    protected void resetButtonPosition(final ImageView imageView) {

        if(mActivity != null) {

            int currentScreenOrientation = getResources().getConfiguration().orientation;

            // The new params take the view's current measured size, which is 0x0 before its first
            // layout. Only the left margin is set: the icon goes to the top right. Example:
            // portrait width index 1080 and a 96 px icon give left 984; landscape with 1920 gives
            // 1824. If the orientation is neither portrait nor landscape, left stays 0. imageView
            // must be non-null.
            final FrameLayout.LayoutParams tempParams = new FrameLayout.LayoutParams(imageView.getWidth(), imageView.getHeight());

            tempParams.topMargin = 0;
            tempParams.leftMargin = 0;

            if (currentScreenOrientation == Configuration.ORIENTATION_PORTRAIT) {

                tempParams.leftMargin = mDisplayDimensions[0] - imageView.getHeight();
            } else if (currentScreenOrientation == Configuration.ORIENTATION_LANDSCAPE) {

                tempParams.leftMargin = mDisplayDimensions[1] - imageView.getHeight();
            }

            tempParams.gravity = Gravity.TOP|Gravity.LEFT;

            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    imageView.setLayoutParams(tempParams);
                    imageView.bringToFront();
                }
            });
        }
    }

    /**
     * Dynamically create surface view as the SurfaceHolder in order to initialize the video share
     */
    protected void createSurfaceView() {

        // A real but 1x1 pixel SurfaceView exists only so video initialisation gets a
        // SurfaceHolder. It is added with MATCH_PARENT and then shrunk, so it takes no visible
        // space. Each call adds another view, and setUIComponents is the only caller.
        mSurfaceView = new SurfaceView(mActivity);

        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        mDummySurfaceHolder.addView(mSurfaceView, layoutParams);

        ViewGroup.LayoutParams params = mSurfaceView.getLayoutParams();
        params.height = 1;
        params.width = 1;

        mSurfaceView.setLayoutParams(params);
    }

    /**
     * Called when the tabs are hidden, animating the video
     * @param targetEntity AnimationEntity
     * @param initialValue Animation initial value
     * @param finalValue Animation final value
     * @param duration Animation duration
     */
    public void hidingVerticalTabs(VideoRendererAPI.AnimationEntity targetEntity, int initialValue, int finalValue, int duration) {
        animateVideoLayout(targetEntity, initialValue, finalValue, duration);
    }

    /**
     * Called when the tabs are shown
     * @param leftMargin Margin for main layout
     * @param topMargin Margin for main layout
     * @param rightMargin Margin for main layout
     * @param bottomMargin Margin for main layout
     */
    public void showingVerticalTabs(int leftMargin, int topMargin, int rightMargin, int bottomMargin) {
        updateVideoLayout(leftMargin, topMargin, rightMargin, bottomMargin);
    }

    /**
     * Called when the tabs are shown
     * @param leftMargin Margin for main layout
     * @param topMargin Margin for main layout
     * @param rightMargin Margin for main layout
     * @param bottomMargin Margin for main layout
     */
    public void showingHorizontalTabs(int leftMargin, int topMargin, int rightMargin, int bottomMargin) {
        updateVideoLayout(leftMargin, topMargin, rightMargin, bottomMargin);
    }

    /**
     * Called when the tabs are hidden, animating the video
     * @param targetEntity AnimationEntity
     * @param initialValue Animation initial value
     * @param finalValue Animation final value
     * @param duration Animation duration
     */
    public void hidingHorizontalTabs(VideoRendererAPI.AnimationEntity targetEntity, int initialValue, int finalValue, int duration) {
        animateVideoLayout(targetEntity, initialValue, finalValue, duration);
    }

    public void resetVideoLayout(){
        updateVideoLayout(0, 0, 0, 0);
    }

    /**
     * Animate the video component based on the values
     * which are specified as parameters
     * @param targetEntity AnimationEntity
     * @param initialValue Animation initial value
     * @param finalValue Animation final value
     * @param duration Animation duration
     */
    protected void animateVideoLayout(VideoRendererAPI.AnimationEntity targetEntity, int initialValue, int finalValue, int duration) {
        ContentShareUtils.VideoShareUtils.animateVideoLayout(targetEntity, initialValue, finalValue, duration);
    }

    /**
     * Update the video preview and remote layouts based on the margins
     * which are specified as parameters
     * @param leftMargin Margin for main layout
     * @param topMargin Margin for main layout
     * @param rightMargin Margin for main layout
     * @param bottomMargin Margin for main layout
     */
    protected void updateVideoLayout(int leftMargin, int topMargin, int rightMargin, int bottomMargin) {
        ContentShareUtils.VideoShareUtils.updateVideoLayout(leftMargin, topMargin, rightMargin, bottomMargin);
    }

    /**
     * Method to update the cancel icon position based on the remoteSize change
     * @param left left edge
     * @param right right edge
     * @param top top edge
     * @param bottom bottom edge
     */
    @Override
    public void onRemoteUpdate(final int left, final int right, final int top, final int bottom) {

        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_TRACE, TAG, "onRemoteUpdate: L-> " + left + " R-> " + right + " T-> " + top + " B->" + bottom);

        // Runs only when a video share is current or last; otherwise the remote box change leaves
        // the cancel icon alone.
        if(mActivity != null) {
            int currentScreenOrientation = getResources().getConfiguration().orientation;

            if (mCurrentContentShare.isVideoShare()|| mLastContentShare.isVideoShare()) {

                final int finalOrientation = currentScreenOrientation;

                mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mCancelLargeHolder.getLayoutParams();
                                // The new params keep only the size, so margins from an earlier
                                // position do not add up.
                                FrameLayout.LayoutParams tempParams = new FrameLayout.LayoutParams(params.width, params.height); // Orientation PORTRAIT should change the top margin for the correct constraint value.

                                tempParams.gravity = Gravity.TOP | Gravity.LEFT;

                                if (finalOrientation == Configuration.ORIENTATION_PORTRAIT) {

                                    // The top edge from the renderer is subtracted from the
                                    // display height, so it is read as a distance from the bottom
                                    // edge, matching the flipped y in the touch handler. Example
                                    // in portrait with mDisplayDimensions[1] = 1920, top = 1200, a
                                    // 96 px icon and mAdjustPx = 120: 720 + 144 - 120 = 744. The
                                    // left margin of right - 96 puts the icon's right side on the
                                    // video's right edge.
                                    tempParams.topMargin = (mDisplayDimensions[1] - top) + (mCancelLargeHolder.getHeight() * 3 / 2)  - mAdjustPx;
                                    tempParams.leftMargin = right - mCancelLargeHolder.getHeight() ;

                                } else {

                                    // In landscape the other display index is used and only the
                                    // status bar height is removed, with no icon or tab
                                    // adjustment. Example: [0] = 1080, top = 600, status bar 48
                                    // gives 432.
                                    tempParams.topMargin = (mDisplayDimensions[0] - top) - mNotificationBarHeight;
                                    tempParams.leftMargin = right - mCancelLargeHolder.getHeight();
                                }

                                mCancelLargeHolder.setLayoutParams(tempParams);
                                mCancelLargeHolder.bringToFront();

                                if (mCancelLargeHolder.getVisibility() == View.INVISIBLE || mCancelLargeHolder.getVisibility() == View.GONE) {
                                    mCancelLargeHolder.setVisibility(View.VISIBLE);
                                }
                            }
                });
            }
        }
    }

    /**
     * Method to update the cancel icon position based on the previewSize change
     * @param left left edge
     * @param right right edge
     * @param top top edge
     * @param bottom bottom edge
     */
    @Override
    public void onPreviewUpdate(final int left, final int right, final int top, final int bottom) {

        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_TRACE, TAG, "onPreviewUpdate: L-> " + left + " R-> " + right + " T-> " + top + " B->" + bottom + " | mContentShareDisplayState->" + mContentShareDisplayState + " | mCurrentContentShareType->" + mCurrentContentShare.getContentShareType());

        int currentScreenOrientation = getResources().getConfiguration().orientation;

        // Double content-share screen
        if ((mCurrentContentShare.isVideoShare() || mLastContentShare.isVideoShare()) && mContentShareDisplayState == DUAL_SCREEN) {

            if(mActivity != null) {

                final int finalOrientation = currentScreenOrientation;

                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mCancelVideoSmallHolder.getLayoutParams();

                        FrameLayout.LayoutParams paramsGLSurface = (FrameLayout.LayoutParams) mGLSurfaceView.getLayoutParams();

                        // Outgoing only
                        if (!ContentShareUtils.VideoShareUtils.isIncomingVideoShareActive()) {

                            /*
                                [C]--
                                | [P] |
                                -----
                             */

                            if (finalOrientation == Configuration.ORIENTATION_PORTRAIT) {
                                // With only an outgoing video, the icon sits on the top edge of
                                // the small GL holder in the lower right corner. Example:
                                // mDisplayDimensions = {1080, 1920}, a 200 px holder and a 96 px
                                // icon in portrait give top 1720 and left 984.
                                // mCancelSmallHolder's height is used for mCancelVideoSmallHolder,
                                // so both icons are taken to be the same size.
                                params.topMargin = mDisplayDimensions[1] - paramsGLSurface.height;
                                params.leftMargin = mDisplayDimensions[0] - mCancelSmallHolder.getHeight();
                            } else {
                                params.topMargin = mDisplayDimensions[0] - paramsGLSurface.height;
                                params.leftMargin = mDisplayDimensions[1] - mCancelSmallHolder.getHeight();
                            }
                        }
                        // Both
                        else {

                            /*
                                ---[C]
                                | [P] |
                                -----
                             */

                            if (finalOrientation == Configuration.ORIENTATION_PORTRAIT) {
                                // With both videos, the icon follows the preview box from the
                                // renderer. Subtracting half the icon height from right centres
                                // the icon on the preview's right edge. Example: [1] = 1920, top =
                                // 700, a 96 px icon and mAdjustPx = 120 give top 1196, and right =
                                // 1000 gives left 952.
                                params.topMargin = mDisplayDimensions[1] - top + mCancelSmallHolder.getHeight() - mAdjustPx;
                                params.leftMargin = right - mCancelSmallHolder.getHeight()/2;
                            } else {
                                params.topMargin = mDisplayDimensions[0] - top + mCancelSmallHolder.getHeight() - mAdjustPx;
                                params.leftMargin = right - mCancelSmallHolder.getHeight()/2;
                            }
                        }

                        params.gravity = Gravity.TOP|Gravity.LEFT;
                        mCancelVideoSmallHolder.setLayoutParams(params);
                        mCancelVideoSmallHolder.bringToFront();

                        if (mCancelVideoSmallHolder.getVisibility() == View.INVISIBLE || mCancelVideoSmallHolder.getVisibility() == View.GONE) {
                            mCancelVideoSmallHolder.setVisibility(View.VISIBLE);
                        }
                    }

                });
            }

        } else if((mCurrentContentShare.isVideoShare() && mContentShareDisplayState == SINGLE_SCREEN) && mActivity != null && mCurrentContentShare.isOutgoing()) {

            // Single content-share screen
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mCancelLargeHolder.getLayoutParams();
                    FrameLayout.LayoutParams tempParams = new FrameLayout.LayoutParams(params.width, params.height); // Orientation PORTRAIT should change the top margin for the correct constraint value.

                    if (currentScreenOrientation == Configuration.ORIENTATION_PORTRAIT) {

                        tempParams.topMargin = (mDisplayDimensions[1] - top) + (mCancelLargeHolder.getHeight() * 3 / 2)  - mAdjustPx;
                        tempParams.leftMargin = right - mCancelLargeHolder.getHeight();
                    }
                    else {

                        tempParams.topMargin = (mDisplayDimensions[0] - top) - mNotificationBarHeight;
                        tempParams.leftMargin = right - mCancelLargeHolder.getHeight();
                    }

                    tempParams.gravity = Gravity.TOP|Gravity.LEFT;
                    mCancelLargeHolder.setLayoutParams(tempParams);
                    mCancelLargeHolder.bringToFront();

                    if (mCancelLargeHolder.getVisibility() == View.INVISIBLE || mCancelLargeHolder.getVisibility() == View.GONE) {
                        mCancelLargeHolder.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    /**
     * Reset the position of both cancel buttons
     */
    protected void resetCancelButtonsPosition(){
        resetButtonPosition(mCancelLargeHolder);
        resetButtonPosition(mCancelVideoSmallHolder);
    }

    @Override
    public void onVideoShareIncomingRinging(final int videoShareId) {
        printContentShareState("onVideoShareIncomingRinging");

        // Unlike the other callbacks, this one refreshes mActivity from getActivity before using
        // it.
        if((mActivity = getActivity()) != null && !mActivity.isFinishing()) {

            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(mIsResumed) {
                        // There is a incoming videoShare, gotta accept it
                        DialogManager.createDialog(ContentShareUtils.VideoShareUtils.createVideoShareAcceptDialog(mActivity));
                    } else {
                        // The id is kept for processPendingContentShares on the next onResume.
                        ContentShareUtils.GeneralUtils.storeContentShareRequest(ContentShareUtils.ContentShareType.VIDEO, videoShareId);
                    }
                }
            });
        }

        // Runs even when the fragment is detached; without a callback it does nothing.
        updateVideoCallIcons();
    }

    @Override
    public void onVideoShareOutgoingRinging() {
        printContentShareState("onVideoShareOutgoingRinging");

        if(mActivity != null && !mActivity.isFinishing()) {

            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DialogManager.createDialog(ContentShareUtils.VideoShareUtils.createVideoShareWaitDialog(mActivity));
                }
            });
        }

        updateVideoCallIcons();
    }

    @Override
    public void onVideoShareIncomingConnected() {
        printContentShareState("onVideoShareIncomingConnected");

        switchViewsFromChild();

        // Bring the Video Share to the front
        bringVideoShareToFront();

        // Update the current conent share info
        updateContentShareInfo(ContentShareUtils.ContentShareType.VIDEO, ContentShareUtils.ContentShareDirection.INCOMING);

        resetButtonPosition(mCancelLargeHolder);

        if (mLastContentShare.isImageShare() && mLastContentShare.isOutgoing()){
            updateImageShareHolderSmall(ContentShareUtils.ImageShareUtils.getLastOutgoingImageSharePath());

        }else if (mLastContentShare.isImageShare() && mLastContentShare.isIncoming() && mContentShareDisplayState == DUAL_SCREEN) {

            updateImageShareHolderSmall(ContentShareUtils.ImageShareUtils.getLastIncomingImageSharePath());
        } else {

            changeCancelIconStatus(mCancelSmallHolder, View.INVISIBLE, true);
        }

        mAtLeastOneCompleted = true;

        updateVideoShareStatus();

        updateVideoCallIcons();
    }

    @Override
    public void onVideoShareOutgoingConnected() {
        printContentShareState("onVideoShareOutgoingConnected");

        switchViewsFromChild();

        // Bring the Video Share to the front
        bringVideoShareToFront();

        // Update the current conent share info
        updateContentShareInfo(ContentShareUtils.ContentShareType.VIDEO, ContentShareUtils.ContentShareDirection.OUTGOING);

        resetButtonPosition(mCancelLargeHolder);

        // The incoming image takes the big holder and the outgoing video moves to the small
        // corner.
        if (mLastContentShare.isImageShare() && mLastContentShare.isIncoming()){
            updateImageShareHolderBig(ContentShareUtils.ImageShareUtils.getLastIncomingImageSharePath(), true);
            resetButtonPosition(mCancelLargeHolder);
            updateVideoShareHolderSmall();
            changeCancelIconStatus(mCancelSmallHolder, View.INVISIBLE, true);
        }else if (mLastContentShare.isImageShare() && mLastContentShare.isOutgoing() && mContentShareDisplayState == DUAL_SCREEN) {

            updateImageShareHolderSmall(ContentShareUtils.ImageShareUtils.getLastOutgoingImageSharePath());
        }else if( mLastContentShare.isLocationShare()){

            // After a location share the outgoing video takes the whole screen at full size.
            mContentShareDisplayState = SINGLE_SCREEN;
            resetVideoDimensions(true);
            changeCancelIconStatus(mCancelSmallHolder, View.INVISIBLE, true);
        }

        mAtLeastOneCompleted = true;

        updateVideoShareStatus();

        updateVideoCallIcons();

        // The switch camera icon is shown only for an outgoing video, since only that uses the
        // camera.
        showSwitchCameraIcon();
    }

    @Override
    public void onVideoShareTerminated(final boolean isIncoming) {
        printContentShareState("onVideoShareTerminated");

        if(mActivity != null && !mActivity.isFinishing()) {

            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Toast message with operation result
                    CallUtils.GeneralUtils.showMessage(mActivity, mActivity.getString(isIncoming ? R.string.call_video_share_incoming_terminated : R.string.call_video_share_outgoing_terminated), Toast.LENGTH_SHORT);

                    // A video that ends before anything ever completed counts as a share that
                    // never started: all shares are cancelled and the GL views hidden.
                    if (!mAtLeastOneCompleted) {

                        cancelContentShare(false);
                        hideVideoShare();
                    } else {
                        if (isIncoming) {

                            updateVideoShareStatus();

                            // If incoming has been terminated and had outgoing it should return to it, also cancel button
                            if (mLastContentShare.isImageShare() && mLastContentShare.isOutgoing()) {

                                // Hide the current image being displayed
                                if (mSharingImageHolder.getVisibility() == View.VISIBLE) {
                                    mSharingImageHolder.setImageBitmap(null);
                                    mSharingImageHolder.setVisibility(View.GONE);
                                }

                                // Show the last outgoing image
                                updateImageShareHolderBig(ContentShareUtils.ImageShareUtils.getLastOutgoingImageSharePath(), false);

                                // Return to the current outgoing videoShare now
                                if (ContentShareUtils.VideoShareUtils.isOutgoingVideoShareActive()) {

                                    updateVideoShareHolderSmall();
                                    changeCancelIconStatus(mCancelSmallHolder, View.VISIBLE, false);
                                } else {

                                    hideVideoShare();
                                    changeCancelIconStatus(mCancelSmallHolder, View.INVISIBLE, false);
                                }
                                // If incoming has been terminated and had incoming it should return to it, also cancel button
                            } else if (mLastContentShare.isImageShare() && mLastContentShare.isIncoming() && mContentShareDisplayState == DUAL_SCREEN) {

                                // Hide the current image being displayed
                                if (mSharingImageHolder.getVisibility() == View.VISIBLE) {
                                    mSharingImageHolder.setImageBitmap(null);
                                    mSharingImageHolder.setVisibility(View.GONE);
                                }

                                // Show the last incoming image
                                updateImageShareHolderBig(ContentShareUtils.ImageShareUtils.getLastIncomingImageSharePath(), false);

                                // Return to the current outgoing video now
                                if (ContentShareUtils.VideoShareUtils.isOutgoingVideoShareActive()) {
                                    updateVideoShareHolderSmall();

                                    changeCancelIconStatus(mCancelSmallHolder, View.VISIBLE, false);
                                } else {
                                    hideVideoShare();
                                    changeCancelIconStatus(mCancelSmallHolder, View.INVISIBLE, false);
                                }

                            } else if (mCurrentContentShare.isImageShare() && mCurrentContentShare.isOutgoing()) {
                                // Hide the current image being displayed
                                if (mSharingImageHolder.getVisibility() == View.VISIBLE) {
                                    mSharingImageHolder.setImageBitmap(null);
                                    mSharingImageHolder.setVisibility(View.GONE);
                                }

                                // Show the outgoing image
                                updateImageShareHolderBig(ContentShareUtils.ImageShareUtils.getLastOutgoingImageSharePath(), false);

                                // Return to the current outgoing video now
                                if (ContentShareUtils.VideoShareUtils.isOutgoingVideoShareActive()) {
                                    updateVideoShareHolderSmall();

                                    changeCancelIconStatus(mCancelSmallHolder, View.VISIBLE, false);
                                } else {
                                    hideVideoShare();
                                    changeCancelIconStatus(mCancelSmallHolder, View.INVISIBLE, false);
                                }

                            } else if (!mLastContentShare.isVideoShare()) {
                                cancelContentShare(false);
                            }

                        } else {

                            updateVideoShareStatus();

                            updateRCSActionsState(ContentShareUtils.ContentShareType.VIDEO);

                            // After an outgoing video ends, the screen returns to the image share
                            // still recorded as current, in the big holder. Only when nothing else
                            // is shown and the screen is single is everything cancelled.
                            if (!ContentShareUtils.VideoShareUtils.isIncomingVideoShareActive()) {

                                hideVideoShare();

                                // If there is an image share, show it
                                if (mCurrentContentShare.isImageShare() && mCurrentContentShare.isIncoming()) {

                                    // Hide the current image being displayed
                                    if (mSharingImageHolder.getVisibility() == View.VISIBLE) {
                                        mSharingImageHolder.setImageBitmap(null);
                                        mSharingImageHolder.setVisibility(View.GONE);
                                    }

                                    changeCancelIconStatus(mCancelSmallHolder, View.INVISIBLE, false);

                                    updateImageShareHolderBig(ContentShareUtils.ImageShareUtils.getLastIncomingImageSharePath(), false);
                                } else if (mCurrentContentShare.isImageShare() && mCurrentContentShare.isOutgoing()) {

                                    // Hide the current image being displayed
                                    if (mSharingImageHolder.getVisibility() == View.VISIBLE) {
                                        mSharingImageHolder.setImageBitmap(null);
                                        mSharingImageHolder.setVisibility(View.GONE);
                                    }

                                    changeCancelIconStatus(mCancelSmallHolder, View.INVISIBLE, false);

                                    updateImageShareHolderBig(ContentShareUtils.ImageShareUtils.getLastOutgoingImageSharePath(), false);
                                } else if (mContentShareDisplayState == SINGLE_SCREEN) {

                                    cancelContentShare(false);
                                }
                            }

                            hideSwitchCameraIcon();
                        }
                    }

                    // History is rolled back only when the current share is a video. Afterwards
                    // last is NONE/NONE, so a later large-cancel click in DUAL_SCREEN finds
                    // nothing to return to.
                    if (mCurrentContentShare.isVideoShare()) {
                        revertContentShareInfo();
                    }

                    // When a videoShare is terminated set the content share display back to single
                    mContentShareDisplayState = SINGLE_SCREEN;

                    updateVideoCallIcons();
                }
            });
        }
    }

    @Override
    public void onVideoShareCanceled(boolean isIncoming) {
        printContentShareState("onVideoShareCanceled");

        // Toast message with operation result
        CallUtils.GeneralUtils.showMessage(mActivity, mActivity.getString(isIncoming ? R.string.call_video_share_incoming_terminated : R.string.call_video_share_outgoing_terminated), Toast.LENGTH_SHORT);

        updateVideoCallIcons();
    }

    @Override
    public void onVideoShareFailed(final boolean isIncoming) {
        printContentShareState("onVideoShareFailed");

        if(mActivity != null && !mActivity.isFinishing()) {

            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if (isIncoming) {

                        // Show "call.video.failed" message
                        CallUtils.GeneralUtils.showMessage(mActivity, mActivity.getString(R.string.call_video_share_failed), Toast.LENGTH_SHORT);

                        // Just set the small holder as not visible if there is not a running videoShare anymore, executed on UI thread to prevent crash
                        if (!mAtLeastOneCompleted || !ContentShareUtils.VideoShareUtils.isOutgoingVideoShareActive()) {

                            hideVideoShare();

                            cancelContentShare(false);
                        }
                    } else {

                        CallUtils.GeneralUtils.showMessage(mActivity, mActivity.getString(R.string.call_video_share_failed), Toast.LENGTH_SHORT);

                        updateRCSActionsState(ContentShareUtils.ContentShareType.VIDEO);

                        changeCancelIconStatus(mCancelVideoSmallHolder, View.INVISIBLE, true);

                        // Mirror of the incoming case: keep the screen only when something
                        // completed and an incoming video is still running.
                        if (!mAtLeastOneCompleted || !ContentShareUtils.VideoShareUtils.isIncomingVideoShareActive()) {
                            hideVideoShare();

                            cancelContentShare(false);
                        }

                        hideSwitchCameraIcon();
                    }

                    updateVideoShareStatus();

                    updateVideoCallIcons();
                }
            });
        }
    }

    @Override
    public void terminateContentShare(ContentShareUtils.ContentShareType terminateType, ContentShareUtils.ContentShareDirection terminateDirection) {
        switch (terminateType) {
            case VIDEO:
                switch (terminateDirection) {
                    case INCOMING:
                        ContentShareUtils.VideoShareUtils.terminateVideoShare(ContentShareUtils.ContentShareDirection.INCOMING);

                        // Only an incoming video also hides the GL views; the other terminations
                        // leave the screen to the share callbacks.
                        hideVideoShare();
                        break;

                    case OUTGOING:
                        ContentShareUtils.VideoShareUtils.terminateVideoShare(ContentShareUtils.ContentShareDirection.OUTGOING);
                        break;
                }
                break;

            case IMAGE:

                switch (terminateDirection){
                    case INCOMING:
                        ContentShareUtils.ImageShareUtils.terminateImageShare(ContentShareUtils.ContentShareDirection.INCOMING);
                        break;

                    case OUTGOING:
                        ContentShareUtils.ImageShareUtils.terminateImageShare(ContentShareUtils.ContentShareDirection.OUTGOING);
                        break;
                }
                break;

            case LOCATION:
                switch (terminateDirection){
                    case INCOMING:
                        ContentShareUtils.LocationShareUtils.terminateLocationShare(ContentShareUtils.ContentShareDirection.INCOMING);
                        break;

                    case OUTGOING:
                        ContentShareUtils.LocationShareUtils.terminateLocationShare(ContentShareUtils.ContentShareDirection.OUTGOING);
                        break;
                }
                break;
        }
    }

    /**
     * Update the location content share holder information
     * @param mBitmap - The bitmap to be shown
     * @param mImagePreviewHolder - The holder where the bitmap is shown
     */
    @Override
    public void updateLocationHolder(Bitmap mBitmap, ImageView mImagePreviewHolder) {

        // Changes views directly, so it must be called on the UI thread.
        mImagePreviewHolder.setImageBitmap(mBitmap);
        mImagePreviewHolder.setVisibility(View.VISIBLE);

        changeCancelIconStatus(mCancelSmallHolder, View.VISIBLE, true);
        changeCancelIconStatus(mCancelVideoSmallHolder, View.INVISIBLE, true);
        mContentShareDisplayState = ContentShareUtils.ContentShareDisplay.DUAL_SCREEN;
    }

    /**
     * This method has the aim to send the location share, making it more modular and available outside of the fragment class
     * @param markerPosition the position of the location: current position or marker position
     */
    @Override
    public void sendLocation(LocationShareWorker.LocationSharePositions markerPosition) {

        // Nothing is sent when the location fragment has no current location, even in marker mode.
        android.location.Location currentLocation;
        Marker currentMarker;

        switch (markerPosition){

            case CURRENT_POSITION:
                currentLocation = mFragmentLocation.getCurrentLocation();
                if (currentLocation != null){
                    ContentShareUtils.LocationShareUtils.sendLocation(currentLocation, mCallUri, mActivity);
                }
                break;

            case MARKER_POSITION:
                currentLocation = mFragmentLocation.getCurrentLocation();
                if (currentLocation != null){
                    // Copying the current Location keeps its other fields and replaces only
                    // latitude and longitude with the marker's. Without a marker, the current
                    // position is sent.
                    android.location.Location markerLocation = new android.location.Location(currentLocation);
                    currentMarker = mFragmentLocation.getMarker();
                    if (currentMarker != null){
                        markerLocation.setLatitude(currentMarker.getPosition().latitude);
                        markerLocation.setLongitude(currentMarker.getPosition().longitude);
                        ContentShareUtils.LocationShareUtils.sendLocation(markerLocation, mCallUri, mActivity);
                    }
                    else {
                        ContentShareUtils.LocationShareUtils.sendLocation(currentLocation, mCallUri, mActivity);
                    }
                }
                break;
        }
    }

    /**
     * Keeps a history one step deep. The current share moves to last, and whatever was in last is
     * dropped. Example: current IMAGE/OUTGOING and a call with VIDEO/INCOMING leaves last =
     * IMAGE/OUTGOING and current = VIDEO/INCOMING. Callers that read mLastContentShare afterwards
     * see the share that was current before this call.
     */
    protected void updateContentShareInfo(ContentShareUtils.ContentShareType contentShareType, ContentShareUtils.ContentShareDirection contentShareDirection) {
        mLastContentShare = mCurrentContentShare;
        mCurrentContentShare = new ContentShare(contentShareType, contentShareDirection);

        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Changed Share from: " + mLastContentShare + " to: " + mCurrentContentShare);
    }

    /**
     * Undoes one updateContentShareInfo step. Last becomes NONE/NONE, so a second revert in a row
     * clears current as well. Continuing the example above: current goes back to IMAGE/OUTGOING
     * and last becomes NONE/NONE. Anything older than one step cannot be recovered.
     */
    protected void revertContentShareInfo(){
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Reverting Share from: " + mCurrentContentShare + " to: " + mLastContentShare);

        mCurrentContentShare = mLastContentShare;
        mLastContentShare = new ContentShare(ContentShareUtils.ContentShareType.NONE, ContentShareUtils.ContentShareDirection.NONE);
    }

    @Override
    public void concurrentCameraActions(boolean accepted, ContentShareUtils.ContentShareType contentType) {
        if(accepted){
            // First cancel ongoing video shares...
            switch (contentType){
                // LOCATION has no break and falls through into IMAGE, so for a location the
                // outgoing video termination is requested twice along with the incoming one.
                case LOCATION:
                    // -- cancel outgoing video
                    terminateContentShare(ContentShareUtils.ContentShareType.VIDEO, ContentShareUtils.ContentShareDirection.OUTGOING);

                    // -- cancel incoming video
                    terminateContentShare(ContentShareUtils.ContentShareType.VIDEO, ContentShareUtils.ContentShareDirection.INCOMING);

                case IMAGE:
                    // -- cancel outgoing video
                    terminateContentShare(ContentShareUtils.ContentShareType.VIDEO, ContentShareUtils.ContentShareDirection.OUTGOING);
                    break;
            }

            // .. and then proceed with latest request
            changeCancelIconStatus(mCancelSmallHolder, View.INVISIBLE, true);
            changeCancelIconStatus(mCancelVideoSmallHolder, View.INVISIBLE, true);

            mContentShareDisplayState = SINGLE_SCREEN;

            if (contentType == ContentShareUtils.ContentShareType.IMAGE){

                // -- send an image
                showImageShareDialog();

            } else if (contentType == ContentShareUtils.ContentShareType.LOCATION){

                // -- send location
                createLocationShare();
            }
        } else {
            // discard both actions
            this.updateRCSActionsState(contentType);
        }
    }

    @Override
    public void concurrentLocationActions(boolean accepted) {
        // Hides all three cancel icons whether or not the request was accepted.
        changeCancelIconStatus(mCancelLargeHolder, View.INVISIBLE, true);
        changeCancelIconStatus(mCancelSmallHolder, View.INVISIBLE, true);
        changeCancelIconStatus(mCancelVideoSmallHolder, View.INVISIBLE, true);
    }

    public void showImageShareDialog(){
        DialogManager.createDialog(ContentShareUtils.ImageShareUtils.createImageShareDialog(mActivity));
    }

    @Override
    public void onLocationShareIncomingWaitingAccept(int locationShareIncomingId) {
        printContentShareState("onLocationShareIncomingWaitingAccept");

        // The accept dialog reads the incoming id from static state, and a stored request is
        // replayed after onResume.
        if(mIsResumed) {
            showLocationShareAcceptDialog();
        } else {
            ContentShareUtils.GeneralUtils.storeContentShareRequest(ContentShareUtils.ContentShareType.LOCATION, locationShareIncomingId);
        }
    }

    @Override
    public void onLocationShareFailed(boolean isIncoming) {
        printContentShareState("onLocationShareFailed");

        // Show "Content Share is not available at the moment!" message
        CallUtils.GeneralUtils.showMessage(mActivity, mActivity.getString(R.string.content_share_is_not_available), Toast.LENGTH_SHORT);

        changeProgressBarStatus(mIncomingProgressBar, ProgressBarStatus.HIDE);
    }

    @Override
    public void onLocationShareCanceled(boolean isIncoming) {
        printContentShareState("onLocationShareCanceled");

        // Show "Content Share was canceled!" message
        CallUtils.GeneralUtils.showMessage(mActivity, mActivity.getString(R.string.content_share_canceled), Toast.LENGTH_SHORT);

        changeProgressBarStatus(mIncomingProgressBar, ProgressBarStatus.HIDE);

        // If this event arrives before the initial connected callback where we set the mAtLeastCompleted flag,
        // then the current operation should be treated as an initial not started operation, hence the call to cancelAll
        if(!mAtLeastOneCompleted) {
            cancelContentShare(false);
        }
    }

    @Override
    public void onLocationShareIncomingFinished(final Location location) {
        printContentShareState("onLocationShareIncomingFinished");

        mAtLeastOneCompleted = true;

        switchViewsFromChild();

        bringLocationToFront();

        updateContentShareInfo(ContentShareUtils.ContentShareType.LOCATION, ContentShareUtils.ContentShareDirection.INCOMING);

        changeProgressBarStatus(mIncomingProgressBar, ProgressBarStatus.HIDE);

        // Posted to the UI thread so it runs after the location fragment creation that
        // bringLocationToFront above may have posted.
        if(mActivity != null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mFragmentLocation.addStaticMarker(location, mCallUri.getUsername());
                }
            });
        }
    }

    @Override
    public void onLocationShareOutgoingWaitingAccept() {
        printContentShareState("onLocationShareOutgoingWaitingAccept");

        showLocationShareWaitingDialog();
    }

    @Override
    public void onLocationShareOutgoingFinished() {
        printContentShareState("onLocationShareOutgoingFinished");

        mAtLeastOneCompleted = true;

        updateContentShareInfo(ContentShareUtils.ContentShareType.LOCATION, ContentShareUtils.ContentShareDirection.OUTGOING);

        changeProgressBarStatus(mIncomingProgressBar, ProgressBarStatus.HIDE);
    }

    @Override
    public void onLocationShareOutgoingConnecting() {
        printContentShareState("onLocationShareOutgoingConnecting");

        switchViewsFromChild();

        CallUtils.GeneralUtils.showMessage(mActivity, mActivity.getString(R.string.content_share_accepted), Toast.LENGTH_LONG);

        changeProgressBarStatus(mIncomingProgressBar, ProgressBarStatus.SHOW);

        bringLocationToFront();
    }

    @Override
    public void onImageShareOutgoingFinished(){

        printContentShareState("onImageShareOutgoingFinished");

        // In single screen an outgoing image goes to the big holder when it continues an image or
        // nothing was shown; otherwise it goes to the small holder next to the current share.
        if(mContentShareDisplayState == SINGLE_SCREEN){

            if(mCurrentContentShare.isImageShare() && mCurrentContentShare.isOutgoing()){

                // Show the outgoing image in the big holder
                updateImageShareHolderBig(ContentShareUtils.ImageShareUtils.getLastOutgoingImageSharePath(), false);

            }else if(mCurrentContentShare.isImageShare() && mCurrentContentShare.isIncoming()){

                // Show the outgoing image in the small holder
                updateImageShareHolderSmall(ContentShareUtils.ImageShareUtils.getLastOutgoingImageSharePath());

            }else if(mCurrentContentShare.isVideoShare() && mCurrentContentShare.isOutgoing()){

                // Show the outgoing image in the small holder
                updateImageShareHolderSmall(ContentShareUtils.ImageShareUtils.getLastOutgoingImageSharePath());

            } else if(mCurrentContentShare.isVideoShare() && mCurrentContentShare.isIncoming()){

                // Show the outgoing image in the small holder
                updateImageShareHolderSmall(ContentShareUtils.ImageShareUtils.getLastOutgoingImageSharePath());

            } else if (mCurrentContentShare.isLocationShare()){

                // Show the outgoing image in the small holder
                updateImageShareHolderSmall(ContentShareUtils.ImageShareUtils.getLastOutgoingImageSharePath());

            } else if(mCurrentContentShare.isNotDefined()){

                // Update correctly the image share active
                updateImageShareHolderBig(ContentShareUtils.ImageShareUtils.getLastOutgoingImageSharePath(), false);
            }

        }else if (mContentShareDisplayState == DUAL_SCREEN){

            // Case there is an incoming it is already shown in the small image holder
            if(mCurrentContentShare.isVideoShare() && mCurrentContentShare.isIncoming()){

                // Set on small image holder
                updateImageShareHolderSmall(ContentShareUtils.ImageShareUtils.getLastOutgoingImageSharePath());

            }else if(mCurrentContentShare.isVideoShare() && mCurrentContentShare.isOutgoing()){

                // Both were outgoing... set big to image
                updateImageShareHolderBig(ContentShareUtils.ImageShareUtils.getLastOutgoingImageSharePath(), false);
                // The image replaces the outgoing video in the big holder, so the screen is single
                // again.
                mContentShareDisplayState = SINGLE_SCREEN;

            }else{

                // In this case it is safe to update the small image holder
                updateImageShareHolderSmall(ContentShareUtils.ImageShareUtils.getLastOutgoingImageSharePath());
            }
        }

        mAtLeastOneCompleted = true;

        // History is updated after the layout decisions, which rely on the share that was current
        // before this image.
        updateContentShareInfo(ContentShareUtils.ContentShareType.IMAGE, ContentShareUtils.ContentShareDirection.OUTGOING);
        changeProgressBarStatus(mIncomingProgressBar, ProgressBarStatus.HIDE);
        updateRCSActionsState(ContentShareUtils.ContentShareType.IMAGE);

        // Update the image capture icons
        updateImageCallIcons(false);
    }

    @Override
    public void onImageShareOutgoingConnecting() {
        printContentShareState("onImageShareOutgoingConnecting");

        switchViewsFromChild();

        CallUtils.GeneralUtils.showMessage(mActivity, mActivity.getString(R.string.content_share_accepted), Toast.LENGTH_LONG);

        changeProgressBarStatus(mIncomingProgressBar, ProgressBarStatus.SHOW);

        // Update the image capture icons
        updateImageCallIcons(true);
    }

    @Override
    public void onImageShareOutgoingWaitingAccept() {
        printContentShareState("onImageShareOutgoingWaitingAccept");

        showImageShareWaitingDialog();

        // Update the image capture icons
        updateImageCallIcons(true);
    }

    @Override
    public void onImageShareOutgoingCanceled() {
        printContentShareState("onImageShareOutgoingCanceled");

        // Show "Content Share was canceled!" message
        CallUtils.GeneralUtils.showMessage(mActivity, mActivity.getString(R.string.content_share_canceled), Toast.LENGTH_SHORT);

        changeProgressBarStatus(mIncomingProgressBar, ProgressBarStatus.HIDE);

        updateRCSActionsState(ContentShareUtils.ContentShareType.IMAGE);

        // If this event arrives before the initial connected callback where we set the mAtLeastCompleted flag,
        // then the current operation should be treated as an initial not started operation, hence the call to cancelAll
        if(!mAtLeastOneCompleted) {
            cancelContentShare(false);
        }

        // Update the image capture icons
        updateImageCallIcons(false);
    }

    @Override
    public void onImageShareOutgoingFailed() {
        printContentShareState("onImageShareOutgoingFailed");

        // Show "Content Share is not available at the moment!" message
        CallUtils.GeneralUtils.showMessage(mActivity, mActivity.getString(R.string.content_share_is_not_available), Toast.LENGTH_SHORT);

        changeProgressBarStatus(mIncomingProgressBar, ProgressBarStatus.HIDE);

        updateRCSActionsState(ContentShareUtils.ContentShareType.IMAGE);

        // If this event arrives before the initial connected callback where we set the mAtLeastCompleted flag,
        // then the current operation should be treated as an initial not started operation, hence the call to cancelAll
        if(!mAtLeastOneCompleted) {
            cancelContentShare(false);
        }

        // Update the image capture icons
        updateImageCallIcons(false);
    }

    @Override
    public void onImageShareIncomingConnecting() {
        printContentShareState("onImageShareIncomingConnecting");

        switchViewsFromChild();

        changeProgressBarStatus(mIncomingProgressBar, ProgressBarStatus.SHOW);
    }

    @Override
    public void onImageShareIncomingWaitingAccept(int imageShareIncomingId) {
        printContentShareState("onImageShareIncomingWaitingAccept");

        if(mActivity != null) {

            if(mIsResumed) {
                showImageShareAcceptDialog();
            } else {
                ContentShareUtils.GeneralUtils.storeContentShareRequest(ContentShareUtils.ContentShareType.IMAGE, imageShareIncomingId);
            }
        }
    }

    @Override
    public void onImageShareIncomingFailed() {
        printContentShareState("onImageShareIncomingFailed");

        // Show "Content Share is not available at the moment!" message
        CallUtils.GeneralUtils.showMessage(mActivity, mActivity.getString(R.string.content_share_is_not_available), Toast.LENGTH_SHORT);

        changeProgressBarStatus(mIncomingProgressBar, ProgressBarStatus.HIDE);

        // If this event arrives before the initial connected callback where we set the mAtLeastCompleted flag,
        // then the current operation should be treated as an initial not started operation, hence the call to cancelAll
        if(!mAtLeastOneCompleted) {
            cancelContentShare(false);
        }
    }

    @Override
    public void onImageShareIncomingCanceled() {
        printContentShareState("onImageShareIncomingCanceled");

        // Show "Content Share was canceled!" message
        CallUtils.GeneralUtils.showMessage(mActivity, mActivity.getString(R.string.content_share_canceled), Toast.LENGTH_SHORT);

        changeProgressBarStatus(mIncomingProgressBar, ProgressBarStatus.HIDE);

        // If this event arrives before the initial connected callback where we set the mAtLeastCompleted flag,
        // then the current operation should be treated as an initial not started operation, hence the call to cancelAll
        if(!mAtLeastOneCompleted) {
            cancelContentShare(false);
        }
    }

    @Override
    public void onImageShareIncomingFinished(){
        printContentShareState("onImageShareIncomingFinished");

        mAtLeastOneCompleted = true;

        // A finished incoming image always takes the big holder. The share that was current is
        // then moved to the small holder below.
        updateImageShareHolderBig(ContentShareUtils.ImageShareUtils.getLastIncomingImageSharePath(), true);

        changeCancelIconStatus(mCancelSmallHolder, View.INVISIBLE, true);

        changeProgressBarStatus(mIncomingProgressBar, ProgressBarStatus.HIDE);

        if(mContentShareDisplayState == SINGLE_SCREEN){

            if(mCurrentContentShare.isImageShare() && mCurrentContentShare.isOutgoing()){

                // Show the outgoing image in the small holder
                updateImageShareHolderSmall(ContentShareUtils.ImageShareUtils.getLastOutgoingImageSharePath());

                changeCancelIconStatus(mCancelVideoSmallHolder, View.INVISIBLE, true);

            }else if(mCurrentContentShare.isVideoShare() && mCurrentContentShare.isOutgoing()){

                // Move the video to the small holder
                updateVideoShareHolderSmall();

            }else if(mCurrentContentShare.isVideoShare() && mCurrentContentShare.isIncoming()){

                // Move the video to the small holder
                updateVideoShareHolderSmall();

            }else if(mCurrentContentShare.isLocationShare() && mCurrentContentShare.isIncoming()){

                // Show the location in the small holder
                ContentShareUtils.LocationShareUtils.fetchLocation(ContentShareUtils.ContentShareDirection.INCOMING, mSharingImageHolder, mActivity);
                changeCancelIconStatus(mCancelVideoSmallHolder, View.INVISIBLE, true);

            }else if(mCurrentContentShare.isLocationShare() && mCurrentContentShare.isOutgoing()){

                // Show the location in the small holder
                ContentShareUtils.LocationShareUtils.fetchLocation(ContentShareUtils.ContentShareDirection.OUTGOING, mSharingImageHolder, mActivity);
                changeCancelIconStatus(mCancelVideoSmallHolder, View.INVISIBLE, true);

            }

        }else if (mContentShareDisplayState == DUAL_SCREEN){

            if(mCurrentContentShare.isLocationShare() && mCurrentContentShare.isIncoming()){

                // Show the location in the small holder
                ContentShareUtils.LocationShareUtils.fetchLocation(ContentShareUtils.ContentShareDirection.INCOMING, mSharingImageHolder, mActivity);
                changeCancelIconStatus(mCancelVideoSmallHolder, View.INVISIBLE, true);

            }else if(mCurrentContentShare.isLocationShare() && mCurrentContentShare.isOutgoing()){

                // Show the location in the small holder
                ContentShareUtils.LocationShareUtils.fetchLocation(ContentShareUtils.ContentShareDirection.OUTGOING, mSharingImageHolder, mActivity);
                changeCancelIconStatus(mCancelVideoSmallHolder, View.INVISIBLE, true);

            }else if(mCurrentContentShare.isVideoShare() && mCurrentContentShare.isOutgoing()){

                // Move the video to the small holder
                updateVideoShareHolderSmall();

            }else if(mCurrentContentShare.isImageShare() && mCurrentContentShare.isOutgoing()){

                // The outgoing image is already in the small holder, so only its cancel icon is
                // shown again.
                changeCancelIconStatus(mCancelSmallHolder, View.VISIBLE, true);
                changeCancelIconStatus(mCancelVideoSmallHolder, View.INVISIBLE, true);

            }else if (ContentShareUtils.VideoShareUtils.isOutgoingVideoShareActive()){

                updateVideoShareHolderSmall();

                changeCancelIconStatus(mCancelVideoSmallHolder, View.VISIBLE, false);
            }
        }

        updateContentShareInfo(ContentShareUtils.ContentShareType.IMAGE, ContentShareUtils.ContentShareDirection.INCOMING);
    }

    public void processOnActivityResult(int requestCode, int resultCode, Intent data) {

        // Get the current state of the call associated with the mCallUri parameter
        Call.State callState = CallUtils.StateUtils.getCallState(mCallUri, CallsManagerImpl.CallOperationType.GET_ANY);

        // Like onActivityResult this returns early, after cancelling with callEnded true.
        if(callState != Call.State.STATE_CONNECTED) {
            // The current state of the call is not the connected one, so log the occurrence
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "Call with uri:" + mCallUri + " not connected... State: " + callState + " was retrieved");

            // Cancel the current content shares
            cancelContentShare(true);
            return;
        }

        switch (requestCode) {
            // Picture taken with the default camera
            case Values.REQUEST_CODE_CAMERA_PICTURE:
                if (resultCode == Activity.RESULT_OK) {
                    // The path comes from the shared Values.outputFileUri, not from data.
                    ContentShareUtils.ImageShareUtils.initiateOutgoingImageShare(Values.outputFileUri.getPath(), mCallUri, mActivity);
                }
                break;

            // Picture taken with the custom camera
            case Values.REQUEST_CODE_CAMERA_PICTURE_CUSTOM:
                if (resultCode == Activity.RESULT_OK) {
                    // data must be non-null for this request code, since it is read without a
                    // check.
                    Uri photoUri = data.getParcelableExtra("pt.vodafone.ephoneonenet.intent.extra.CAMERA_PICTURE");
                    String imagePath = Utils.getFilePath(WmcApplication.getContext(), photoUri);
                    ContentShareUtils.ImageShareUtils.initiateOutgoingImageShare(imagePath, mCallUri, mActivity);
                }
                break;

            // Picture picked from the gallery
            case Values.REQUEST_CODE_SELECT_FILE:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    ContentShareUtils.ImageShareUtils.handleImageGalleryFile(data, mActivity, mCallUri);
                }
                break;
        }
    }

    /**
     * Update the content-share URI
     * @param newCallUri - The new call URI
     */
    public void updateCallUri(URI newCallUri){
        mCallUri = newCallUri;
    }

    /**
     * Send a click event to the parent activity in that belongs
     */
    protected void sendTouchEventToParentActivity() {
        // Taps are passed on only to these two host types; any other host ignores them.
        if(mActivity instanceof CallsOngoingCallActivity) {
            // Notify parent activity that a touch event has occurred
            ((CallsOngoingCallActivity) mActivity).processScreenClick(true);
        } else if(mActivity instanceof CallsContentShareActivity) {
            // Notify parent activity that a touch event has occurred
            ((CallsContentShareActivity) mActivity).processScreenClick(true);
        }
    }

    protected void printContentShareState(String method) {

        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_TRACE, TAG, "ContentShareState|" + method + ": mCurrentContentShare->" + mCurrentContentShare + " mLastContentShare->" + mLastContentShare);
    }
}
