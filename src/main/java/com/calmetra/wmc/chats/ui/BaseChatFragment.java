/*
 * Drives a chat conversation screen that subclasses turn into single, group or composer chats.
 * onActivityCreated reads the launch arguments, builds the image fetcher and the feature
 * controllers, wires the input bar, and fills a ViewPager with one ChatInnerFragment per
 * InboxFilter page. onResume subscribes to capability and configuration events, marks this chat as
 * current and restores any saved draft; onPause undoes those steps and saves unsent text as a
 * draft. The input composer switches between typed text and a file, vCard or location preview. The
 * class also keeps a single top banner state, builds the long-press and overflow option dialogs,
 * and runs a multi-select delete mode with its own action bars.
 */
package com.calmetra.wmc.chats.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.text.ClipboardManager;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.dortatra.wcl.ChatMessage;
import com.dortatra.wcl.ChatMessage.Tech;
import com.dortatra.wcl.ChatMessageEntry;
import com.dortatra.wcl.Entry;
import com.dortatra.wcl.FileTransferEntry;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.GroupChatInfo;
import com.dortatra.wcl.GroupChatMessage;
import com.dortatra.wcl.GroupChatMessageEntry;
import com.dortatra.wcl.GroupChatUtils;
import com.dortatra.wcl.HistoryAPI;
import com.dortatra.wcl.Location;
import com.dortatra.wcl.LocationEntry;
import com.dortatra.wcl.Place;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.ReportManagerAPI.LogLevel;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.sdk.mms.util.MmsConverter;
import com.dortatra.wcl.vcard.VCard;
import com.calmetra.wmc.AbstractFragActivity;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.calls.CallUtils;
import com.calmetra.wmc.calls.entities.CallTypeWrapper;
import com.calmetra.wmc.calls.ui.CustomNotificationManager;
import com.calmetra.wmc.capabilities.Capabilities;
import com.calmetra.wmc.capabilities.CapabilitiesController;
import com.calmetra.wmc.capabilities.CapabilitiesControllerCallback;
import com.calmetra.wmc.chats.ChatManager;
import com.calmetra.wmc.chats.ChatUtils;
import com.calmetra.wmc.chats.ChatUtils.ShareFilter;
import com.calmetra.wmc.chats.ChatValues.InboxFilter;
import com.calmetra.wmc.chats.EmoticonsTextChangeObserver;
import com.calmetra.wmc.chats.controllers.ChatBackgroundController;
import com.calmetra.wmc.chats.controllers.ChatBackgroundControllerCallback;
import com.calmetra.wmc.chats.controllers.ChatController;
import com.calmetra.wmc.chats.controllers.ChatControllerCallback;
import com.calmetra.wmc.chats.controllers.FileTransferController;
import com.calmetra.wmc.chats.controllers.FileTransferControllerCallback;
import com.calmetra.wmc.chats.controllers.LocationController;
import com.calmetra.wmc.chats.controllers.LocationControllerCallback;
import com.calmetra.wmc.chats.controllers.VCardController;
import com.calmetra.wmc.chats.controllers.VCardControllerCallback;
import com.calmetra.wmc.chats.mms.MmsParserWrapper;
import com.calmetra.wmc.chats.mms.MmsPartParser;
import com.calmetra.wmc.chats.object.InstantMessageWrapper;
import com.calmetra.wmc.chats.object.MessageEntry;
import com.calmetra.wmc.chats.object.MessageEntry.MESSAGE_ENTRY_TYPE;
import com.calmetra.wmc.chats.object.MessageEntryIsTyping;
import com.calmetra.wmc.chats.ui.ChatInnerFragment.ScrollTo;
import com.calmetra.wmc.components.ActionBar;
import com.calmetra.wmc.components.DeleteView;
import com.calmetra.wmc.components.EmoticonGrid;
import com.calmetra.wmc.components.FontButton;
import com.calmetra.wmc.components.FontEditText;
import com.calmetra.wmc.components.FontTextView;
import com.calmetra.wmc.components.IAction;
import com.calmetra.wmc.components.IEmoticonSelectedListener;
import com.calmetra.wmc.components.IInputMessageDeleteListener;
import com.calmetra.wmc.components.ILengthFilterCallback;
import com.calmetra.wmc.components.MutableAction;
import com.calmetra.wmc.components.TaggedFragmentPagerAdapter;
import com.calmetra.wmc.config.ConfigurationCache;
import com.calmetra.wmc.config.ConfigurationSubscriber;
import com.calmetra.wmc.contacts.ContactManager;
import com.calmetra.wmc.contacts.ContactValues;
import com.calmetra.wmc.contacts.ContactsController;
import com.calmetra.wmc.contacts.cb.IContactsControllerCallback;
import com.calmetra.wmc.contacts.entities.Contact;
import com.calmetra.wmc.contacts.entities.PhoneNumber;
import com.calmetra.wmc.contentshare.ContentShareUtils;
import com.calmetra.wmc.control.ControlManager;
import com.calmetra.wmc.database.dao.DraftsDatabaseAdapter;
import com.calmetra.wmc.database.entities.Draft;
import com.calmetra.wmc.dialogs.CustomButtonDialog;
import com.calmetra.wmc.dialogs.CustomDialogMenuButton.ButtonType;
import com.calmetra.wmc.dialogs.CustomPopupDialog;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.DialogParams;
import com.calmetra.wmc.dialogs.DialogParams.CustomDialogType;
import com.calmetra.wmc.dialogs.DialogParams.PriorityLevel;
import com.calmetra.wmc.dialogs.DialogParams.ViewType;
import com.calmetra.wmc.dialogs.ICustomDialogAction;
import com.calmetra.wmc.filebrowser.FileBrowserActivity;
import com.calmetra.wmc.help.HelpDialog;
import com.calmetra.wmc.location.BaseLocationFragment;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.notifications.BaseNotification;
import com.calmetra.wmc.notifications.StatusNotificationManager;
import com.calmetra.wmc.oobe.OobeTourBalloon;
import com.calmetra.wmc.oobe.OobeTourDialog;
import com.calmetra.wmc.storage.StorageManager;
import com.calmetra.wmc.storage.cache.ImageCache;
import com.calmetra.wmc.storage.cache.ImageFetcher;
import com.calmetra.wmc.storage.cache.ImageResizer;
import com.calmetra.wmc.storage.cache.ImageWorker;
import com.calmetra.wmc.utils.ContactUtils;
import com.calmetra.wmc.utils.EmoticonManager;
import com.calmetra.wmc.utils.IntentCreator;
import com.calmetra.wmc.utils.MimeTypeUtils;
import com.calmetra.wmc.utils.Preferences;
import com.calmetra.wmc.utils.Utils;
import com.calmetra.wmc.utils.VCardUtils;
import com.calmetra.wmc.utils.Values;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import pt.vodafone.ephoneonenet.R;

import wit.com.google.android.mms.pdu.GenericPdu;
import wit.com.google.android.mms.pdu.MultimediaMessagePdu;
import wit.com.google.android.mms.pdu.NotificationInd;
import wit.com.google.android.mms.pdu.RetrieveConf;
import wit.com.google.android.mms.pdu.SendReq;

/**
 * Abstract base for the chat screens; subclasses supply sending, typing state, specific UI and
 * extra dialog options through the abstract methods at the end. Several methods also branch on the
 * concrete type with instanceof: MessageComposerFragment has no pager or top banner and may start
 * without a peer, and only SingleChatFragment and GroupChatFragment draw a background image. Most
 * view fields are set in setUIComponents and nulled in onDestroy, so code that can run late checks
 * mActivity before touching them.
 */
public abstract class BaseChatFragment extends BaseFragment
    implements
    AdapterView.OnItemLongClickListener,
    ChatControllerCallback,
    ChatBackgroundControllerCallback,
    LocationControllerCallback,
    VCardControllerCallback,
    CapabilitiesControllerCallback,
    FileTransferControllerCallback,
    IContactsControllerCallback,
    ViewPager.OnPageChangeListener,
    ConfigurationSubscriber,
    IDeleteMultipleElements,
    ImageWorker.EventImageWorkerLayoutUpdate
{
    // The activity that is hosting this fragment
    protected FragmentActivity mActivity;

    // Parent fragment, when hosted inside a RecentFragment
    public RecentFragment mParentFragment;

    // Type of content shown in the input composer
    public enum InputComposer
    {
        /**
         * TEXT shows the edit field and emoticon button; FILE_TRANSFER hides both and shows the
         * preview wrapper instead (see updateInputComposer).
         */
        TEXT,
        FILE_TRANSFER
    }

    /**
     * Only one banner mode is held at a time in mTopBannerMode, and a null mode means the banner
     * is hidden or collapsing.
     */
    public enum TopBannerMode
    {
        NEW_MESSAGE,
        NOT_CONNECTED,
        NEW_MESSAGE_TECH,
        NO_DISPLAY_NOTIFICATIONS
    }

    // Peer of this chat
    public URI mContactUri;
    // Message to send (if sent from another application)
    protected String mMessageToSend;

    // Controllers
    protected ChatController mChatController;
    /**
     * initControllers creates the chat, background, location, vCard, file-transfer and contacts
     * controllers, each with this fragment as its callback; the capabilities controller is used
     * through the same field pattern but is not created there.
     */
    protected ChatBackgroundController mChatBackgroundController;
    protected LocationController mLocationController;
    protected VCardController mVcardController;
    protected CapabilitiesController mCapabilitiesController;
    protected FileTransferController mFileTransferController;
    protected ContactsController mContactsController;

    // Chat background image
    protected ImageView mChatBackgroundImageView;
    // Chat message input
    protected FontEditText mInputMessage;
    // Characters count in String
    protected TextView mSmsCharCounter;
    // Technology in current view
    protected FontTextView mTechCurrent;
    //Chat send button
    protected Button mTechSendButton;
    // Emoticons button
    protected Button mEmoticonsButton;
    // Emoticon grid
    protected EmoticonGrid mEmoticonGrid;
    // Image action (Voice Call)
    protected ImageView mCallActionImageVoice;
    // Call action (Voice Call)
    protected MutableAction mCallActionVoice;
    // Add participants icon
    protected ImageView imageViewAddParticipants;
    // Emoticon text observer
    protected EmoticonsTextChangeObserver mTextChangeObserver;
    // Separator position (only used for tablet)
    protected float mSeparatorPosition;

    // True if panel is XMS
    protected boolean mSmsMode;
    // default size of a small tablet screen on portrait
    protected int SMALL_TABLET_SIZE = 720;
    // Number of characters where an SMS message becomes an MMS
    protected int N_XMS_MIN_CHARACTERS = 50;

    // Cached usernames, keyed by the URI hash code
    protected SparseArray<String> mCachedUsernames;
    // Cached group chat user colors
    private Map<URI, Integer> mColorMap;

    // Message selected to forward
    private MessageEntry mMessageForward;
    // Message waiting to be sent in composer page
    protected String mMessageText;
    // Set containing selected messages
    protected Set<MessageEntry> mSelectedMessages = new HashSet<>();
    /**
     * On tablets the delete plate from the layout is used, and on phones mDeleteView is a custom
     * view placed in the bottom action bar; isDeleteMultipleActive checks whichever one exists.
     */
    private View mTabletDeleteView = null;
    private DeleteView mDeleteView = null;
    // The conversations list view
    protected ViewPager mViewPager;
    /**
     * The adapter reads mPages for its count and page filters, so mPages must be filled before the
     * adapter is created or notified.
     */
    protected ChatPagerAdapter mPagerAdapter;
    /**
     * One ChatFilterPage per pager position, in the order initPages adds them.
     */
    protected List<ChatFilterPage> mPages;
    /**
     * Index of the page last chosen in onPageSelected; it is used to clear that page's changed
     * flag and to send its pending delivery notifications when focus returns.
     */
    private int mLastVisiblePage = 0;
    // The new chat message just arrived bar
    private boolean mIsNewMessageActive = true;
    /**
     * Banner view at the top of the conversation; it is looked up only for non-composer fragments,
     * so banner methods assume one of those.
     */
    private TextView mTopBannerMessage;
    /**
     * Null while no banner is shown; showTopBanner and hideTopBanner compare against it before
     * animating.
     */
    private TopBannerMode mTopBannerMode = null;
    // True if keyboard has been opened
    protected boolean mKeyboardIsVisible = false;
    // The height of the emoticon keyboard (landscape / portrait)
    protected int mKeyboardHeightLandscape = 1;
    /**
     * Both heights start at 1 and are replaced from dimension resources in onActivityCreated;
     * updateKeyboardHeight ignores values of zero or less, so the grid never collapses to nothing.
     */
    protected int mKeyboardHeightPortrait = 1;
    // Holder for resolved theme attributes
    protected TypedValue tv = new TypedValue();
    // The image Loader
    public ImageFetcher imageFetcher;
    // Cache folder for the conversation images
    public static final String IMAGE_CACHE_DIR = "thumbs";
    // The picture thumbnail size
    public static final int THUMBNAIL_SIZE = 350;
    // The help dialog
    protected HelpDialog mHelpDialog;
    // Popup dialog, cancelled on pause
    private CustomPopupDialog mPopupDialog;
    // The previous screen height difference
    private int mPreviousHeightDifference = 0;
    // The global on layout listeners
    private SparseArray<OnGlobalLayoutListener> mGlobalListeners = new SparseArray<>();

    /**
     * Duration in milliseconds of the banner slide in either direction.
     */
    private static final int ANIMATION_TIME = 500;
    // Last action on conversation list
    private static int sLastListAction = ListView.INVALID_POSITION;
    /**
     * Set true at creation and cleared when the user opens or navigates to a location, so
     * returning from that screen does not jump the list to the end; pages read it through
     * forceScrollToBottom().
     */
    private boolean mForceScrollToBottom;
    // Support for Swipe key
    private final int SWIPE_MIN_DISTANCE = 10;
    /**
     * Minimum downward drag in pixels and minimum velocity in pixels per second for the
     * input-field fling in createGestDetector; note that the velocity test there uses the
     * horizontal component.
     */
    private final int SWIPE_THRESHOLD_VELOCITY = 10;
    /**
     * Handler bound to the thread that constructs the fragment; the fling handler uses it to delay
     * hiding the keyboards by 100 ms.
     */
    final Handler handler = new Handler();
    // Selected technology
    protected Tech mCurrentSelectedTechnology = Tech.TECH_NONE;
    // Already shown the change techology DialogEvent
    protected boolean mAlreadyShown = false;
    // Should we display the warning or not
    protected boolean mShouldShowPreference = true;
    // OOBE chat input dialog (Tabs view)
    private OobeTourDialog mOobeTourDialog;
    // Integrated Message on/off
    protected boolean mIsIntegratedMessageActive = false;
    // Chat for spam folder
    private boolean mIsSpamFolder = false;
    // boolean to control if the constructer arguments were read or not
    private boolean mArgumentsRead = false;
    // Cache of MmsPartParsers (for resources in device)
    private Hashtable<Integer, MmsParserWrapper> mMmsCache = new Hashtable<>();
    // Has the fragment focus?
    private boolean mFragmentHasFocus = false;
    // Is the MultiDelete Action Bar active?
    private boolean mIsMultiDeleteEnabled = false;
    /**
     * Switched to FILE_TRANSFER by addFilePreview, addVCardPreview and setLocationLayout, and back
     * to TEXT by the close button or right after sendFileTransfer.
     */
    protected InputComposer mCurrentInputComposerType = InputComposer.TEXT;

    /**
     * Every findViewById in this class looks in this shared layout, so ids added by subclasses
     * must exist in it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.chat_create_screen, container, false);
    }

    /**
     * Runs the whole setup once an activity is attached: arguments, parent link, image cache,
     * keyboard heights, controllers, UI and any bundled action, in that order.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // The activity is stored and tested in one step; without an activity nothing is
        // initialised and the fields stay at their defaults.
        if ((mActivity = getActivity()) != null)
        {
            // A fresh screen starts with forced scrolling to the newest message.
            mForceScrollToBottom = true;
            mIsIntegratedMessageActive = ConfigurationCache.INSTANCE.isIntegratedMessagingActive();
            // Arguments are optional; each key is read only when the bundle exists and is not
            // empty, so mContactUri can still come from setContactNumber.
            if (getArguments() != null)
            {
                if (!getArguments().isEmpty())
                {
                    if (getArguments().containsKey("pt.vodafone.ephoneonenet.intent.extra.PHONE_NUMBER"))
                    {
                        // The peer arrives as a serialized URI under the PHONE_NUMBER extra.
                        mContactUri = (URI) getArguments().getSerializable("pt.vodafone.ephoneonenet.intent.extra.PHONE_NUMBER");
                    }
                    mMessageToSend = getArguments().getString("pt.vodafone.ephoneonenet.intent.extra.CHAT_MESSAGE");
                    // The spam flag defaults to false; when true the input bar is hidden and none
                    // of the input views are wired, which is why many methods test isSpamFolder
                    // first.
                    mIsSpamFolder = getArguments().getBoolean("pt.vodafone.ephoneonenet.intent.extra.IS_SPAM_FOLDER", false);
                }
            }

            // Get a handle to the parent fragment
            Fragment tempFragment = getParentFragment();
            // The parent link is kept only when the host is a RecentFragment; it stays null
            // otherwise and every use of it is null-checked.
            if (tempFragment != null && tempFragment instanceof RecentFragment)
            {
                mParentFragment = (RecentFragment) tempFragment;
            }

            // A chat without a peer cannot work, except the composer which picks its peer later;
            // phones close the activity and stop here, while tablets ask the parent to remove this
            // fragment and carry on with the setup.
            if (mContactUri == null && !(this instanceof MessageComposerFragment))
            {
                ReportManagerAPI.log(LogLevel.LL_WARN, TAG,
                                "Contact URI is null... Finishing chat");

                if (!ControlManager.getInstance().isTablet())
                {
                    mActivity.finish();
                    return;
                }
                else if (mParentFragment != null)
                {
                    mParentFragment.removeChatFragment();
                }
            }
            // Read once per creation; the dialog's checkbox later clears both the stored
            // preference and this field.
            mShouldShowPreference = Preferences.getShowTechnologyChangedDialog(mActivity);

            // Init the transient cache of group chat user colors
            mColorMap = new HashMap<>();

            // Image cache for the conversation thumbnails
            ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(mActivity, IMAGE_CACHE_DIR);
            // Memory cache limited to a quarter of the app memory, with the disk cache size taken
            // from preferences.
            cacheParams.setMemCacheSizePercent(0.25f); // Set memory cache to 25% of
            // app memory
            int diskCacheSize = Preferences.getImageCacheSize();
            cacheParams.setDiskCacheSize(diskCacheSize);
            // The ImageWorker takes care of loading images into our ImageView children
            // asynchronously
            imageFetcher = new ImageFetcher(mActivity, THUMBNAIL_SIZE);
            imageFetcher.addImageCache(mActivity.getSupportFragmentManager(), cacheParams);
            // Placeholder images for each media kind, resolved from the current theme's
            // attributes, are shown while a thumbnail loads.
            imageFetcher.setLoadingLocationImage(AbstractFragActivity
                            .getAttributeId(R.attr.imageLocationSample));
            imageFetcher.setLoadingLocalImage(AbstractFragActivity.getAttributeId(R.attr.imageSample));
            imageFetcher.setLoadingVideo(AbstractFragActivity.getAttributeId(R.attr.imageVideoSample));
            imageFetcher.setLoadingVCardImage(AbstractFragActivity.getAttributeId(R.attr.imageViewVCardShareBallonIcon));
            imageFetcher.setLoadingFileDefaultImage(AbstractFragActivity.getAttributeId(R.attr.imageViewFileDefaultIcon));

            // Emoticon grid heights for portrait and landscape come from dimensions; on phones the
            // portrait value is later replaced by the measured soft-keyboard height.
            mKeyboardHeightPortrait = (int) getResources().getDimension(
                            R.dimen.emoticon_keyboard_wrapper_dimen);
            mKeyboardHeightLandscape = (int) getResources().getDimension(
                            R.dimen.emoticon_keyboard_wrapper_dimen_land);

            // Controllers are built before the views so that any listener or subclass setup
            // reached from setUIComponents finds them in place.
            initControllers();
            setUIComponents();

            // handle bundled events (forwards, sends, etc) if any
            if (getArguments() != null && !getArguments().isEmpty()
                            && !mArgumentsRead)
            {
                // mArgumentsRead makes the bundled action (forward, send, share) run at most once
                // per fragment instance, even when onActivityCreated runs again with the same
                // arguments.
                handleExternalActions(getArguments().getString("pt.vodafone.ephoneonenet.intent.extra.ACTION"),
                                getArguments());
                mArgumentsRead = true;
            }
        }
    }

    /**
     * Overridable; mContactUri may still be null here for the composer, and the chat and
     * file-transfer controllers receive whatever value it has now.
     */
    protected void initControllers()
    {
        mChatController = new ChatController(this, mContactUri);
        mChatBackgroundController = new ChatBackgroundController(this);
        mLocationController = new LocationController(this);
        mVcardController = new VCardController(this);
        mFileTransferController = new FileTransferController(this, mContactUri);
        mContactsController = new ContactsController(this);
    }

    /**
     * Chooses the pages: the spam folder gets one SPAM page, non-integrated messaging gets a JOYN
     * page followed by an XMS page, and integrated messaging gets one ALL page. The tab strip is
     * shown only with two or more pages, so only the non-integrated case shows it.
     */
    protected void initPages()
    {
        mPages = new ArrayList<>();
        if (isSpamFolder())
        {
            mPages.add(ChatUtils.newChatListPage(InboxFilter.SPAM));
        }
        else if (!mIsIntegratedMessageActive)
        {
            mPages.add(ChatUtils.newChatListPage(InboxFilter.JOYN));
            mPages.add(ChatUtils.newChatListPage(InboxFilter.XMS));
        }
        else
        {
            mPages.add(ChatUtils.newChatListPage(InboxFilter.ALL));
        }
        // With one page the tab strip would offer nothing to switch, so it is removed from layout.
        if (mPages.size() < 2)
        {
            getView().findViewById(R.id.pts_chat_pager).setVisibility(View.GONE);
        }
        else
        {
            getView().findViewById(R.id.pts_chat_pager).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Rebuilds the pages only when the integrated-messaging flag actually changed, so repeated
     * calls from onResume and configurationUpdated cost nothing otherwise.
     */
    private void resetPages(boolean isIntegratedMessaging)
    {
        if (isIntegratedMessaging != mIsIntegratedMessageActive)
        {
            mIsIntegratedMessageActive = isIntegratedMessaging;
            // The rebuild and adapter notification are posted to the UI thread so the pager is
            // touched only there, whichever thread delivered the configuration change.
            getActivity().runOnUiThread(new Runnable()
            {
                public void run()
                {
                    initPages();
                    mPagerAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Finds the page fragment by its tag, which is the position turned into a string, as the
     * tagged pager adapter registers it.
     */
    protected ChatInnerFragment getPageFragment(int position)
    {
        return (ChatInnerFragment) mPagerAdapter.getFragment(mViewPager, String.valueOf(position));
    }

    /**
     * Returns null when there is no pager, as in the composer or after onDestroy.
     */
    public ChatInnerFragment getCurrentPageFragment()
    {
        return (mViewPager != null) ? getPageFragment(mViewPager.getCurrentItem()) : null;
    }

    /**
     * Returns the first page whose filter fits: an ALL page matches either request, XMS matches
     * onlyXMS true and JOYN matches false. For pages [JOYN, XMS] and onlyXMS true, index 0 is
     * skipped and index 1 is returned; a SPAM page matches neither, so the result is null.
     */
    public ChatInnerFragment getPageFragmentFiltered(boolean onlyXMS)
    {
        int i = 0;
        for (ChatFilterPage page : mPages)
        {
            InboxFilter filter = page.getFilter();
            if (onlyXMS && (filter == InboxFilter.ALL || filter == InboxFilter.XMS))
            {
                return getPageFragment(i);
            }
            else if (!onlyXMS && (filter == InboxFilter.ALL || filter == InboxFilter.JOYN))
            {
                return getPageFragment(i);
            }
            i++;
        }
        return null;
    }

    /**
     * List view of the visible page, or null when no page is found.
     */
    protected ListView getCurrentPageListView()
    {
        return (getCurrentPageFragment() != null) ? getCurrentPageFragment().getListView() : null;
    }

    /**
     * Null when the page at that position has no fragment yet.
     */
    protected ChatAdapter getPageAdapter(int position)
    {
        ChatInnerFragment page = getPageFragment(position);
        return (page == null) ? null : getPageFragment(position).getAdapter();
    }

    /**
     * Adapter of the page currently shown in the pager.
     */
    public ChatAdapter getCurrentPageAdapter()
    {
        ChatInnerFragment mChatInnerFragment = getCurrentPageFragment();
        return (mChatInnerFragment != null) ? mChatInnerFragment.getAdapter() : null;
    }

    /**
     * Adapter of the first page matching the SMS or non-SMS request, using the same rules as
     * getPageFragmentFiltered.
     */
    public ChatAdapter getPageAdapterFiltered(boolean onlyXMS)
    {
        ChatInnerFragment frag = getPageFragmentFiltered(onlyXMS);
        return (frag == null) ? null : frag.getAdapter();
    }

    /**
     * True only when the visible page was built with exactly the given filter.
     */
    public boolean isVisibleAdapter(InboxFilter filter)
    {
        ChatInnerFragment frag = getCurrentPageFragment();
        return (frag != null && frag.getFilter() == filter);
    }

    /**
     * Detaches the listeners set during setup so the views do not keep calling into this fragment.
     * The composer never set up the banner and pager, and the spam folder never wired the input
     * views, which is why each block is guarded.
     */
    @Override
    public void onDestroyView()
    {
        if (!(this instanceof MessageComposerFragment))
        {
            mTopBannerMessage.setOnClickListener(null);
            mViewPager.setOnPageChangeListener(null);
            mViewPager.setAdapter(null);
        }
        if (!mIsSpamFolder)
        {
            if (mTextChangeObserver != null)
            {
                mInputMessage.removeTextChangedListener(mTextChangeObserver);
            }
            mInputMessage.setOnEditorActionListener(null);
            mInputMessage.setOnTouchListener(null);
            mInputMessage.setFilters(new InputFilter[] {});
            mTechSendButton.setOnClickListener(null);
            mEmoticonsButton.setOnClickListener(null);
            mEmoticonGrid.setOnEmoticonSelectedListener(null);
            mEmoticonGrid.setOnEmoticonGridDeleteListener(null);
        }
        // Listeners are removed while the keys are still in the map, and before super so the views
        // can still be found through the activity.
        removeGlobalListeners();
        mGlobalListeners.clear();
        // The tablet delete plate and overflow listeners are only set on tablets outside the spam
        // folder.
        if (ControlManager.getInstance().isTablet() && !mIsSpamFolder)
        {
            // The same conditions as in setInputUICompomponents, so only listeners that were set
            // are cleared.
            mTabletDeleteView.setOnClickListener(null);
            getView().findViewById(R.id.iv_cancel_delete).setOnClickListener(null);
            mActivity.findViewById(R.id.iv_chat_overflow_action).setOnClickListener(null);
        }
        // Detaching happens before the platform tears the view hierarchy down.
        super.onDestroyView();
    }

    @Override
    public void onDestroy()
    {
        // Dropping the activity and view references lets late callbacks detect teardown through
        // their mActivity null checks.
        mActivity = null;
        mParentFragment = null;
        mViewPager = null;
        mPagerAdapter = null;
        mTextChangeObserver = null;
        collapseListener = null;
        mTopBannerMessage = null;
        mSmsCharCounter = null;
        mTechCurrent = null;
        mTechSendButton = null;
        mEmoticonGrid = null;
        mCallActionImageVoice = null;
        mCallActionVoice = null;
        mEmoticonsButton = null;
        mTabletDeleteView = null;
        mDeleteView = null;
        mInputMessage = null;
        // Closing the cache releases the fetcher's disk and memory cache; the field is nulled so
        // the list scroll listener stops using it.
        if (imageFetcher != null)
        {
            imageFetcher.closeCache();
            imageFetcher = null;
        }
        super.onDestroy();
    }

    /**
     * Refreshes the chat on return to the foreground. Without a peer only the composer is set up;
     * with one, notifications are dismissed, events subscribed, this chat is marked current, the
     * background and draft restored, pages re-checked and the input bar refreshed.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        if (mContactUri == null)
        {
            // The composer without a peer still needs its input bar in the right text or preview
            // state.
            setupInputComposer();
        }
        else
        {
            // Dismiss ChatMessage related status notifications
            dismissStatusNotifications();
            // Subclass caches are cleared before re-subscribing so fresh event data is not mixed
            // with stale values.
            clearCachedInformation();
            ReportManagerAPI.log(LogLevel.LL_DEBUG,
                            TAG,
                            "subscribing events to " + mContactUri);
            // Paired with unsubscribeEvents in onPause, so capability updates arrive only while
            // this screen is in front.
            subscribeEvents();
            // Marks this peer as the open chat; onPause resets it to null.
            ChatManager.getInstanceInternal().setCurrentChat(mContactUri);

            refreshSpecificUIComponents();

            // Apply the chat background
            mChatBackgroundImageView = (ImageView) getView().findViewById(R.id.iv_chat_background);
            if (mChatBackgroundImageView != null)
            {
                mChatBackgroundController.reapplyBackground(mActivity.getApplicationContext(), mContactUri);
            }
            if (!(this instanceof MessageComposerFragment))
            {
                // loadDraftEntry reads and then deletes the stored draft, so the text appears
                // once; onPause writes a new draft if text is still present.
                loadDraftEntry();
            }
            // Picks up any change to integrated messaging made while the screen was in the
            // background.
            resetPages(ConfigurationCache.INSTANCE.isIntegratedMessagingActive());
            if (!isSpamFolder())
            {
                // Input mode and line count depend on orientation and device type, so they are
                // applied again on each resume.
                applyMultilineSetting(getResources().getConfiguration().orientation);
                // replace stickers
                EmoticonManager.getInstance(mActivity).replaceEmoticonsWithImagesOnText(
                                mActivity,
                                mInputMessage.getText().toString(), "",
                                R.dimen.emoticon_chat_balloon, false);
                // Applies any pending mMessageText, such as a draft just loaded.
                setMessageText();
                // Text left in the field means the user is still composing, so the typing state is
                // announced again.
                if (mInputMessage.getText().toString().length() > 0)
                {
                    handleIsTyping(true);
                }

                // Clear the focus left on the input behind the visible emoticon grid
                if (mEmoticonGrid.getVisibility() == View.VISIBLE && mInputMessage.hasFocus())
                {
                    // With the emoticon grid open, focus left on the input could bring up the soft
                    // keyboard over the grid.
                    mInputMessage.clearFocus();
                }
            }
            if (mParentFragment != null)
            {
                // The pane is closed after a delay so the chat is shown in full.
                mParentFragment.closeSlidingPaneWithDelayed();
            }

            setupInputComposer();

            // Registers for preview layout events (see onEventPreviewLayoutSet); onPause
            // unregisters by passing null.
            imageFetcher.subscriveEventImageWorkerLayoutUpdate(this);
        }
    }

    /**
     * Refreshes the input bar for the current composer type and wires its close control, which
     * drops any pending preview by going back to TEXT; the listener is replaced on each call.
     */
    private void setupInputComposer()
    {
        updateInputComposer();

        LinearLayout closeInputComposer = (LinearLayout) getView().findViewById(R.id.ll_input_composer_close);

        closeInputComposer.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                mCurrentInputComposerType = InputComposer.TEXT;

                updateInputComposer();
            }
        });
    }

    /**
     * Removes this peer's chat notification, whose id is the hash code of the peer URI, plus the
     * shared undelivered-messages notification, whose id is its enum ordinal, and stops the custom
     * chat notification for the same hash. mContactUri must be non-null.
     */
    public void dismissStatusNotifications()
    {
        // Dismiss this contact ChatMessages notifications
        StatusNotificationManager.cancelNotification(mActivity, mContactUri.hashCode(),
                        BaseNotification.StatusNotificationID.NOTIFICATION_IM);
        // Dismiss undelivered ChatMessages notification icon
        StatusNotificationManager.cancelNotification(mActivity,
                        BaseNotification.StatusNotificationID.NOTIFICATION_UNDELIVERED_MESSAGES.ordinal(),
                        BaseNotification.StatusNotificationID.NOTIFICATION_UNDELIVERED_MESSAGES);
        CustomNotificationManager.getInstante().stopChatNotification(mContactUri.hashCode());
    }

    /**
     * Fills the display with the background bitmap, scaled uniformly and centred so the image
     * covers both dimensions; a null bitmap clears the background. Other chat types return at
     * once.
     */
    @Override
    public void applyBackgroundImage(Bitmap backgroundBitmap)
    {
        if (!(this instanceof SingleChatFragment || this instanceof GroupChatFragment))
            return;

        if (mChatBackgroundImageView != null)
        {
            if (backgroundBitmap == null)
            {
                mChatBackgroundImageView.setImageDrawable(null);
            }
            else
            {
                // Scale the bitmap to fill the display, centered
                int[] size = Utils.getDisplayDimensions(mActivity);
                float width = size[0], height = size[1];

                float bitmapWidth = backgroundBitmap.getWidth();
                float bitmapHeight = backgroundBitmap.getHeight();

                // Taking the larger ratio makes the image cover the screen. For a 1080x1920
                // display and a 540x540 bitmap: max(1920/540 = 3.56, 1080/540 = 2) = 3.56, giving
                // a 1920x1920 image.
                float scale = Math.max(height / bitmapHeight, width / bitmapWidth);
                // Centring offsets: in the same example deltaX = (1080 - 1920) / 2 = -420 and
                // deltaY = (1920 - 1920) / 2 = 0, so the overflow is trimmed equally from both
                // sides.
                float deltaX = (width - bitmapWidth * scale) / 2.0f;
                float deltaY = (height - bitmapHeight * scale) / 2.0f;

                // Scaling is applied first and translation after it, so the offsets are in display
                // pixels rather than bitmap pixels.
                Matrix matrix = new Matrix();
                matrix.postScale(scale, scale);
                matrix.postTranslate(deltaX, deltaY);
                // The matrix only takes effect when the view's scale type is MATRIX, which the
                // layout must provide.
                mChatBackgroundImageView.setImageBitmap(backgroundBitmap);
                mChatBackgroundImageView.setImageMatrix(matrix);
            }
        }
    }

    /**
     * Reuses an open tour dialog by refreshing its balloons, or creates one whose dismiss clears
     * the field so the next call builds a fresh dialog.
     */
    public void showOobeDialog(List<OobeTourBalloon> balloons, List<String> sharedPreferences)
    {
        if (isSpamFolder())
            return;

        // Keyboards are hidden first so they do not cover the tour balloons.
        hideKeyboards();
        if (mOobeTourDialog != null)
        {
            mOobeTourDialog.refreshDialog(balloons, sharedPreferences);
        }
        else
        {
            mOobeTourDialog = new OobeTourDialog(getActivity(), balloons, sharedPreferences);
            mOobeTourDialog.setOnDismissListener(new OnDismissListener()
            {
                @Override
                public void onDismiss(DialogInterface dialog)
                {
                    mOobeTourDialog = null;
                }
            });
        }
        mOobeTourDialog.show();
    }

    /**
     * Shows the tour once the current list has been laid out. The listener stays registered for
     * 3000 ms, so every layout in that window calls showOobeTour; it is also stored under the list
     * view id so removeGlobalListeners can drop it when the view is destroyed.
     */
    protected void setOobeTour()
    {
        if (isSpamFolder())
            return;

        final ListView listView = getCurrentPageListView();
        if (listView != null)
        {
            ViewTreeObserver vto = listView.getViewTreeObserver();
            final int listViewId = listView.getId();
            mGlobalListeners.put(listViewId, new OnGlobalLayoutListener()
            {
                @Override
                public void onGlobalLayout()
                {
                    showOobeTour();
                    // Inside the delayed Runnable, this would refer to the Runnable, so the
                    // listener keeps a reference to itself for removal.
                    final OnGlobalLayoutListener self = this;
                    // remove this listener after a delay
                    new Handler().postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (listView != null)
                            {
                                Utils.removeOnGlobalLayoutListener(listView.getViewTreeObserver(), self);
                            }
                        }
                    }, 3000);
                }
            });
            // The listener is taken back from the map so the same instance is registered and later
            // removed.
            vto.addOnGlobalLayoutListener(mGlobalListeners.get(listViewId));
        }
    }

    /**
     * Returns a balloon anchored to the newest visible message row, or null when the list, row or
     * message wrapper is not available. It walks back from the last visible position past
     * non-message entries such as separators or the typing row.
     */
    protected OobeTourBalloon createOobeConversationListTour()
    {
        OobeTourBalloon balloon = null;
        String text = mActivity.getResources().getString(R.string.oobe_chat_tour_bubble);
        // get last message entry
        ListView listView = getCurrentPageListView();
        if (listView != null)
        {
            int bubblePosition = listView.getLastVisiblePosition();
            if (bubblePosition >= 0)
            {
                MessageEntry entry = (MessageEntry) listView.getItemAtPosition(bubblePosition);
                // The walk stops at position 0, so the entry there is used whatever its type.
                while (entry != null && bubblePosition > 0 && !entry.isMessage())
                {
                    entry = (MessageEntry) listView.getItemAtPosition(--bubblePosition);
                }
                if (entry != null)
                {
                    /*
                     * In case we are using listview as an android view object we need to calculate the index according to the
                     * first visible view and its header view count.
                     */
                    int firstPosition = listView.getFirstVisiblePosition() - listView.getHeaderViewsCount();
                    // The adapter position is turned into a child index. For example, with first
                    // visible position 10, one header and the message at 12: firstPosition = 9 and
                    // wantedChild = 12 - 9 = 3.
                    int wantedChild = bubblePosition - firstPosition;
                    // Say that firstPosition = 10, we would get wantedChild = 11-10 = 1
                    if (wantedChild >= 0 && wantedChild < listView.getChildCount())
                    {
                        // Rows are expected to be ViewGroups containing the message wrapper the
                        // balloon points at.
                        ViewGroup messageView = (ViewGroup) listView.getChildAt(wantedChild);
                        if (messageView != null)
                        {
                            View view = messageView.findViewById(R.id.ll_message_wrapper);
                            if (view != null)
                            {
                                balloon = new OobeTourBalloon(text, view, OobeTourBalloon.BALLOON_RELATIVE_POSITION.CENTER,
                                                listView);
                            }
                        }
                    }
                }
            }
        }
        return balloon;
    }

    /**
     * Opens the background picker for this peer; the spam folder offers no background.
     */
    public void showBackgroundSelectionDialog()
    {
        if (!isSpamFolder())
        {
            mChatBackgroundController.showBackgroundSelectionDialog(mActivity, this, mContactUri);
        }
    }

    /**
     * In multi-delete mode the back key only leaves that mode and reports the key as used;
     * otherwise the base class decides.
     */
    @Override
    public boolean handleKeyUp(int keyCode)
    {
        boolean usedKey = false;

        // The back key leaves the multi delete mode
        if (keyCode == KeyEvent.KEYCODE_BACK && mIsMultiDeleteEnabled)
        {
            hideDeleteMultipleLayout();
            usedKey = true;
        }
        else
        {
            usedKey = super.handleKeyUp(keyCode);
        }

        return usedKey;
    }

    /**
     * Handles an action bundled into the arguments or sent from outside. START_CHAT either sends
     * the given text at once or, when CHAT_SEND_MESSAGE is false, leaves it in the input; vCard,
     * location and file-picker actions go to their controllers. Any other action goes to the
     * file-transfer controller with a technology decided here.
     */
    @Override
    public void handleExternalActions(String action, Bundle extras)
    {
        super.handleExternalActions(action, extras);

        boolean isTechXms;

        if ("pt.vodafone.ephoneonenet.intent.action.START_CHAT".equals(action))
        {
            if (extras.containsKey("pt.vodafone.ephoneonenet.intent.extra.CHAT_MESSAGE"))
            {
                String message = extras.getString("pt.vodafone.ephoneonenet.intent.extra.CHAT_MESSAGE");
                boolean sendMessage = extras.getBoolean("pt.vodafone.ephoneonenet.intent.extra.CHAT_SEND_MESSAGE",
                                true);
                boolean techXms = extras.getBoolean("pt.vodafone.ephoneonenet.intent.extra.CHAT_SEND_MESSAGE_TECH_XMS",
                                false);
                if (sendMessage)
                {
                    // IM is chosen only when neither the XMS extra nor the current SMS mode asks
                    // for XMS; for example techXms false and mSmsMode true gives TECH_XMS.
                    Tech tech = (!techXms && !mSmsMode) ? Tech.TECH_IM : Tech.TECH_XMS;
                    mChatController.sendTextMessage(message, tech);
                }
                else
                {
                    // Prefilled text leaves the cursor at its end so the user can keep typing.
                    mInputMessage.setText(message);
                    mInputMessage.setSelection(mInputMessage.getText().length());
                }
            }
        }
        else if ("pt.vodafone.ephoneonenet.intent.action.VCARD_SHARE".equals(action))
        {
            // The vCard controller decides the technology from the current SMS mode.
            mVcardController.handleExternalAction(action, extras, mSmsMode);
        }
        else if ("pt.vodafone.ephoneonenet.intent.action.START_GEO_LOCATION_PUSH".equals(action)
                        || "pt.vodafone.ephoneonenet.intent.action.START_LOCATION_FILE_PICKER".equals(action))
        {
            // Both location actions go through the location controller, with the parent fragment
            // for any follow-up screens.
            mLocationController.handleExternalAction(action, extras, mParentFragment, null, false);
        }
        else if ("pt.vodafone.ephoneonenet.intent.action.START_FT_FILE_PICKER".equals(action))
        {
            // The file picker action always uses the non-SMS path here.
            mFileTransferController.handleExternalActions(action, extras, false);
        }
        else
        {
            // Try to recover techXms from the current chat contact
            if (mContactUri != null)
            {
                // A peer whose number is not RCS-capable puts the chat into SMS mode.
                mSmsMode = !(new PhoneNumber(mContactUri)).isRcs();
            }
            // An XMS extra already in the bundle overrides the mode for this call, but the bundle
            // is then rewritten with mSmsMode. For example, extra true and an RCS peer give
            // mSmsMode false, isTechXms true, and a stored extra of false.
            isTechXms = extras.getBoolean("pt.vodafone.ephoneonenet.intent.extra.CHAT_SEND_MESSAGE_TECH_XMS",
                            mSmsMode);
            extras.putBoolean("pt.vodafone.ephoneonenet.intent.extra.CHAT_SEND_MESSAGE_TECH_XMS", mSmsMode);
            mFileTransferController.handleExternalActions(action, extras, isTechXms);
        }
    }

    /**
     * Puts pending mMessageText into the input with emoticon codes replaced by images, then moves
     * the cursor to the end. The work is posted to the UI thread, and the field is cleared inside
     * the posted task so the text is applied once.
     */
    protected void setMessageText()
    {
        if (!TextUtils.isEmpty(mMessageText))
        {
            // replace stickers
            mActivity.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    SpannableString newText = EmoticonManager.getInstance(mActivity)
                                    .replaceEmoticonsWithImagesOnText(
                                                    mActivity,
                                                    mMessageText, mMessageText,
                                                    R.dimen.emoticon_chat_balloon, true);
                    if (newText != null)
                    {
                        // Any IME composing span is cleared first so it is not carried onto the
                        // replaced text.
                        mInputMessage.clearComposingText();
                        mInputMessage.setText(newText);
                    }
                    // The cursor move is posted once more so it happens after the new text is laid
                    // out.
                    mInputMessage.post(new Runnable()
                    {
                        public void run()
                        {
                            mInputMessage.setSelection(mInputMessage
                                            .getText().toString().length());
                        }
                    });
                    mMessageText = null;
                }
            });
        }
    }

    /**
     * Undoes the resume work: cancels any popup dialog, stops event delivery, clears the current
     * chat and stops typing, then keeps unsent text as a draft and saves recent emoticons.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        // The popup is cancelled rather than left open over a paused screen.
        if (mPopupDialog != null && mPopupDialog.getDialog() != null)
        {
            mPopupDialog.getDialog().cancel();
        }

        // Undo all persistent chat events subscription
        ReportManagerAPI.log(LogLevel.LL_DEBUG,
                        TAG,
                        "unsubscribing events to " + mContactUri);
        unsubscribeEvents();
        ChatManager.getInstanceInternal().setCurrentChat(null);
        // Peers are told typing stopped, since the user has left the screen.
        handleIsTyping(false);

        if (!isSpamFolder())
        {
            // Save the typed message (if any)
            if (mInputMessage.getText().length() != 0 && !(this instanceof MessageComposerFragment))
            {
                saveDraftEntry();
            }
            if (mActivity != null)
            {
                // Recently used emoticons are stored so the grid can show them next time.
                EmoticonManager.getInstance(mActivity).saveRecentEmoticons(mActivity);
            }
            // Hide contextual action bar
            if (mIsMultiDeleteEnabled)
            {
                // Multi-delete mode is closed so the action bars are back to normal when the
                // screen returns.
                hideDeleteMultipleLayout();
            }
        }

        // Unregisters from preview layout events, matching the registration in onResume.
        imageFetcher.subscriveEventImageWorkerLayoutUpdate(null);
    }

    /**
     * Routes activity results by request code. File, camera, recorder, sticker and sketch results
     * go to the file-transfer controller with the current SMS mode; location, vCard, forward and
     * background results go to their handlers; unknown codes reach the subclass's activityResult.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        ReportManagerAPI.log(LogLevel.LL_DEBUG,
                        TAG,
                        "onActivityResult techForCurrentActionIsXMS:" + mSmsMode);
        switch (requestCode)
        {
            // File transfer requests
            case Values.REQUEST_CODE_CAMERA_PICTURE:
            case Values.REQUEST_CODE_CAMERA_PICTURE_CUSTOM:
            case Values.REQUEST_CODE_CAMERA_VIDEO:
            case Values.REQUEST_CODE_CAMERA_VIDEO_CUSTOM:
            case Values.REQUEST_CODE_SELECT_FILE:
            case Values.REQUEST_CODE_AUDIO_RECORDER:
            case Values.REQUEST_CODE_EDIT_PICTURE:
            case Values.REQUEST_CODE_PICK_STICKER:
            case Values.REQUEST_CODE_SELECT_FILE_SKETCH:
                // The file-transfer controller receives mSmsMode so the picked media is sent by
                // SMS or chat according to the current page.
                mFileTransferController.handleActivityResult(requestCode, resultCode, data, mSmsMode, null);
                break;

            // Location share
            case Values.REQUEST_CODE_LOCATION_SHARE:
                // Location results need the peer and the SMS mode to build the outgoing share.
                mLocationController.handleActivityResult(requestCode, resultCode, data, mContactUri, mSmsMode);
                break;

            // vCard share
            case Values.REQUEST_CODE_PICK_PHONE_NUMBER_FOR_SHARE_VCARD:
                // The picked contact is turned into a vCard share to this peer.
                mVcardController.handleActivityResult(requestCode, resultCode, data, mContactUri, mSmsMode);
                break;

            // Forward: number picked
            case Values.REQUEST_CODE_PICK_PHONE_NUMBER_FOR_FORWARD:
                // The forward target is used only on success; mMessageForward must have been set
                // by the forward option beforehand.
                if (resultCode == Activity.RESULT_OK)
                {
                    handleForwardNumber((URI) data.getSerializableExtra("pt.vodafone.ephoneonenet.intent.extra.PHONE_NUMBER"));
                }
                break;

            // A gallery pick delivers a content URI that is turned into a file path before the
            // controller stores it as this peer's background.
            case Values.REQUEST_CODE_BACKGROUND_IMAGE_PICK:
                if (resultCode == Activity.RESULT_OK)
                {
                    // User has picked a photo from gallery (or other) as a background for his chat
                    // Return the image data
                    Uri selectedImageUri = data.getData();
                    // The file path is resolved from the gallery URI returned by the picker.
                    String filePath = Utils.getFilePathFromGalleryUri(selectedImageUri);
                    // Process
                    mChatBackgroundController.handleSelectedChatBackground(mActivity, filePath, mContactUri);
                }
                break;

            // The camera intent writes to a fixed temporary file, so the path is rebuilt here
            // instead of being read from the result.
            case Values.REQUEST_CODE_BACKGROUND_CAMERA_PICTURE:
                if (resultCode == Activity.RESULT_OK)
                {
                    // User has captured a photo to be set as background for his chat
                    // Return the image data
                    String filePath = StorageManager.getInstance().getTemporaryFilesPath()
                                    + "temp_background";
                    // Process
                    mChatBackgroundController.handleSelectedChatBackground(mActivity, filePath, mContactUri);
                }
                break;

            // Back from navigation to a location
            case 27:
                // Request code 27 is the one used by the navigate-to option in
                // getLongClickOptions; coming back from navigation keeps the current scroll
                // position.
                setForceScrollToBottom(false);
                break;

            // Codes not listed here belong to subclasses.
            default:
                activityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * Stops capability polling and contact updates; called from onPause.
     */
    protected void unsubscribeEvents()
    {
        mCapabilitiesController.pause();
        unsubscribeContactEvents();
    }

    /**
     * Resumes contact updates for the peer's username.
     */
    protected void subscribeContactEvents()
    {
        mContactsController.resume(mContactUri.getUsername());
    }

    /**
     * Stops contact updates.
     */
    protected void unsubscribeContactEvents()
    {
        mContactsController.pause();
    }

    /**
     * Starts capability updates for the peer and registers for configuration changes, which arrive
     * in configurationUpdated.
     */
    protected void subscribeEvents()
    {
        mCapabilitiesController.resume(mContactUri);
        ConfigurationCache.INSTANCE.subscribeConfiguration(this);

    }

    /**
     * A configuration change can switch integrated messaging on or off, which changes the page
     * layout.
     */
    @Override
    public void configurationUpdated()
    {
        resetPages(ConfigurationCache.INSTANCE.isIntegratedMessagingActive());
    }

    /**
     * Forwards the stored message to the picked number. For text entries all texts are joined with
     * newlines and a new chat with that text is opened; file entries go to the file-transfer
     * controller. The stored message is cleared afterwards, and nothing happens when either the
     * number or the message is null.
     */
    protected void handleForwardNumber(URI number)
    {
        String messageText;
        if (number != null && mMessageForward != null)
        {
            List<Entry> messages = mMessageForward.getMessages();
            Entry entry = messages.get(0);
            switch (entry.getType())
            {
                // Text messages (single / group)
                case Entry.ENTRY_CHAT:
                case Entry.ENTRY_GROUP_CHAT:
                    InstantMessageWrapper im;
                    messageText = "";
                    for (Entry e : messages)
                    {
                        if (entry.getType() == Entry.ENTRY_GROUP_CHAT)
                        {
                            GroupChatMessage chatMessage = ((GroupChatMessageEntry) e).getData();
                            im = new InstantMessageWrapper(chatMessage);
                        }
                        else
                        {
                            ChatMessage chatMessage = ((ChatMessageEntry) e).getData();
                            im = new InstantMessageWrapper(chatMessage);
                        }
                        // A newline is added only after some non-blank text; for texts ["", "a",
                        // "b"] the result is "a\nb".
                        if (messageText.trim().length() == 0)
                            messageText += im.getText();
                        else
                            messageText += "\n" + im.getText();
                    }

                    // Open a chat with the picked contact holding the text
                    getActivity().startActivity(
                            IntentCreator.Chat.openChat(getActivity(), number,
                                    messageText, false));
                    // The new chat is opened as a fresh activity with the forwarded text.
                    break;
                // File transfers (single / group)
                case Entry.ENTRY_FILE_TRANSFER:
                case Entry.ENTRY_GROUP_FT:
                    // The file-transfer controller re-sends the file to the new number.
                    mFileTransferController.handleForwardFileNumber(number, entry);
                    break;
                default:
                    break;
            }
            // Clearing the stored message prevents a later pick from forwarding it again.
            mMessageForward = null;
        }
    }

    /**
     * Builds the fragment's views: banner and pager for non-composer fragments, the input bar
     * unless in the spam folder, the RCS badge on tablets, then the subclass views.
     */
    private void setUIComponents()
    {
        if (!(this instanceof MessageComposerFragment))
        {
            mTopBannerMessage = (TextView) getView().findViewById(R.id.tv_chat_top_banner);
            // When the layout hides the banner, new-message banners are disabled: hideTopBanner
            // returns at once and showTopBanner never starts from an empty state.
            if (mTopBannerMessage.getVisibility() == View.GONE)
            {
                mIsNewMessageActive = false;
            }
            // Pages must exist before the adapter is created, because its count comes from mPages.
            initPages();
            mPagerAdapter = new ChatPagerAdapter(getChildFragmentManager());
            mViewPager = (ViewPager) getView().findViewById(R.id.vp_chat_pager);
            mViewPager.setOnPageChangeListener(this);
            // The offscreen limit equals the page count, so every page stays created and tag
            // lookups can reach any page.
            mViewPager.setOffscreenPageLimit(mPagerAdapter.getCount());
            mViewPager.setAdapter(mPagerAdapter);
        }
        if (isSpamFolder())
        {
            // The spam folder is read-only, so the whole input bar is removed.
            getView().findViewById(R.id.input_wrapper).setVisibility(View.GONE);
        }
        else
        {
            setInputUICompomponents();
        }
        if (ControlManager.getInstance().isTablet())
        {
            // Tablets show an RCS badge beside the avatar.
            setupIsRCSAvatarIcon();
        }
        setSpecificUIComponents();
    }

    /**
     * Makes the RCS badge visible when the cached contact is RCS; it never hides it, so the
     * layout's default covers other contacts.
     */
    private void setupIsRCSAvatarIcon()
    {
        if (mContactUri != null)
        {
            Contact contact = ContactUtils.getCachedContact(mContactUri.getUsername());

            View v = getView().findViewById(R.id.iv_rcs);
            if (v != null && contact != null && contact.isRcs())
            {
                v.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Looks up and wires the input bar: send button, text observer, emoticon grid and button,
     * keyboard height, touch gestures, delete mode views and the IME send action. It also adds
     * layout listeners that record the tablet separator position and track soft-keyboard
     * visibility.
     */
    private void setInputUICompomponents()
    {
        // get first time all elements
        mInputMessage = (FontEditText) getView().findViewById(R.id.et_chat_input_message);
        mSmsCharCounter = (TextView) getView().findViewById(R.id.tv_chat_char_counter);
        mTechCurrent = (FontTextView) getView().findViewById(R.id.tv_message_type);
        mTechSendButton = (Button) getView().findViewById(R.id.btn_chat_send_button);
        // The subclass decides what the send button does through createSendButtonClickListener.
        mTechSendButton.setOnClickListener(createSendButtonClickListener());

        // add text watcher to count characters and/or check if user is typing
        mTextChangeObserver = new EmoticonsTextChangeObserver(this, mInputMessage,
                mSmsCharCounter, mTechSendButton, mTechCurrent, mSmsMode);
        // The observer counts characters and reports typing; it receives the current SMS mode,
        // which setLayoutXms and setLayoutJoyn later update.
        mInputMessage.addTextChangedListener(mTextChangeObserver);
        mEmoticonGrid = (EmoticonGrid) getView().findViewById(R.id.eg_emoticons_grid);
        // Subclasses decide how a chosen emoticon is put into the input and how grid delete
        // removes text.
        mEmoticonGrid.setOnEmoticonSelectedListener(createEmoticonGridEmoticonSelectedListener(mInputMessage));
        mEmoticonGrid.setOnEmoticonGridDeleteListener(createInputMessageDeleteListener());
        mEmoticonsButton = (Button) getView().findViewById(R.id.btn_chat_emoticons_button);
        mEmoticonsButton.setOnClickListener(createEmoticonsButtonClickListener());

        // Initial keyboard height settings
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            // The grid starts at the height matching the current orientation.
            updateKeyboardHeight(mKeyboardHeightLandscape);
        }
        else
        {
            updateKeyboardHeight(mKeyboardHeightPortrait);
        }
        // Touching the input hides the emoticon grid; a downward fling hides the keyboards
        mInputMessage.setOnTouchListener(createInputMessageTouchListener(createGestDetector()));
        // Phones prepare the activity's delete action bar now so showDeleteMultipleLayout only has
        // to show it; the count starts at "(0)".
        if (!ControlManager.getInstance().isTablet())
        {
            ActionBar topActionbar = (ActionBar) getActivity().findViewById(R.id.ab_delete_actionbar);
            topActionbar.setDisplayShowBackEnabled(true);
            topActionbar.setDisplayShowTitleEnabled(true);
            topActionbar.setDisplayShowHomeEnabled(false);
            topActionbar.setDisplayShowTitleIconEnabled(false);
            topActionbar.setDisplayShowSubtitleEnabled(false);
            topActionbar.setBackIcon(AbstractFragActivity.getAttributeId(R.attr.actionBarBackIcon));
            topActionbar.setBackAction(getCancelDelete());
            topActionbar.setTitle(mActivity.getString(R.string.selected_messages));
            topActionbar.setTitleRight("(" + mSelectedMessages.size() + ")");
            // The phone delete view is created in code and placed into the bottom action bar when
            // delete mode starts.
            mDeleteView = new DeleteView(getActivity());
            mDeleteView.setDeleteAction(onDeleteOptionSelected());
        }
        if (ControlManager.getInstance().isTablet())
        {
            // On tablets the delete plate is part of the layout and its click opens the delete
            // confirmation.
            mTabletDeleteView = getView().findViewById(R.id.ll_actionbar_delete_plate);
            mTabletDeleteView.setOnClickListener(onDeleteOptionSelected());

            getView().findViewById(R.id.iv_cancel_delete).setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    hideDeleteMultipleLayout();
                }
            });
            // Tablets have an overflow button in the activity that opens createOverflowDialog.
            createOverflowMenu();

            // Initiate the separator position to the input bar end
            final RelativeLayout actionBarContainer = (RelativeLayout) getView().findViewById(R.id.rl_top_bar);
            ViewTreeObserver vto = actionBarContainer.getViewTreeObserver();
            // One-shot listener: after the first layout it removes itself and stores the bottom
            // edge of the top bar, which the share and overflow dialogs use as their top offset.
            mGlobalListeners.put(R.id.rl_top_bar, new OnGlobalLayoutListener()
            {
                @SuppressLint("NewApi")
                @Override
                public void onGlobalLayout()
                {
                    // The removal method was renamed in Jelly Bean, so each API level calls the
                    // name it supports.
                    if (Utils.hasMinimumSdk(Build.VERSION_CODES.JELLY_BEAN))
                    {
                        actionBarContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                    else
                    {
                        actionBarContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                    // The bottom of the top bar, in pixels from the parent's top, marks where
                    // tablet dialogs start.
                    mSeparatorPosition = actionBarContainer.getBottom();
                }
            });

            vto.addOnGlobalLayoutListener(mGlobalListeners.get(R.id.rl_top_bar));
        }
        // Send message on virtual key enter
        mInputMessage.setOnEditorActionListener(new OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                boolean handled = false;
                // The IME offers the send action only in single-line mode, which
                // applyMultilineSetting sets up.
                if (actionId == EditorInfo.IME_ACTION_SEND)
                {
                    // The field is cleared only when sendMessage accepts the text, so rejected
                    // text stays for another try.
                    if (sendMessage(mInputMessage.getText().toString().trim()))
                    {
                        mInputMessage.setText("");
                    }
                    // The send action is always consumed so the IME does not also insert a newline
                    // or move focus.
                    handled = true;
                }
                return handled;
            }
        });
        // Track the soft keyboard visibility from the visible display frame
        final View parentLayout = getView().findViewById(R.id.rl_chat_create_screen);
        // Estimates the soft keyboard from the gap between the root view height and the visible
        // frame bottom; a gap over 150 px counts as an open keyboard. For example, a root of 1920
        // and a frame bottom of 1100 give 820, so the keyboard is open and a portrait phone sizes
        // the emoticon grid to 820 px to take the keyboard's place.
        mGlobalListeners.put(R.id.rl_chat_create_screen, new OnGlobalLayoutListener()
        {
            public void onGlobalLayout()
            {

                Rect r = new Rect();
                parentLayout.getWindowVisibleDisplayFrame(r);

                int screenHeight = parentLayout.getRootView().getHeight();
                int heightDifference = screenHeight - r.bottom;

                // Only a change in the gap is handled, because global layout fires for many
                // unrelated layouts.
                if (heightDifference != mPreviousHeightDifference)
                {
                    mPreviousHeightDifference = heightDifference;

                    // The 150 px threshold separates a keyboard from smaller changes such as a
                    // status bar.
                    if (heightDifference > 150)
                    {
                        mKeyboardIsVisible = true;

                        if (mViewPager != null)
                        {
                            final ChatInnerFragment fragment = getCurrentPageFragment();
                            if (fragment != null)
                            {
                                // Opening the keyboard keeps the newest message in view above it.
                                fragment.scrollConversation(ScrollTo.SCROLL_CONVERSATION_TO_BOTTOM, true);
                            }
                        }

                        if (!ControlManager.getInstance().isTablet())
                        {
                            // Landscape uses the fixed landscape dimension rather than the
                            // measured gap.
                            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                            {
                                updateKeyboardHeight((int) getResources().
                                        getDimension(R.dimen.emoticon_keyboard_wrapper_dimen_land));
                            }
                            else
                            {
                                // Portrait phones copy the measured keyboard height so switching
                                // to the grid keeps the same layout.
                                updateKeyboardHeight(heightDifference);
                            }
                        }

                    }
                    else
                    {
                        // A gap of 150 px or less is treated as a closed keyboard.
                        mKeyboardIsVisible = false;
                    }

                }
            }
        });
        parentLayout.getViewTreeObserver()
                .addOnGlobalLayoutListener(mGlobalListeners.get(R.id.rl_chat_create_screen));
    }

    /**
     * Removes each stored layout listener from the view with the stored id, found through the
     * activity; ids whose view can no longer be found are skipped.
     */
    private void removeGlobalListeners()
    {
        for (int i = 0; i < mGlobalListeners.size(); i++)
        {
            int viewId = mGlobalListeners.keyAt(i);
            View view = mActivity.findViewById(viewId);
            if (view != null)
            {
                Utils.removeOnGlobalLayoutListener(view.getViewTreeObserver(), mGlobalListeners.get(viewId));
            }
        }
    }

    /**
     * Heights of zero or less are ignored so a bad measurement leaves the previous size; the grid
     * always spans the full width.
     */
    private void updateKeyboardHeight(int height)
    {
        if (mEmoticonGrid != null && height > 0)
        {
            mEmoticonGrid.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, height));
        }
    }

    /**
     * After rotation, phones switch the grid to the stored height for the new orientation while
     * tablets keep theirs; non-composer chats then scroll to the newest message.
     */
    private void updateEmoticonGridHeight(int orientation)
    {
        if (!ControlManager.getInstance().isTablet())
        {
            if (orientation == Configuration.ORIENTATION_LANDSCAPE)
            {
                updateKeyboardHeight(mKeyboardHeightLandscape);
            }
            else
            {
                updateKeyboardHeight(mKeyboardHeightPortrait);
            }
        }
        if (!(this instanceof MessageComposerFragment)
                && getCurrentPageFragment() != null)
        {
            getCurrentPageFragment().scrollConversation(ScrollTo.SCROLL_CONVERSATION_TO_BOTTOM, true);
        }
    }

    /**
     * Allows a multi-line input on tablets, or on phones in portrait, and only when the multiline
     * preference is on; otherwise the field is single-line with a send action. The caret position
     * is saved first because changing the input type can reset the selection.
     */
    private void applyMultilineSetting(int orientation)
    {
        boolean multilineSupported = (ControlManager.getInstance().isTablet()) || (orientation == Configuration.ORIENTATION_PORTRAIT);
        boolean isMultiline = multilineSupported ? Preferences.isChatMultilineInputEnabled() : false;
        int position = mInputMessage.getSelectionStart();
        // Sentence capitalisation is reapplied with the text class each time.
        mInputMessage.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        if (isMultiline)
        {
            mInputMessage.setSingleLine(false);
            // Multi-line input grows up to five lines before scrolling.
            mInputMessage.setMaxLines(5);
        }
        else
        {
            // Single-line mode turns the IME enter key into send, which the editor action listener
            // handles.
            mInputMessage.setImeOptions(EditorInfo.IME_ACTION_SEND);
            mInputMessage.setSingleLine(true);
        }
        // The caret is put back where it was before the changes.
        mInputMessage.setSelection(position);
    }

    // Hide the soft keyboard and the emoticon grid
    public void hideKeyboards()
    {
        // The spam folder has no input views, so there is nothing to hide.
        if (!isSpamFolder())
        {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            // Hiding uses the input's window token, so it works even when the input is not
            // focused.
            imm.hideSoftInputFromWindow(mInputMessage.getWindowToken(), 0);
            hideEmoticonGrid();
            updateEmoticonButtonBackgroundResource();
        }
    }

    // New Message Bar animation listener
    private Animation.AnimationListener collapseListener = new Animation.AnimationListener()
    {
        public void onAnimationStart(Animation animation)
        {
        }

        public void onAnimationRepeat(Animation animation)
        {
        }

        // Attached only to the collapse animation; the banner is made GONE after it slides out.
        public void onAnimationEnd(Animation animation)
        {
            mTopBannerMessage.setVisibility(View.GONE);
        }
    };

    /**
     * Slides the banner according to mTopBannerMode, which callers set before calling: a mode
     * means slide down from above its own height, and null means slide up and then hide. A banner
     * that has never been laid out has height 0, so the slide has no distance.
     */
    private void toggleNewMessagesBar()
    {
        TranslateAnimation anim;
        if (isTopBannerVisible())
        {
            // The banner must be visible before the animation so the slide can be seen.
            mTopBannerMessage.setVisibility(View.VISIBLE);
            anim = new TranslateAnimation(0, 0, -mTopBannerMessage.getHeight(), 0);
        }
        else
        {
            anim = new TranslateAnimation(0, 0, 0, -mTopBannerMessage.getHeight());
            anim.setAnimationListener(collapseListener);
        }
        anim.setDuration(ANIMATION_TIME);
        // The accelerate curve starts slowly and speeds up over ANIMATION_TIME.
        anim.setInterpolator(new AccelerateInterpolator(1.0f));
        mTopBannerMessage.startAnimation(anim);
    }

    /**
     * Shows a banner under these rules: NOT_CONNECTED replaces a visible new-message banner, any
     * mode is shown when nothing is visible and new-message banners are enabled, and every other
     * case returns unchanged. For example, with NOT_CONNECTED visible, a NEW_MESSAGE request is
     * ignored.
     */
    public void showTopBanner(TopBannerMode mode)
    {
        // if we're not connected and we already had shown the new message/new message different tech bars then hide them
        if (mode == TopBannerMode.NOT_CONNECTED
                && (mTopBannerMode == TopBannerMode.NEW_MESSAGE || mTopBannerMode == TopBannerMode.NEW_MESSAGE_TECH))
        {
            // The new-message banner is hidden first so the not-connected text replaces it.
            hideTopBanner(TopBannerMode.NEW_MESSAGE);
        }
        // if we already have another banner visible, then do nothing
        else if (mTopBannerMode == null && mIsNewMessageActive)
        {
            // we're free to show one of the new message bannerss
        }
        else
        {
            // Another banner is already visible, or banners are disabled, so this request is
            // dropped.
            return;
        }
        // set the message
        switch (mode)
        {
            case NEW_MESSAGE:
                // The new-message banner is clickable and scrolls to the newest message.
                mTopBannerMessage.setText(R.string.chat_new_message_text);
                mTopBannerMessage.setOnClickListener(createNewMessagesBarClickListener());
                break;
            case NOT_CONNECTED:
                mTopBannerMessage.setText(R.string.chat_not_connected_text);
                // The not-connected banner has no action.
                mTopBannerMessage.setOnClickListener(null);
                break;
            case NEW_MESSAGE_TECH:
                mTopBannerMessage.setText(R.string.chat_new_message_text_different_tech);
                // The other-page banner switches pages when clicked.
                mTopBannerMessage.setOnClickListener(createNewMessagesTechBarClickListener());
                break;
            case NO_DISPLAY_NOTIFICATIONS:
                // The no-display-notifications banner has no action.
                mTopBannerMessage.setText(R.string.group_chat_no_display_notification);
                mTopBannerMessage.setOnClickListener(null);
            default:
                break;
        }
        // show
        mTopBannerMode = mode;
        // Setting the mode first makes toggleNewMessagesBar slide the banner in.
        toggleNewMessagesBar();
    }

    /**
     * Hides the banner only when the visible mode matches, so a late hide for one mode cannot
     * remove a different banner; it does nothing while banners are disabled.
     */
    public void hideTopBanner(TopBannerMode mode)
    {
        if (!mIsNewMessageActive)
        {
            return;
        }
        if (mTopBannerMode == mode)
        {
            mTopBannerMode = null;
            toggleNewMessagesBar();
        }
    }

    /**
     * The mode field is the single source of truth for banner visibility.
     */
    private boolean isTopBannerVisible()
    {
        return mTopBannerMode != null;
    }

    /**
     * Makes the typing row visible with the given names and text. The row is expected as the last
     * item of the non-SMS (or ALL) page's adapter and is ignored otherwise; the SMS character
     * counter is hidden as well. The work is posted to the UI thread and skipped once the screen
     * is going away.
     */
    protected void showIsTyping(final String typingParticipants, final String typingText)
    {
        if (mActivity != null && getView() != null && !mActivity.isFinishing() && !isSpamFolder())
        {
            mActivity.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    // is typing is only for joyn, so use the joyn (or all) page adapter
                    ChatAdapter adapter = getPageAdapterFiltered(false);
                    // The last item is checked to be the typing row before the cast.
                    if (adapter != null && adapter.getCount() > 0
                            && adapter.getItem(adapter.getCount() - 1) instanceof MessageEntryIsTyping)
                    {
                        ((MessageEntryIsTyping) adapter.getItem(adapter.getCount() - 1)).setVisible(true);
                        ((MessageEntryIsTyping) adapter.getItem(adapter.getCount() - 1))
                                .setIsTypingMessage(typingParticipants, typingText);
                        adapter.notifyDataSetChanged();
                    }
                    // The counter is hidden while someone is typing.
                    mSmsCharCounter.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Hides the typing row under the same conditions and row position as showIsTyping.
     */
    protected void hideIsTyping()
    {
        if (mActivity != null && getView() != null && !mActivity.isFinishing() && !isSpamFolder())
        {
            mActivity.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    // is typing is only for joyn, so use the joyn (or all) page adapter
                    ChatAdapter adapter = getPageAdapterFiltered(false);
                    if (adapter != null && adapter.getCount() > 0 && adapter.getItem(adapter.getCount() - 1) instanceof MessageEntryIsTyping)
                    {
                        ((MessageEntryIsTyping) adapter.getItem(adapter.getCount() - 1)).setVisible(false);
                        adapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }

    /**
     * Hides the emoticon grid if it is open and reports whether it was open, so a caller can treat
     * that as the back action.
     */
    protected boolean isEmoticonGridHided()
    {
        boolean hidden;
        if (mEmoticonGrid != null && mEmoticonGrid.getVisibility() == View.VISIBLE)
        {
            hideEmoticonGrid();
            hidden = true;
        }
        else
        {
            hidden = false;
        }
        return hidden;
    }

    /**
     * Hides the grid and lets the subclass refresh the emoticon button image; the spam folder has
     * no grid.
     */
    public void hideEmoticonGrid()
    {
        if (!isSpamFolder())
        {
            mEmoticonGrid.setVisibility(View.GONE);
            updateEmoticonButtonBackgroundResource();
        }
    }

    /**
     * Switches the input bar to SMS: records the mode, updates the text observer, label, counter,
     * send button and label style from the theme, stops typing and hides stickers in an open grid.
     * The view changes are skipped when the screen is going away, but the mode is still recorded.
     */
    protected void setLayoutXms()
    {
        mSmsMode = true;
        if (mTextChangeObserver != null)
        {
            mTextChangeObserver.setSmsMode(true);
        }
        if (mActivity != null && getView() != null && !mActivity.isFinishing())
        {
            mTechCurrent.setText(getActivity().getString(R.string.dialog_sms));
            // Typing notifications are not sent in SMS mode.
            handleIsTyping(false);
            // The character counter is shown only on devices that can send SMS.
            if (ControlManager.getInstance().hasSMS() && mTextChangeObserver != null)
            {
                mTextChangeObserver.setCountLayoutXms();
            }
            // The shared TypedValue is filled and its resource id is read right away, before the
            // next resolve overwrites it.
            mActivity.getTheme().resolveAttribute(R.attr.buttonChatSendMessageSms, tv, true);
            mTechSendButton.setBackgroundResource(tv.resourceId);
            mTechSendButton.setEnabled(true);
            mActivity.getTheme().resolveAttribute(R.attr.textViewChatSendMessageSms, tv, true);
            mTechCurrent.setTextAppearance(getActivity(), tv.resourceId);
            if (mEmoticonGrid.getVisibility() == View.VISIBLE)
            {
                // Stickers are not offered in SMS mode.
                mEmoticonGrid.hideStickers();
            }
        }
    }

    /**
     * Switches the input bar to chat: records the mode, restarts typing if text is present, hides
     * the counter and applies the chat send button and label styles; stickers come back in an open
     * grid.
     */
    protected void setLayoutJoyn()
    {
        mSmsMode = false;
        if (mTextChangeObserver != null)
        {
            mTextChangeObserver.setSmsMode(false);
        }
        if (mActivity != null && getView() != null && !mActivity.isFinishing())
        {
            // Text typed before switching to chat counts as ongoing typing.
            if (mInputMessage != null)
            {
                String text = mInputMessage.getText().toString();
                if (text != null && !TextUtils.isEmpty(text))
                {
                    handleIsTyping(true);
                }
            }
            mTechCurrent.setText(getActivity().getString(R.string.dialog_chat));
            // Chat messages have no character counter.
            mSmsCharCounter.setVisibility(View.GONE);
            getActivity().getTheme().resolveAttribute(R.attr.buttonChatSendMessageChat, tv, true);
            mTechSendButton.setBackgroundResource(tv.resourceId);
            mTechSendButton.setEnabled(true);
            getActivity().getTheme().resolveAttribute(R.attr.textViewChatSendMessageChat, tv, true);
            mTechCurrent.setTextAppearance(getActivity(), tv.resourceId);
            if (mEmoticonGrid.getVisibility() == View.VISIBLE)
            {
                mEmoticonGrid.showStickers();
            }
        }
    }

    /**
     * Warns at most once per fragment about a change of sending technology, and only when the
     * preference allows it, a technology was already chosen and the new one differs. For example,
     * going from TECH_IM to TECH_XMS shows the dialog, and going back later does not. The current
     * technology is not updated here.
     */
    protected void processTechChange(Tech newSelectedTechnology)
    {
        if (!mAlreadyShown && mShouldShowPreference
                && mCurrentSelectedTechnology != Tech.TECH_NONE
                && mCurrentSelectedTechnology != newSelectedTechnology)
        {
            mAlreadyShown = true;
            showTechChangedDialog();
        }
    }

    /**
     * Shows a persistent, low-priority dialog with a "don't show again" checkbox; when ticked,
     * closing it turns off both the stored preference and the field.
     */
    private void showTechChangedDialog()
    {
        DialogParams params = new DialogParams.Builder(CustomDialogType.DIALOG_BUTTONS,
                PriorityLevel.PRIORITY_LOW)
                .dialogId("Technology changed")
                .title(mActivity.getString(R.string.chat_sending_technology_changed))
                .icon(AbstractFragActivity.getAttributeId(R.attr.applicationNotificationIcon))
                .message(mActivity
                        .getString(R.string.chat_sending_technology_warning))
                .viewType(ViewType.CHECKBOX)
                .componentMessage(
                        mActivity.getString(R.string.dialog_dont_show_again))
                .persistent(true)
                .addButton(
                        mActivity.getString(R.string.dialog_close),
                        ButtonType.BUTTON_POSITIVE,
                        new ICustomDialogAction()
                        {
                            @Override
                            public void onSelection(DialogFragment dialog)
                            {
                                // The checkbox value is read only when the close button is
                                // pressed.
                                if (((CustomButtonDialog) dialog).getSelectedValue())
                                {
                                    Preferences
                                            .setShowTechnologyChangedDialog(
                                                    dialog.getActivity(), false);
                                    mShouldShowPreference = false;
                                }
                                DialogManager.dismissDialog(dialog);
                            }
                        }).build();
        DialogManager.createDialog(params);
    }

    /**
     * Greys out the send button, for example when no technology can be used; the mode is reset to
     * non-SMS and the counter hidden.
     */
    protected void setDisableLayoutChat()
    {
        mSmsMode = false;
        if (mTextChangeObserver != null)
        {
            mTextChangeObserver.setSmsMode(false);
        }
        mSmsCharCounter.setVisibility(View.GONE);
        getActivity().getTheme().resolveAttribute(R.attr.buttonChatSendMessageDisabled, tv, true);
        mTechSendButton.setBackgroundResource(tv.resourceId);
        mTechSendButton.setEnabled(false);
    }

    /**
     * Reacts to new data on a page: on the visible page it shows the new-message banner only when
     * the list is not already at the bottom, and for another page it shows the other-page banner.
     */
    public void handleDataChanged(InboxFilter filter)
    {
        // Without a visible page or filter there is nothing to compare, so only a warning is
        // logged.
        if (getCurrentPageFragment() == null || getCurrentPageFragment().getFilter() == null)
        {
            ReportManagerAPI
                    .log(LogLevel.LL_WARN,
                            TAG,
                            "Unable to retrieve current page filter");
            return;
        }
        if (getCurrentPageFragment().getFilter() == filter)
        {
            if (!getCurrentPageFragment().isListViewOnBottom())
            {
                showTopBanner(TopBannerMode.NEW_MESSAGE);
            }
        }
        else
        {
            showTopBanner(TopBannerMode.NEW_MESSAGE_TECH);
        }
    }

    /**
     * Set from the launch arguments in onActivityCreated.
     */
    public boolean isSpamFolder()
    {
        return mIsSpamFolder;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {
    }

    /**
     * Called when the pager settles on a page: hides the new-message banners, scrolls a changed
     * page to the bottom, sends pending delivery notifications if focused, switches the input bar
     * to match the page filter and clears the previous page's changed flag. Pages without an
     * adapter yet are ignored.
     */
    @Override
    public void onPageSelected(int position)
    {
        // adapter of the selected page
        ChatAdapter adapter = getPageAdapter(position);
        if (adapter != null)
        {
            // hide top banners
            hideTopBanner(TopBannerMode.NEW_MESSAGE);
            hideTopBanner(TopBannerMode.NEW_MESSAGE_TECH);
            // show or scroll?
            if (adapter.hasChanged())
            {
                getPageFragment(position)
                        .scrollConversation(ScrollTo.SCROLL_CONVERSATION_TO_BOTTOM, true);
            }
            else
            {
                if (mTopBannerMode == TopBannerMode.NEW_MESSAGE)
                    showTopBanner(TopBannerMode.NEW_MESSAGE_TECH);
            }
            // Delivery notifications are sent only while the fragment has focus;
            // setFragmentHasFocus sends them later otherwise.
            if (mFragmentHasFocus)
            {
                adapter.sendPendingDeliveryNotification();
            }
            // JOYN and XMS pages switch the input bar and technology; ALL and SPAM pages leave
            // both unchanged.
            switch (getPageFragment(position).getFilter())
            {
                case JOYN:
                    setLayoutJoyn();
                    mCurrentSelectedTechnology = Tech.TECH_IM;
                    break;
                case XMS:
                    setLayoutXms();
                    mCurrentSelectedTechnology = Tech.TECH_XMS;
                    break;
                default:
                    break;
            }

            // Dismiss ChatMessage related status notifications
            getPageFragment(position).dismissStatusNotifications();

            // The previous page's changed flag is cleared so it is not scrolled again on return
            // unless new data arrives.
            ChatAdapter lastAdapter = getPageAdapter(mLastVisiblePage);
            if (lastAdapter != null)
            {
                lastAdapter.setChanged(false);
            }

            // Kept for the next page change and for setFragmentHasFocus.
            mLastVisiblePage = position;
        }
    }

    @Override
    public void onPageScrollStateChanged(int state)
    {
    }

    /**
     * Builds the list scroll listener: image loading is paused during a fling and resumed on any
     * other scroll state, and reaching the bottom hides the new-message banner.
     */
    public OnScrollListener createConversationListScrollListener()
    {
        return new OnScrollListener()
        {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {
                // Loading thumbnails while flinging would slow scrolling, so the fetcher waits
                // until the list slows down.
                if (scrollState == OnScrollListener.SCROLL_STATE_FLING)
                {
                    if (imageFetcher != null)
                    {
                        imageFetcher.setPauseWork(true);
                    }
                }
                else
                {
                    if (imageFetcher != null)
                    {
                        imageFetcher.setPauseWork(false);
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                    int totalItemCount)
            {
                // if the list is at the bottom, then remove the new message
                // bar (assuming there is one shown)
                if (getCurrentPageFragment() != null && getCurrentPageFragment().isListViewOnBottom())
                {
                    // The user has reached the newest message, so the banner has nothing more to
                    // show.
                    hideTopBanner(TopBannerMode.NEW_MESSAGE);
                }
            }
        };
    }

    /**
     * Long press on the conversation opens the background picker; the other callbacks return false
     * so the list keeps its normal touch handling.
     */
    private GestureDetector createConversationListGestureDetector()
    {
        return new GestureDetector(mActivity, new OnGestureListener()
        {
            @Override
            public boolean onSingleTapUp(MotionEvent e)
            {
                return false;
            }

            @Override
            public void onShowPress(MotionEvent e)
            {
            }

            @Override
            public void onLongPress(MotionEvent e)
            {
                showBackgroundSelectionDialog();
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
            {
                return false;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
            {
                return false;
            }

            @Override
            public boolean onDown(MotionEvent e)
            {
                return false;
            }
        });
    }

    /**
     * Hides the keyboards on a tap, that is an UP right after a DOWN; a drag between them, such as
     * DOWN, MOVE, UP, keeps them open. Events are also passed to the long-press detector, and
     * false is returned so the list still scrolls and clicks.
     */
    public OnTouchListener createConversationListTouchListener()
    {
        final GestureDetector conversationListGestureDetector = createConversationListGestureDetector();
        return new OnTouchListener()
        {

            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if (event.getAction() == MotionEvent.ACTION_UP
                        && sLastListAction == MotionEvent.ACTION_DOWN)
                {
                    hideKeyboards();
                }
                // The last action is kept in a static field, so it is shared by every chat
                // fragment instance.
                sLastListAction = event.getAction();
                conversationListGestureDetector.onTouchEvent(event);
                return false;
            }
        };
    }

    /**
     * Scrolls the visible page to its newest message and hides the banner.
     */
    private View.OnClickListener createNewMessagesBarClickListener()
    {
        return new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                getCurrentPageFragment().scrollConversation(ScrollTo.SCROLL_CONVERSATION_TO_BOTTOM,
                        true);
                hideTopBanner(TopBannerMode.NEW_MESSAGE);
            }
        };
    }

    /**
     * Switches from page 0 to page 1, or from any other page to page 0, and hides the other-page
     * banner.
     */
    private View.OnClickListener createNewMessagesTechBarClickListener()
    {
        return new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // switch to the other of the two pages
                int nextPage = mViewPager.getCurrentItem() == 0 ? 1 : 0;
                mViewPager.setCurrentItem(nextPage, true);
                hideTopBanner(TopBannerMode.NEW_MESSAGE_TECH);
            }
        };
    }

    /**
     * Delegates to sendMessage() so text and preview composers share one send path.
     */
    protected OnClickListener createSendButtonClickListener()
    {
        return new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                sendMessage();
            }
        };
    }

    /**
     * In TEXT mode sends the trimmed input and clears it only if accepted; in FILE_TRANSFER mode
     * sends the previewed item, then drops the preview and returns to text.
     */
    protected void sendMessage()
    {
        if (mCurrentInputComposerType == InputComposer.TEXT)
        {
            if (sendMessage(mInputMessage.getText().toString().trim()))
            {
                mInputMessage.setText("");
            }
        }
        else
        {
            sendFileTransfer();

            mCurrentInputComposerType = InputComposer.TEXT;

            // The input bar is redrawn for the TEXT state after the preview is sent.
            updateInputComposer();
        }
    }

    /**
     * Toggles between the emoticon grid and the soft keyboard: closing the grid focuses the input
     * and opens the keyboard, opening it hides the keyboard and scrolls the visible page to the
     * bottom.
     */
    protected OnClickListener listEmoticonsButtonClickListener()
    {
        return new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                if (mEmoticonGrid.getVisibility() == View.VISIBLE)
                {
                    mEmoticonGrid.setVisibility(View.GONE);
                    mInputMessage.requestFocus();
                    imm.showSoftInput(mInputMessage, 0);
                }
                else
                {
                    // Hide Soft Keyboard and show EmoticonsPopUp
                    imm.hideSoftInputFromWindow(mInputMessage.getWindowToken(), 0);

                    mEmoticonGrid.setVisibility(View.VISIBLE);

                    // Keep the conversation scrolled to the bottom
                    getCurrentPageFragment().scrollConversation(
                            ScrollTo.SCROLL_CONVERSATION_TO_BOTTOM, true);
                }
                // The button image always follows the grid's new visibility.
                updateEmoticonButtonBackgroundResource();
            }
        };
    }

    /**
     * On touch-up hides the emoticon grid and closes the sliding pane, then feeds the event to the
     * fling detector; false is returned so the EditText still handles the touch for caret and
     * focus.
     */
    private View.OnTouchListener createInputMessageTouchListener(final GestureDetector gestureListener)
    {
        return new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if (event.getAction() == MotionEvent.ACTION_UP)
                {
                    hideEmoticonGrid();
                    if (mParentFragment != null)
                    {
                        mParentFragment.closeSlidingPaneWithDelayed();
                    }
                }
                gestureListener.onTouchEvent(event);
                return false;
            }
        };
    }

    /**
     * Detects a downward fling on the input to hide the keyboards. onDown returns true because a
     * GestureDetector reports a fling only when it has seen the DOWN; a fling counts when the
     * finger moved down more than 10 px with horizontal speed above 10 px/s, for example from y
     * 400 to y 480.
     */
    private GestureDetector createGestDetector()
    {
        return new GestureDetector(mActivity, new OnGestureListener()
        {
            @Override
            public boolean onSingleTapUp(MotionEvent e)
            {
                return true;
            }

            @Override
            public void onShowPress(MotionEvent e)
            {
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
            {
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e)
            {
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
            {
                boolean isHandled = false;
                // The fragment must still be attached, or there are no keyboards to hide.
                if (mActivity != null
                        && e2.getY() - e1.getY() > SWIPE_MIN_DISTANCE
                        && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)
                {
                    // Hiding is delayed 100 ms and then posted to the UI thread, with a second
                    // attach check in case the fragment is torn down during the delay.
                    handler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (mActivity != null)
                            {
                                mActivity.runOnUiThread(new Runnable()
                                {
                                    public void run()
                                    {
                                        hideKeyboards();
                                    }
                                });
                            }
                        }
                    }, 100);
                    isHandled = true;
                }
                return isHandled;
            }

            @Override
            public boolean onDown(MotionEvent e)
            {
                return true;
            }
        });
    }

    /**
     * When hosted in a RecentFragment the request goes through the parent, which receives this
     * fragment, so the result can be routed back to this fragment's onActivityResult.
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode)
    {
        ReportManagerAPI.log(LogLevel.LL_DEBUG,
                        TAG,
                        "Started activity (waiting for result).");
        if (mParentFragment != null)
            mParentFragment.startActivityForResult(intent, requestCode, this);
        else
            super.startActivityForResult(intent, requestCode);
    }

    /**
     * Starts the chosen share flow: camera and recorder actions go to the file-transfer
     * controller, file, gallery and media choices open the file browser with
     * REQUEST_CODE_SELECT_FILE, vCard opens the contact picker, the location actions go to the
     * location controller, and audio file and sketch first show a choice dialog. Results return
     * through onActivityResult.
     */
    @Override
    public void startShare(ShareAction shareAction)
    {
        // The last action is stored so the controller knows how to treat the result.
        if (shareAction != null)
            mFileTransferController.setLastShareAction(shareAction);

        switch (shareAction)
        {
            case PHOTO:
                mFileTransferController.startCameraPhoto(mActivity);
                break;

            case VIDEO:
                mFileTransferController.startCameraVideo(mActivity,
                        mSmsMode);
                break;

            case GALLERY:
                // Gallery and plain file both open the multi-file browser with the same flags.
                startActivityForResult(IntentCreator.FileSystem.openFileBrowser(mActivity, FileBrowserActivity.FileBrowserChoiceMode.MULTIPLE_FILES, true, false, false),
                                Values.REQUEST_CODE_SELECT_FILE);
                break;

            case IMAGE_FILE:
                // Image files open the browser in grid view filtered to images.
                startActivityForResult(IntentCreator.FileSystem.openFileBrowser(mActivity, FileBrowserActivity.FileBrowserChoiceMode.MULTIPLE_FILES, false, FileBrowserActivity.FileBrowserViewMode.GRID_VIEW, FileBrowserActivity.FileBrowserFileType.IMAGE, FileBrowserActivity.FileBrowserNavigationMode.GALLERY),
                                Values.REQUEST_CODE_SELECT_FILE);
                break;
            case VIDEO_FILE:
                startActivityForResult(IntentCreator.FileSystem.openFileBrowser(mActivity, FileBrowserActivity.FileBrowserChoiceMode.MULTIPLE_FILES, false, FileBrowserActivity.FileBrowserViewMode.GRID_VIEW, FileBrowserActivity.FileBrowserFileType.VIDEO, FileBrowserActivity.FileBrowserNavigationMode.GALLERY),
                                Values.REQUEST_CODE_SELECT_FILE);
                break;
            case AUDIO:
                // The recorder receives the SMS mode for the send path of the recording.
                mFileTransferController.startAudioRecorder(mActivity, mSmsMode);
                break;
            case AUDIO_FILE:
                // Audio offers recording or picking a sound in a dialog first.
                showShareAudioDialog();
                break;

            case FILE:
                startActivityForResult(IntentCreator.FileSystem.openFileBrowser(mActivity, FileBrowserActivity.FileBrowserChoiceMode.MULTIPLE_FILES, true, false, false),
                                Values.REQUEST_CODE_SELECT_FILE);
                break;
            case VCARD:
                startActivityForResult(IntentCreator.Contacts.pickContact(getActivity(),
                                ContactValues.ContactsListFilter.ANDROID_ALL), Values.REQUEST_CODE_PICK_PHONE_NUMBER_FOR_SHARE_VCARD);
                break;
            case LOCATION:
                // The location screen starts without a preset mode; the next case starts at the
                // current location.
                mLocationController.startLocationShare(mActivity, this, null, BaseLocationFragment.LocationShareMode.LOCATION_UNKNOWN);
                break;

            case CURRENT_LOCATION:
                mLocationController.startLocationShare(mActivity, this, null, BaseLocationFragment.LocationShareMode.LOCATION_CURRENT_LOCATION);
                break;
            case SKETCH:
                // Sketch offers drawing on an image or on an empty canvas.
                showShareSketchDialog();
                break;
            default:
                break;
        }
    }

    /**
     * Offers recording a new clip or picking sound files. Phones show it as a bottom sheet with a
     * title and cancel action; tablets move it to the right edge below the top bar separator,
     * without title or cancel.
     */
    private void showShareAudioDialog()
    {
        DialogParams.Builder builder = new DialogParams.Builder(CustomDialogType.DIALOG_SHARE,
                PriorityLevel.PRIORITY_LOW)
                .dialogId("File transfer audio")
                .title(getActivity().getString(R.string.chat_share_audio))
                .setDialogFitWidth(true)
                .setDialogOnBotton(true)
                .setCancelAction(new ICustomDialogAction()
                {
                    @Override
                    public void onSelection(DialogFragment dialog)
                    {
                        if (dialog != null)
                        {
                            dialog.dismiss();
                        }
                    }
                })
                .icon(AbstractFragActivity.getAttributeId(R.attr.customDialogShareAudio));
        // Recording dismisses the dialog before starting the recorder.
        builder.addItem(getString(R.string.chat_share_audio_record),
                new ICustomDialogAction()
                {
                    @Override
                    public void onSelection(DialogFragment dialog)
                    {
                        DialogManager.dismissDialog(dialog);
                        mFileTransferController
                                .startAudioRecorder(mActivity,
                                        mSmsMode);
                    }
                });
        // Picking opens the browser in list view filtered to audio, allowing several files.
        builder.addItem(getString(R.string.chat_share_audio_pick_sound),
                new ICustomDialogAction()
                {
                    @Override
                    public void onSelection(DialogFragment dialog)
                    {
                        DialogManager.dismissDialog(dialog);
                        startActivityForResult(IntentCreator.FileSystem.openFileBrowser(mActivity, FileBrowserActivity.FileBrowserChoiceMode.MULTIPLE_FILES, false, FileBrowserActivity.FileBrowserViewMode.LIST_VIEW, FileBrowserActivity.FileBrowserFileType.AUDIO, FileBrowserActivity.FileBrowserNavigationMode.GALLERY),
                                        Values.REQUEST_CODE_SELECT_FILE);
                    }
                });
        // The tablet settings override the phone ones set on the builder above.
        if (ControlManager.getInstance().isTablet())
        {
            builder.setOffsetTop((int) getSeparatorPosition())
                    .setDialogFitWidth(false)
                    .setDialogOnBotton(false)
                    .setDialogOnRight(true)
                    .title(null)
                    .setCancelAction(null)
                    .setWidth(getResources().getDimension(R.dimen.onenet_white_share_dialog_width))
                    .fadingScreenOff(true)
                    .setDialogOnTop(true);
        }
        DialogManager.createDialog(builder.build());
    }

    /**
     * Offers a sketch over a single chosen image, which returns through
     * REQUEST_CODE_SELECT_FILE_SKETCH, or over an empty canvas; placement follows the same phone
     * and tablet rules as the audio dialog.
     */
    public void showShareSketchDialog()
    {
        DialogParams.Builder builder = new DialogParams.Builder(CustomDialogType.DIALOG_SHARE,
                PriorityLevel.PRIORITY_LOW)
                .dialogId("File transfer sketch")
                .title(getActivity().getString(R.string.chat_share_sketch))
                .setDialogFitWidth(true)
                .setDialogOnBotton(true)
                .setCancelAction(new ICustomDialogAction()
                {
                    @Override
                    public void onSelection(DialogFragment dialog)
                    {
                        if (dialog != null)
                        {
                            dialog.dismiss();
                        }
                    }
                })
                .icon(AbstractFragActivity.getAttributeId(R.attr.customDialogShareSketch));
        builder.addItem(
                getActivity().getString(R.string.chat_share_sketch_image),
                new ICustomDialogAction()
                {
                    @Override
                    public void onSelection(DialogFragment dialog)
                    {
                        DialogManager.dismissDialog(dialog);
                        startActivityForResult(IntentCreator.FileSystem.openFileBrowser(mActivity, FileBrowserActivity.FileBrowserChoiceMode.SINGLE_FILE, false, FileBrowserActivity.FileBrowserViewMode.GRID_VIEW, FileBrowserActivity.FileBrowserFileType.IMAGE, FileBrowserActivity.FileBrowserNavigationMode.GALLERY),
                                        Values.REQUEST_CODE_SELECT_FILE_SKETCH);
                    }
                });
        builder.addItem(
                getActivity().getString(R.string.chat_share_sketch_empty),
                new ICustomDialogAction()
                {
                    @Override
                    public void onSelection(DialogFragment dialog)
                    {
                        DialogManager.dismissDialog(dialog);
                        // An empty path starts the sketch on a blank canvas.
                        mFileTransferController.startSketch("");
                    }
                });
        // Tablets also offset the dialog from the right by the separator position.
        if (ControlManager.getInstance().isTablet())
        {
            builder.setOffsetRight((int) (getSeparatorPosition()));
        }
        if (ControlManager.getInstance().isTablet())
        {
            builder.setOffsetTop((int) getSeparatorPosition())
                    .setDialogFitWidth(false)
                    .setDialogOnBotton(false)
                    .setDialogOnRight(true)
                    .title(null)
                    .setCancelAction(null)
                    .setWidth(getResources().getDimension(R.dimen.onenet_white_share_dialog_width))
                    .fadingScreenOff(true)
                    .setDialogOnTop(true);
        }
        DialogManager.createDialog(builder.build());
    }

    /**
     * Filter callback that logs and shows a short toast once the input reaches its maximum length.
     */
    protected ILengthFilterCallback getLengthFilterCallback()
    {
        return new ILengthFilterCallback()
        {
            @Override
            public void onLengthExceeded()
            {
                ReportManagerAPI.log(LogLevel.LL_INFO,
                                TAG,
                                "Input field exceeded its maximum length");
                Toast.makeText(mActivity, R.string.chat_max_msg_length_reached,
                                Toast.LENGTH_SHORT).show();
            }
        };
    }

    /**
     * Returns false so the list keeps its default handling; the option dialog is opened through
     * showLongClickDialog instead.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
    {
        return false;
    }

    /**
     * Builds the option list for the pressed row and shows it as a dialog, unless there are no
     * options or multi-delete mode is active.
     */
    public void showLongClickDialog(final int position, final int subposition, final View view,
            final MESSAGE_ENTRY_TYPE subtype)
    {
        final ChatAdapter adapter = getCurrentPageAdapter();
        ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "onItemLongClick position=" + position + ";message=" + adapter.getItem(position));
        // Any entry with messages always gets at least the Delete option, so the list is empty
        // only for an entry without messages.
        List<ChatOptionChooserAdapter.ChatOptionChooserItem> options = getLongClickOptions(adapter.getItem(position), subposition, view, subtype);
        // In multi-delete mode a long press is not allowed to open a second flow over the
        // selection.
        if (!options.isEmpty() && !isDeleteMultipleActive())
        {
            DialogParams.Builder builder = new DialogParams.Builder(CustomDialogType.DIALOG_LIST,
                    PriorityLevel.PRIORITY_LOW)
                    .dialogId("Chat options")
                    .title(getActivity().getString(R.string.chat_dialog_title_long_action))
                    .icon(AbstractFragActivity.getAttributeId(R.attr.customDialogChatListIcon));
            for (ChatOptionChooserAdapter.ChatOptionChooserItem option : options)
            {
                // Options keep the order in which getLongClickOptions added them.
                builder.addItem(option.title, option.action);
            }
            DialogManager.createDialog(builder.build());
        }
    }

    // Entry types: 1 chat message, 2 file transfer, 4 call, 8 group chat message,
    // 16 location, 128 group file transfer, 256 image share
    private List<ChatOptionChooserAdapter.ChatOptionChooserItem> getLongClickOptions(final MessageEntry messageEntry, final int subposition, final View view,
            final MESSAGE_ENTRY_TYPE subtype)
    {
        TypedValue typedShare = new TypedValue();
        getActivity().getTheme().resolveAttribute(R.attr.customDialogChatListIcon, typedShare, true);
        List<ChatOptionChooserAdapter.ChatOptionChooserItem> options = new ArrayList<ChatOptionChooserAdapter.ChatOptionChooserItem>();
        // A row without messages offers nothing.
        if (messageEntry.getMessages() == null || messageEntry.getMessages().size() == 0)
        {
            return options;
        }
        final ChatAdapter adapter = getCurrentPageAdapter();
        // The first message decides most options; for a group row, subposition selects the message
        // to copy or delete.
        final Entry entry = messageEntry.getMessages().get(0);
        // Open, location, resend and detail options apply only to rows holding a single message.
        if (messageEntry.getMessages() != null && messageEntry.getMessagesCount() == 1)
        {
            if (entry != null && entry.getType() == Entry.ENTRY_FILE_TRANSFER)
            {
                // An outgoing or received file gets an open-file option when the controller allows
                // it.
                mFileTransferController.addFileTransferOpenFileOption(this, options, entry);
            }

            if (entry != null && entry.getType() == Entry.ENTRY_GROUP_FT)
            {
                mFileTransferController.addGroupFileTransferOpenFileOption(
                        this, options, entry);
            }

            if (entry != null && entry.getType() == Entry.ENTRY_IMAGE_SHARE)
            {
                // Image share entries get their own open option.
                ContentShareUtils.ImageShareUtils.addImageShareOpenFileOption(
                    this, options, entry, mActivity);
            }

            if (entry != null && entry.getType() == Entry.ENTRY_LOCATION)
            {
                final Location location = ((LocationEntry) entry).getData();
                // Outgoing locations sent to a group chat get a group detail option, which
                // subclasses provide.
                if (location != null && !location.isIncoming() && GroupChatUtils.isGroupChatURI(location.getPeer()))
                {
                    addGroupLocationDetail(options, entry);
                }

                // A location can be opened or navigated to when it is outgoing, or incoming and
                // already TRANSFERRED or DISPLAYED.
                if (location != null
                        && (!location.isIncoming() || (location.isIncoming() && (location.getState() == FileTransferInfo.State.FT_STATE_DISPLAYED || location.getState() == FileTransferInfo.State.FT_STATE_TRANSFERRED))))
                {
                    options.add(new ChatOptionChooserAdapter.ChatOptionChooserItem(getActivity().getString(R.string.chat_list_dialog_open), new ICustomDialogAction()
                    {
                        @Override
                        public void onSelection(DialogFragment dialog)
                        {
                            DialogManager.dismissDialog(dialog);
                            // Opening a location clears forced scrolling so the list stays where
                            // it was on return.
                            setForceScrollToBottom(false);
                            // The map label is the contact name for received locations and the
                            // local "me" string for sent ones.
                            adapter.openLocation(
                                BaseChatFragment.this,
                                location,
                                location.isIncoming() ? ContactUtils
                                    .getContactName(mContactUri)
                                    : getString(R.string.location_me));
                        }
                    }));
                    options.add(new ChatOptionChooserAdapter.ChatOptionChooserItem(getActivity().getString(R.string.location_navigate_to), new ICustomDialogAction()
                    {
                        @Override
                        public void onSelection(DialogFragment dialog)
                        {
                            setForceScrollToBottom(false);
                            // Navigation is started with request code 27 so onActivityResult can
                            // keep the scroll on return.
                            startActivityForResult(
                                    IntentCreator.Location.startNavigation(location.getLatitude(), location.getLongitude()),
                                    27);
                        }
                    }));
                }
            }

            // Only outgoing messages can be resent or inspected for group delivery.
            if (!entry.isIncoming())
            {
                if (entry.getType() == Entry.ENTRY_CHAT)
                {
                    final ChatMessage im = ((ChatMessageEntry) entry).getData();
                    // A failed outgoing chat message gets a resend option.
                    if (im.getState() == ChatMessage.State.STATE_FAILED)
                    {
                        options.add(new ChatOptionChooserAdapter.ChatOptionChooserItem(getActivity()
                                .getString(R.string.chat_dialog_resend), new ICustomDialogAction()
                        {
                            @Override
                            public void onSelection(DialogFragment dialog)
                            {
                                // The resend uses the current SMS mode, which may differ from the
                                // technology first used.
                                mChatController.sendTextMessage(im.getContent(),
                                        mSmsMode ? Tech.TECH_XMS : Tech.TECH_IM);
                            }
                        }));
                    }
                }
                else if (entry.getType() == Entry.ENTRY_FILE_TRANSFER)
                {
                    mFileTransferController.addFileTransferResendOption(
                            options, entry);
                    // An outgoing file sent to a group URI also gets the group detail option.
                    if (GroupChatUtils.isGroupChatURI(entry.getPeer()))
                        addGroupFileTransferDetail(options, entry);
                }
                else if (entry.getType() == Entry.ENTRY_GROUP_FT)
                {
                    // File transfer resend
                    mFileTransferController.addFileTransferResendOption(
                            options, entry);

                    // Group file transfer details
                    addGroupFileTransferDetail(options, entry);
                }
                else if (entry.getType() == Entry.ENTRY_GROUP_CHAT)
                {
                    // Outgoing group text gets a per-recipient detail option from the subclass.
                    addGroupMessageDetail(options, entry);
                }
            }
        }

        Entry tempEntry = null;

        // Check if subposition isn't -1, which means there's an indication of which message on a group_im has been selected
        if (subposition > -1 && subposition < messageEntry.getMessagesCount())
        {
            // A subposition outside 0 to count-1 leaves no picked sub-message.
            tempEntry = messageEntry.getMessages().get(subposition);
        }
        // Copied into a final variable so the dialog actions below can capture it.
        final Entry subEntry = tempEntry;

        // Copy and forward apply to single chat rows, and to group rows only when a sub-message
        // was picked.
        if (entry.getType() == Entry.ENTRY_CHAT
                || (entry.getType() == Entry.ENTRY_GROUP_CHAT && subposition > -1))
        {
            // Copy option
            options.add(new ChatOptionChooserAdapter.ChatOptionChooserItem(getActivity()
                    .getString(R.string.chat_dialog_copy_text), new ICustomDialogAction()
            {
                @SuppressLint("NewApi")
                @Override
                public void onSelection(DialogFragment dialog)
                {
                    String message;
                    InstantMessageWrapper im;

                    // Without a picked message the row's first entry is copied.
                    Entry copyEntry = (subEntry != null) ? subEntry : entry;
                    // The entry's own type decides which wrapper reads its text.
                    if (copyEntry.getType() == Entry.ENTRY_GROUP_CHAT)
                    {
                        GroupChatMessage chatMessage = ((GroupChatMessageEntry) copyEntry).getData();
                        im = new InstantMessageWrapper(chatMessage);
                    }
                    else
                    {
                        ChatMessage chatMessage = ((ChatMessageEntry) copyEntry).getData();
                        im = new InstantMessageWrapper(chatMessage);
                    }

                    message = im.getText();
                    // Before Honeycomb only the text clipboard API exists; newer versions store a
                    // plain-text ClipData.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
                    {
                        ClipboardManager clipboard = (ClipboardManager) mActivity
                                .getSystemService(Context.CLIPBOARD_SERVICE);
                        clipboard.setText(message);
                    }
                    else
                    {
                        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) mActivity
                                .getSystemService(Context.CLIPBOARD_SERVICE);
                        // The label is not shown to the user; only the text is pasted.
                        ClipData clip = ClipData
                                .newPlainText(
                                        "label",
                                        message);
                        clipboard.setPrimaryClip(clip);
                    }
                }
            }));

            // Message forward option
            options.add(new ChatOptionChooserAdapter.ChatOptionChooserItem(getActivity()
                    .getString(R.string.chat_dialog_forward), new ICustomDialogAction()
            {
                @Override
                public void onSelection(DialogFragment dialog)
                {
                    // The whole row is stored for the forward, and handleForwardNumber uses it
                    // once the contact picker returns.
                    mMessageForward = messageEntry;
                    startActivityForResult(
                            IntentCreator.Contacts.pickNumber(getActivity()),
                            Values.REQUEST_CODE_PICK_PHONE_NUMBER_FOR_FORWARD);
                }
            }));
        }

        // File transfer forward option
        if (entry.getType() == Entry.ENTRY_FILE_TRANSFER
                && subtype != MESSAGE_ENTRY_TYPE.MESSAGE_ENTRY_FILE_TRANSFER_INCOMING)
        {
            // Files can be forwarded except from a row shown as an incoming transfer.
            mFileTransferController.addFileTransferForwardOption(options, entry,
                    messageEntry);
        }

        // File transfer forward option
        if (entry.getType() == Entry.ENTRY_GROUP_FT
                && subtype != MESSAGE_ENTRY_TYPE.MESSAGE_ENTRY_FILE_TRANSFER_INCOMING)
        {
            // Group files follow the same forward rule.
            mFileTransferController.addFileTransferForwardOption(options, entry,
                    messageEntry);
        }

        // Call rows offer calling back, using the call type currently available for the peer.
        if (entry != null && entry.getType() == Entry.ENTRY_CALL)
        {
            if (ControlManager.getInstance().isTablet())
            {
                // On tablets the fragment's own call action holds the available call type, or the
                // type is disabled when the action does not exist yet.
                CallUtils.ChatUtils.addCallOptionsToDialog(
                    options, mContactUri, (mCallActionVoice != null) ? (CallTypeWrapper) mCallActionVoice.getState() : CallTypeWrapper.CALLTYPE_DISABLED, mActivity);
            }
            else
            {
                // On phones the call type comes from the hosting BaseChatActivity's action, and no
                // call options are added under any other activity.
                if (mActivity instanceof BaseChatActivity)
                    CallUtils.ChatUtils.addCallOptionsToDialog(
                            options, mContactUri, (CallTypeWrapper) (((BaseChatActivity) mActivity).mCallAction.getState()), mActivity);
            }
        }

        if (entry.getType() == Entry.ENTRY_FILE_TRANSFER
                && !isSpamFolder())
        {
            // Interrupted transfers can be resumed, except in the spam folder.
            mFileTransferController.addFileTransferResumeOption(options, entry);
        }

        if (entry.getType() == Entry.ENTRY_GROUP_FT)
        {
            // Resume file transfer
            mFileTransferController.addFileTransferResumeOption(options, entry);
        }

        // Subclass options are inserted before Delete, so they appear above it in the dialog.
        createSpecificLongClickDialog(options, messageEntry);

        // Delete option
        options.add(new ChatOptionChooserAdapter.ChatOptionChooserItem(getActivity().getString(R.string.chat_dialog_delete), new ICustomDialogAction()
        {
            @Override
            public void onSelection(DialogFragment dialog)
            {
                // Deleting asks for confirmation and passes the row view so the removal can be
                // animated.
                showDeleteConfirmationDialog(view, messageEntry, subEntry, R.string.chat_dialog_delete, R.string.chat_dialog_delete_confirmation);
            }
        }));

        // File transfer detail option
        if (entry.getType() == Entry.ENTRY_FILE_TRANSFER
                || entry.getType() == Entry.ENTRY_IMAGE_SHARE
                || entry.getType() == Entry.ENTRY_GROUP_FT)
        {
            // Detail options for file, image share and group file rows come last.
            mFileTransferController.addFileTransferDetailsOption(options, entry);
        }
        return options;
    }

    /**
     * Hook for subclasses that show group delivery details; the base class adds nothing.
     */
    protected void addGroupMessageDetail(List<ChatOptionChooserAdapter.ChatOptionChooserItem> options, final Entry entry)
    {
        // Default implementation: do nothing
    }

    /**
     * Hook for group location details; nothing by default.
     */
    protected void addGroupLocationDetail(List<ChatOptionChooserAdapter.ChatOptionChooserItem> options, final Entry entry)
    {
        // Default implementation: do nothing
    }

    /**
     * Hook for group file details; nothing by default.
     */
    protected void addGroupFileTransferDetail(List<ChatOptionChooserAdapter.ChatOptionChooserItem> options, final Entry entry)
    {
        // Default implementation: do nothing
    }

    /**
     * Confirms a delete before doing it. In multi-delete mode "yes" deletes the selection;
     * otherwise a grouped row deletes only the picked message and a single-message row deletes the
     * whole entry with an animated removal. The view and entries may be null in multi-delete mode,
     * where they are not used.
     */
    private void showDeleteConfirmationDialog(final View view, final MessageEntry messageEntry, final Entry subEntry,
            int title, int message)
    {
        final ChatAdapter adapter = getCurrentPageAdapter();
        DialogParams params = new DialogParams.Builder(CustomDialogType.DIALOG_BUTTONS,
                PriorityLevel.PRIORITY_LOW).dialogId("Delete confirmation")
                .icon(AbstractFragActivity.getAttributeId(R.attr.customDialogChatListIcon))
                .title(mActivity.getString(title)).message(getString(message))
                .persistent(true)
                .addButton(getString(R.string.dialog_no), ButtonType.BUTTON_NEGATIVE, new ICustomDialogAction()
                {
                    @Override
                    public void onSelection(DialogFragment dialog)
                    {
                        DialogManager.dismissDialog(dialog);
                    }
                })
                .addButton(getString(R.string.dialog_yes), ButtonType.BUTTON_POSITIVE, new ICustomDialogAction()
                {
                    @Override
                    public void onSelection(DialogFragment dialog)
                    {
                        DialogManager.dismissDialog(dialog);
                        // This is to support multiple delete
                        if (isDeleteMultipleActive())
                        {
                            handleDeleteElements();
                        }
                        else
                        {
                            // The messages are copied so the delete request is not affected by
                            // later changes to the row.
                            final List<Entry> deleteList = new ArrayList<Entry>(messageEntry.getMessages());
                            // A grouped row holds several messages, so only subEntry is removed
                            // from history and from the adapter.
                            if (deleteList.size() > 1)
                            { // grouped entry: delete only the selected message
                                // The callback may arrive off the UI thread, so adapter changes
                                // are posted through the activity.
                                HistoryAPI.deleteHistoryEntry(new HistoryAPI.DeleteHistoryCallback()
                                {
                                    @Override
                                    public void onDeleteHistory(final boolean success)
                                    {
                                        ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "message deleted success=" + success);
                                        mActivity.runOnUiThread(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                if (success)
                                                {
                                                    // The separator is removed before the entry so the
                                                    // adapter does not keep a header for a removed
                                                    // message.
                                                    adapter.removeSeparator(messageEntry);
                                                    adapter.removeEntry(subEntry);
                                                }
                                            }
                                        });
                                    }
                                }, subEntry);
                            }
                            else
                            { // single message: delete the whole entry and animate the row out
                                // A single-message row deletes its whole list in one history call.
                                HistoryAPI.deleteHistoryEntries(new HistoryAPI.DeleteHistoryCallback()
                                {
                                    @Override
                                    public void onDeleteHistory(final boolean success)
                                    {
                                        ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "messages " +
                                                "deleted " +
                                                "success=" + success);
                                        mActivity.runOnUiThread(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                if (success)
                                                {
                                                    // The row slides out only after history confirms the
                                                    // delete.
                                                    removeRow(adapter, view, messageEntry);
                                                }
                                            }
                                        });
                                    }
                                }, deleteList);
                            }

                        }
                    }
                })
                .build();
        DialogManager.createDialog(params);
    }

    /**
     * Slides the row off screen, towards the side its bubble sits on, over 400 ms, then collapses
     * it vertically; for a 720 px wide incoming row the slide goes to -720. A null row skips both
     * animations, so the entry stays in the adapter.
     */
    private void removeRow(final ChatAdapter adapter, final View row,
            final MessageEntry messageEntry)
    {
        if (row != null)
        {
            final int initialWidth = row.getWidth();
            boolean rowIncoming = false;
            if (messageEntry != null && !messageEntry.getMessages().isEmpty())
            {
                rowIncoming = messageEntry.getMessages().get(0).isIncoming();
            }
            // Incoming rows leave to the left and outgoing rows to the right.
            int deltaX = rowIncoming ? -initialWidth : initialWidth;
            Animation animation = new TranslateAnimation(0F, (float) deltaX, 0.0F, 0.0F);
            animation.setAnimationListener(new TranslateAnimation.AnimationListener()
            {
                @Override
                public void onAnimationStart(Animation animation)
                {
                }

                @Override
                public void onAnimationRepeat(Animation animation)
                {
                }

                @Override
                public void onAnimationEnd(Animation animation)
                {
                    // The row stays invisible and zero-width so it does not flash back after the
                    // slide ends.
                    row.setVisibility(View.INVISIBLE);
                    row.getLayoutParams().width = 0;
                    row.requestLayout();
                    // The vertical collapse starts only once the horizontal slide has finished.
                    BaseChatFragment.this.removeRowVertical(adapter, row, messageEntry,
                            initialWidth);
                }
            });
            animation.setDuration(400L);
            // Fill-after is off because the end listener hides the row itself.
            animation.setFillAfter(false);
            row.startAnimation(animation);
        }
    }

    /**
     * Shrinks the row's height to zero over 300 ms, then restores its layout params and removes
     * the entry from the adapter. For a 200 px row, interpolated time 0.25 gives 150 px; a height
     * of 0 is never written, so the last frame keeps a small height.
     */
    private void removeRowVertical(final ChatAdapter adapter, final View row,
            final MessageEntry messageEntry, int initialWidth)
    {
        final int initialHeight = row.getHeight();
        Animation animation = new Animation()
        {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t)
            {
                super.applyTransformation(interpolatedTime, t);
                // Height falls linearly with interpolated time from the starting height to zero.
                int newHeight = (int) (initialHeight * (1.0F - interpolatedTime));
                if (newHeight > 0)
                {
                    row.getLayoutParams().height = newHeight;
                    row.requestLayout();
                }
            }
        };
        animation.setAnimationListener(new TranslateAnimation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {
                // The row stays hidden and zero-width throughout the collapse.
                row.setVisibility(View.INVISIBLE);
                row.getLayoutParams().width = 0;
                row.requestLayout();
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {
            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                // The list reuses row views, so the size and visibility are reset before the view
                // can be bound to another entry.
                row.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                row.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                row.setVisibility(View.VISIBLE);
                row.requestLayout();
                // The separator is removed with the message so no orphaned header remains.
                adapter.removeSeparator(messageEntry);
                adapter.removeMessageEntry(messageEntry);
            }
        });
        animation.setDuration(300L);
        row.startAnimation(animation);
    }

    /**
     * Opens the platform add-or-edit contact screen prefilled with the peer.
     */
    public void startContactAdd()
    {
        ContactUtils.showEditContact(getActivity(),
                IntentCreator.Contacts.addOrEditContact(getActivity(),
                        mContactUri));
    }

    /********************************************************************************/
    /************************************* Getters **********************************/
    /********************************************************************************/

    public URI getPeer()
    {
        // The peer of this chat, which may be null for the composer.
        return mContactUri;
    }

    /**
     * Returns the display name for a sender URI, caching names by the URI's hash code; a null URI
     * gives "". mCachedUsernames must be created before the first call.
     */
    public String getUsername(URI from)
    {
        String result = "";

        if (from == null)
        {
            result = "";
        }
        else if (mCachedUsernames.get(from.hashCode()) != null)
        {
            result = mCachedUsernames.get(from.hashCode());
        }
        else
        {
            result = ContactUtils.getContactName(from);
            mCachedUsernames.put(from.hashCode(), result);
        }

        return result;
    }

    /**
     * Subclasses describe the group, or return their own value for single chats.
     */
    public abstract GroupChatInfo getGroupChatInfo();

    /**
     * Returns a colour for a group participant, allocated once and remembered in mColorMap;
     * allocation is done as if the participant were alone, with the result looked up by username.
     */
    public int getGroupChatColorFilter(URI contact)
    {
        int colorFilter;
        if (mColorMap.containsKey(contact))
        {
            colorFilter = mColorMap.get(contact);
        }
        else
        {
            List<URI> participants = new LinkedList<URI>();
            participants.add(contact);
            colorFilter = ChatUtils.allocateColors(participants, 1, 1).get(contact.getUsername());
            mColorMap.put(contact, colorFilter);
        }
        return colorFilter;
    }

    /********************************************************************************/
    /*********************************** Rotation **********************************/
    /********************************************************************************/

    @SuppressLint("NewApi")
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        // Rotation can arrive after the fragment is detached, when there are no views to update.
        if (!isAdded() || getActivity() == null) return;

        // Update the chat background
        if (mContactUri != null)
        {
            // The background is reapplied to fit the new screen shape.
            mChatBackgroundController.reapplyBackground(
                    mActivity.getApplicationContext(), mContactUri);
        }

        // Apply multiline
        if (!isSpamFolder())
        {
            // Multiline support depends on orientation, so the input is reconfigured.
            applyMultilineSetting(newConfig.orientation);
        }
        // Update emoticon grid height
        updateEmoticonGridHeight(newConfig.orientation);
        // Tablets dismiss the overflow menu because its contents depend on orientation, and small
        // tablets refresh the call and share icons.
        if (ControlManager.getInstance().isTablet() && !isSpamFolder())
        {
            // Update the call/add participant button to the correct icon according to configuration
            DialogManager.dismissDialog("Chat options overflow menu");
            // Tablets narrower than SMALL_TABLET_SIZE (720 dp) move some actions into the overflow
            // menu in portrait.
            if (Utils.getDeviceDisplayDp(mActivity) < SMALL_TABLET_SIZE)
            {
                updateTabletChatIcons();
            }
        }

        // Keeps the list position across rotation: positions are read before super relays out the
        // views, and restored in a posted task. If the last visible row is among the final two,
        // the list goes to the bottom instead; with 50 rows, last visible 47 restores the position
        // while 48 scrolls to the end.
        if (!(this instanceof MessageComposerFragment))
        {
            // Get the previous scroll position of the list view
            final ListView listView = getCurrentPageListView();
            if (listView != null)
            {
                final int firstIndex = listView.getFirstVisiblePosition();
                final int lastIndex = listView.getLastVisiblePosition();
                final int topIndex; // View position

                // Let the view update according to the configuration
                super.onConfigurationChanged(newConfig);

                View firstView = listView.getChildAt(0);
                // The pixel offset of the first visible child keeps the partial row at the same
                // spot after relayout.
                topIndex = (firstView != null) ? firstView.getTop() : 0;

                // Posted so the list has finished its new layout before the selection is set.
                listView.post(new Runnable()
                {
                    public void run()
                    {
                        if (lastIndex < listView.getCount() - 2)
                        {
                            listView.setSelectionFromTop(firstIndex, topIndex);
                        }
                        else
                        {
                            getCurrentPageFragment().scrollConversation(ScrollTo.SCROLL_CONVERSATION_TO_BOTTOM, true);
                        }
                    }
                });
            }
        }
    }

    /**
     * On small tablets the action icons are hidden in portrait, where the overflow menu offers
     * them instead, and shown in landscape.
     */
    protected void updateTabletChatIcons()
    {
        View actionLayout = getView().findViewById(R.id.ll_actions_container);
        actionLayout.setVisibility((getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) ? View.GONE : View.VISIBLE);
    }

    /**
     * Called when a page's child fragment is ready.
     */
    public abstract void childReady();

    /**
     * Sets the peer without refreshing anything; used before setup when no arguments carry it.
     */
    public void setContactNumber(URI phoneNumber)
    {
        this.mContactUri = phoneNumber;
    }

    /**
     * Opens the participant picker; the result returns through onActivityResult to the subclass.
     */
    protected void addParticipants()
    {
        startActivityForResult(IntentCreator.Chat.openParticipants(mActivity, mContactUri),
                Values.REQUEST_CODE_PICK_PARTICIPANTS);
    }

    /**
     * Gives pages access to the vCard controller.
     */
    public VCardController getVCardController()
    {
        return mVcardController;
    }

    /**
     * New capabilities mean the peer was reached, so a not-connected banner is hidden on the UI
     * thread.
     */
    @Override
    public void refreshedCapabilities(Capabilities... capabilities)
    {
        ReportManagerAPI.log(LogLevel.LL_DEBUG,
                        TAG,
                        "refreshedCapabilities contact=" + mContactUri);
        if (mTopBannerMode == BaseChatFragment.TopBannerMode.NOT_CONNECTED)
        {
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    hideTopBanner(BaseChatFragment.TopBannerMode.NOT_CONNECTED);
                }
            });
        }
    }

    /**
     * Polling progress is not shown here.
     */
    @Override
    public void onCapabilitiesPollingProgress(long total, long remaining)
    {

    }

    /********************************************************************************/
    /************************************* Chat Options ******************************/
    /********************************************************************************/

    private void createOverflowDialog()
    {
        // The dialog id is the same one onConfigurationChanged dismisses on rotation.
        DialogParams.Builder builder = new DialogParams.Builder(CustomDialogType.DIALOG_LIST,
                PriorityLevel.PRIORITY_LOW).dialogId("Chat options overflow menu")
                .fadingScreenOff(true);
        // Single chats offer contact, favourite and block options; group chats do not.
        boolean isSingleChat = this instanceof SingleChatFragment;
        // On small tablets in portrait, the call/share options are also on the overflow
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT
                && Utils.getDeviceDisplayDp(mActivity) < SMALL_TABLET_SIZE)
        {
            // On small portrait tablets the call, share, participants and help actions move from
            // the top bar into this menu.
            if (isSingleChat)
            {
                // The call item gets a null action when no call type is available.
                final CallTypeWrapper availableCall = CallUtils.CapabilitiesAndActions
                        .getAvailableCallType(mCapabilitiesController.getNumbers());
                addCustomDialogOption(
                        builder,
                        mActivity.getString(R.string.chat_overflow_call_1),
                        null,
                        -1,
                        availableCall.isAvailable() ? new ICustomDialogAction()
                        {
                            @Override
                            public void onSelection(DialogFragment dialog)
                            {
                                DialogManager.dismissDialog(dialog);
                                CallUtils.ChatUtils.startCallFromChat(
                                        availableCall, mContactUri,
                                        mActivity,
                                        BaseChatFragment.this,
                                        CallTypeWrapper.CALLTYPE_VOICE);
                            }
                        } : null);

                // Share is offered only when at least one peer number supports file transfer.
                List<PhoneNumber> getNumbersWithFileTransfer = mCapabilitiesController.getNumbersWithFileTransfer();
                boolean isAvailable = (getNumbersWithFileTransfer != null && !getNumbersWithFileTransfer.isEmpty()) ? true : false;
                addCustomDialogOption(
                        builder,
                        mActivity.getString(R.string.chat_overflow_share),
                        null,
                        -1,
                        isAvailable ? new ICustomDialogAction()
                        {
                            @Override
                            public void onSelection(DialogFragment dialog)
                            {
                                DialogManager.dismissDialog(dialog);
                                // The share dialog shows SMS or chat options according to the
                                // current mode.
                                mFileTransferController.createShareDialog((mSmsMode) ?
                                        ShareFilter.SHARE_SINGLE_SMS : ShareFilter.SHARE_SINGLE_CHAT);
                            }
                        }
                        : null);

                // Add Participants option
                if (isSingleChat
                        && ModuleManager
                                .getInstance()
                                .isBoolArgumentEnabled("Recent",
                                        "context_menu_chat")
                        && mActivity != null && mContactUri != null
                        && CapabilitiesController
                                .isSingleChatUpgradeEnabled(ChatUtils
                                        .toNumbers(mContactUri)))
                {
                    // Adding participants requires the module flag and a peer whose numbers can be
                    // upgraded to a group chat.
                    addCustomDialogOption(
                            builder,
                            mActivity
                                    .getString(R.string.chat_more_option_add_participant),
                            null,
                            -1,
                            new ICustomDialogAction()
                            {
                                @Override
                                public void onSelection(DialogFragment dialog)
                                {
                                    DialogManager.dismissDialog(dialog);
                                    startActivityForResult(IntentCreator.Chat
                                            .openParticipants(mActivity, mContactUri),
                                            Values.REQUEST_CODE_PICK_PARTICIPANTS);
                                }
                            });
                }

                // Inbox Help
                addCustomDialogOption(
                        builder,
                        mActivity.getString(R.string.more_help),
                        null,
                        -1,
                        new ICustomDialogAction()
                        {
                            // The cast relies on the enclosing isSingleChat check.
                            @Override
                            public void onSelection(DialogFragment dialog)
                            {
                                ((SingleChatFragment) BaseChatFragment.this).showHelp();
                            }
                        });
            }
            else
            {
                // Share option
                List<PhoneNumber> getNumbersWithFileTransfer = mCapabilitiesController.getNumbersWithFileTransfer();
                // Group chats follow the same file-transfer availability rule for sharing.
                boolean isAvailable = (getNumbersWithFileTransfer != null && !getNumbersWithFileTransfer.isEmpty()) ? true : false;
                addCustomDialogOption(
                        builder,
                        mActivity.getString(R.string.chat_overflow_share),
                        null,
                        -1,
                        isAvailable ? new ICustomDialogAction()
                        {
                            @Override
                            public void onSelection(DialogFragment dialog)
                            {
                                DialogManager.dismissDialog(dialog);
                                // Group shares use the group SMS or group chat filter.
                                mFileTransferController.createShareDialog((mSmsMode) ?
                                        ShareFilter.SHARE_GROUP_SMS : ShareFilter.SHARE_GROUP_CHAT);
                            }
                        }
                        : null);

                // View participants option
                addCustomDialogOption(
                        builder,
                        mActivity.getString(R.string.chat_overflow_participants),
                        null,
                        -1,
                        new ICustomDialogAction()
                        {
                            @Override
                            public void onSelection(DialogFragment dialog)
                            {
                                DialogManager.dismissDialog(dialog);
                                // Viewing participants starts the screen without waiting for a
                                // result.
                                startActivity(IntentCreator.Chat.openParticipants(
                                        getActivity(), mContactUri));
                            }
                        });
            }
        }
        // A plain phone call is offered only when the device has a telephony radio.
        TelephonyManager tm = ((TelephonyManager) mActivity.getSystemService(Context.TELEPHONY_SERVICE));
        if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
        {
            addCustomDialogOption(builder, mActivity.getString(R.string.call_call), null,
                    -1,
                    new ICustomDialogAction()
                    {
                        @Override
                        public void onSelection(DialogFragment dialog)
                        {
                            DialogManager.dismissDialog(dialog);
                            // ACTION_CALL dials the peer's username directly as a tel URI.
                            Intent intent = new Intent(Intent.ACTION_CALL);
                            intent.setData(Uri
                                    .parse("tel:" + mContactUri.getUsername()));
                            startActivity(intent);
                        }
                    });
        }
        if (isSingleChat)
        {
            // The contact is looked up by username; a known contact gets favourite and profile
            // options, an unknown one gets "add contact".
            final Contact contact = ChatManager.getInstanceInternal().getContactInfo(
                    mContactUri.getUsername());
            // Add contact: option
            if (contact != null)
            {
                // The label reflects the current starred state.
                addCustomDialogOption(
                        builder,
                        contact.isStarred() ? mActivity
                                .getString(R.string.chat_more_option_remove_favourites)
                                : mActivity
                                        .getString(R.string.chat_more_option_add_favourites),
                        null,
                        -1,
                        new ICustomDialogAction()
                        {
                            @Override
                            public void onSelection(DialogFragment dialog)
                            {
                                DialogManager.dismissDialog(dialog);
                                // The stored contact is updated first, then the cached object is
                                // flipped to match.
                                ContactManager.getInstance().setContactStarred(
                                        !contact.isStarred(),
                                        contact.getId(),
                                        contact.getLookupKey());
                                // Flipping the cached flag keeps the label right the next time the
                                // menu opens.
                                contact.setStarred(!contact.isStarred());
                            }
                        });
                addCustomDialogOption(
                        builder,
                        mActivity
                                .getString(R.string.chat_more_option_go_to_contact),
                        null,
                        -1,
                        new ICustomDialogAction()
                        {
                            @Override
                            public void onSelection(DialogFragment dialog)
                            {
                                DialogManager.dismissDialog(dialog);
                                // The profile is opened by the contact id and lookup key.
                                startActivity(IntentCreator.Contacts
                                        .openContactProfile(getActivity(),
                                                contact.getId(),
                                                contact.getLookupKey()));
                            }
                        });
            }
            else
            {
                // Unknown peers can be saved as a new contact.
                addCustomDialogOption(
                        builder,
                        mActivity.getString(R.string.chat_overflow_add_contact),
                        null,
                        -1,
                        new ICustomDialogAction()
                        {
                            @Override
                            public void onSelection(DialogFragment dialog)
                            {
                                DialogManager.dismissDialog(dialog);
                                startContactAdd();
                            }
                        });
            }
        }
        // The delete entry is hidden while multi-delete mode is already active.
        if (!isMultiDeleteEnabled())
        {
            addCustomDialogOption(
                    builder,
                    mActivity
                            .getString(R.string.chat_more_option_delete_messages),
                    null,
                    -1,
                    new ICustomDialogAction()
                    {
                        @Override
                        public void onSelection(DialogFragment dialog)
                        {
                            DialogManager.dismissDialog(dialog);
                            showDeleteMultipleLayout();
                        }
                    });
        }
        // Blocking is offered only when the module enables it for single chats.
        if (isSingleChat
                && ModuleManager.getInstance().isBoolArgumentEnabled("Recent",
                        "block_peer_enabled"))
        {
            addCustomDialogOption(
                    builder,
                    mActivity.getString(R.string.blacklist_block_unblock),
                    null,
                    -1,
                    new ICustomDialogAction()
                    {
                        @Override
                        public void onSelection(DialogFragment dialog)
                        {
                            DialogManager.dismissDialog(dialog);
                            // The block screen receives the peer's number.
                            mActivity.startActivity(IntentCreator.Blacklist
                                    .manageBlockedServices(mActivity, new PhoneNumber(mContactUri
                                            .getUsername())));
                        }
                    });
        }
        if (ControlManager.getInstance().isTablet())
        {
            // Tablets have no long press on the background here, so the change-background choice
            // is in the menu.
            addCustomDialogOption(
                    builder,
                    mActivity
                            .getString(R.string.chat_more_option_change_background),
                    null,
                    -1,
                    new ICustomDialogAction()
                    {
                        @Override
                        public void onSelection(DialogFragment dialog)
                        {
                            DialogManager.dismissDialog(dialog);
                            showBackgroundSelectionDialog();
                        }
                    });

            // Tablets anchor the menu at the top right, below the top bar separator.
            builder.setDialogOnRight(true)
                    .setDialogOnTop(true)
                    .setOffsetTop((int) getSeparatorPosition());
        }
        DialogManager.createDialog(builder.build());
    }

    /**
     * Adds one row with main text, optional secondary text and icon id (-1 for none), and its
     * action.
     */
    private void addCustomDialogOption(DialogParams.Builder builder, String mainText,
            String secondaryText, int resId, ICustomDialogAction action)
    {
        builder.addItem(mainText, secondaryText, resId, action);
    }

    /**
     * The overflow button belongs to the activity, so it is found through mActivity rather than
     * the fragment view.
     */
    protected void createOverflowMenu()
    {
        mActivity.findViewById(R.id.iv_chat_overflow_action).setOnClickListener(
                new OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        createOverflowDialog();
                    }
                });
    }

    /********************************************************************************/
    /********************************** Generic Chat Interface ***********************/
    /********************************************************************************/

    /**
     * Buffer the message and update the layout
     * 
     * @param message Message to send
     * @return True If the message is sent, false otherwise
     */
    public abstract boolean sendMessage(String message);

    /**
     * Handle the is-typing based on the message sent
     * 
     * @param isTypingMessage Message typed
     */
    public abstract void handleIsTyping(boolean isTypingMessage);

    /**
     * Update Tablet Call Icon according to the available call type
     */
    protected synchronized void updateTabletCallIcon()
    {
        TypedValue typedValueVoice = new TypedValue();
        TypedValue typedValueVideo = new TypedValue();

        // Get the available call type
        CallTypeWrapper availableCall =
                CallUtils.CapabilitiesAndActions.getAvailableCallType(
                        mCapabilitiesController.getNumbers());
        // The available call type is computed from the peer numbers the capabilities controller
        // knows.
        ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG,
                "call type available=" + availableCall);
        // An inactive result leaves the icon and action exactly as they were.
        if (availableCall == CallTypeWrapper.CALLTYPE_INACTIVE)
            return;

        // The action object is created once and then only has its state updated.
        if (mCallActionVoice != null)
        {
            mCallActionVoice.setState(availableCall);
        }
        else
        {
            // The action starts a call of whatever type its state holds when tapped.
            mCallActionVoice = new MutableAction(availableCall)
            {
                @Override
                public int getDrawable()
                {
                    return -1;
                }

                /**
                 * Start a call of the type held in the action state.
                 * */
                @Override
                public void performAction(View view)
                {
                    ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG,
                            "Start call type=" + (CallTypeWrapper) state);
                    CallUtils.ChatUtils.startCallFromChat(
                            (CallTypeWrapper) state, mContactUri, mActivity,
                            BaseChatFragment.this,
                            CallTypeWrapper.CALLTYPE_VOICE_AND_VIDEO);
                }
            };
        }

        // Update call buttons
        if (availableCall == CallTypeWrapper.CALLTYPE_VOICE ||
                availableCall == CallTypeWrapper.CALLTYPE_VOICE_AND_VIDEO)
        {
            mActivity.getTheme().resolveAttribute(
                    R.attr.capabilityIconIpVoiceCallEnabled, typedValueVoice,
                    true);
            mCallActionImageVoice.setEnabled(true);
        }
        else if (availableCall == CallTypeWrapper.CALLTYPE_DISABLED)
        {
            mActivity.getTheme().resolveAttribute(
                    R.attr.capabilityIconIpVoiceCallDisabled, typedValueVoice,
                    true);
            mCallActionImageVoice.setEnabled(false);
        }
        else
        {
            mActivity.getTheme().resolveAttribute(
                    R.attr.capabilityIconIpVoiceCallBreakout, typedValueVoice,
                    true);
            mCallActionImageVoice.setEnabled(true);
        }

        // The icon is enabled for every available type except CALLTYPE_DISABLED.
        mCallActionImageVoice.setEnabled((availableCall == CallTypeWrapper.CALLTYPE_DISABLED) ? false : true);
        // Once a type other than inactive is known, the icon is always shown.
        mCallActionImageVoice.setVisibility(View.VISIBLE);
    }

    /**
     * DEFAULT: Update Tablet FT Icon according to available fts
     */
    protected synchronized void updateTabletFileTransferIcon()
    {
        // Shows the share icon only when the peer has file-transfer information, and enables it in
        // SMS mode on SMS-capable devices, or outside SMS mode when some number supports file
        // transfer. For example, an empty list outside SMS mode shows a disabled icon.
        View tabletCustomBar = getView().findViewById(R.id.rl_top_bar);
        if (tabletCustomBar == null)
            return;

        List<PhoneNumber> ftNumbers =
                mCapabilitiesController.getNumbersWithFileTransfer();

        if (ftNumbers == null)
        {
            // not FT support
            tabletCustomBar.findViewById(R.id.iv_chat_share).setVisibility(View.GONE);
        }
        else
        {
            // at least one FT support
            boolean hasMMS = ControlManager.getInstance().hasSMS() && mSmsMode;
            // File transfer counts only outside SMS mode and with at least one capable number.
            boolean ftAvailable = ftNumbers.size() > 0 && !mSmsMode;
            tabletCustomBar.findViewById(R.id.iv_chat_share).setVisibility(
                    View.VISIBLE);
            tabletCustomBar.findViewById(R.id.iv_chat_share).setEnabled(
                    hasMMS || ftAvailable);
        }
    }

    /**
     * DEFAULT: Disable Tablet FT Icon
     */
    protected void disableTabletFileTransferIcon()
    {
        // Same visibility rule as updateTabletFileTransferIcon, but a visible icon is always
        // disabled.
        View tabletCustomBar = getView().findViewById(R.id.rl_top_bar);
        if (tabletCustomBar == null)
            return;

        List<PhoneNumber> ftNumbers =
                mCapabilitiesController.getNumbersWithFileTransfer();

        if (ftNumbers == null)
        {
            // not FT support
            tabletCustomBar.findViewById(R.id.iv_chat_share).setVisibility(View.GONE);
        }
        else
        {
            // at least one FT support
            tabletCustomBar.findViewById(R.id.iv_chat_share).setVisibility(
                    View.VISIBLE);
            tabletCustomBar.findViewById(R.id.iv_chat_share).setEnabled(false);
        }
    }

    /**
     * Handle the activity results not handled by this class
     * 
     * @param key Activity call back flag
     * @param status Activity call back result
     * @param intent Activity call back intent
     */
    protected abstract void activityResult(int key, int status, Intent intent);

    /**
     * Clear any cached information needed for the specific chat fragment
     */
    protected abstract void clearCachedInformation();

    /**
     * Refresh any specific UI components
     */
    protected abstract void refreshSpecificUIComponents();

    /**
     * Set up and initialize any specific UI components
     */
    protected abstract void setSpecificUIComponents();

    /**
     * Show the OOBE tour of this chat
     */
    protected abstract void showOobeTour();

    /**
     * Create a emoticonGridSelectedListener
     * 
     * @param inputMessage input text
     * @return emoticonGridSelectedListener
     */
    protected abstract IEmoticonSelectedListener createEmoticonGridEmoticonSelectedListener(
            FontEditText inputMessage);

    /**
     * Called when user click on the file transfer send button
     */
    protected abstract void sendFileTransfer();

    /**
     * Create a onClickListener to emoticon Button
     * 
     * @return emoticonButtonClickListener
     */
    protected abstract OnClickListener createEmoticonsButtonClickListener();

    /**
     * Create a onClickListener to the composer emoticon Button
     * 
     * @return composer emoticon button click listener
     */
    protected abstract OnClickListener composerEmoticonsButtonClickListener();

    /**
     * Update the resource identifier of the emoticon button drawable resource
     */
    protected abstract void updateEmoticonButtonBackgroundResource();

    /**
     * Create a onlongclick dialog according to the type of message chat
     * 
     * @param options Dialog
     * @param message Message Entry to check
     */
    protected abstract void createSpecificLongClickDialog(
            List<ChatOptionChooserAdapter.ChatOptionChooserItem> options,
            MessageEntry message);

    /**
     * Create a onClickListener to emoticon grid
     * 
     * @return InputMessageDeleteListener
     */
    protected abstract IInputMessageDeleteListener createInputMessageDeleteListener();

    /**
     * Get tech of option according to type of conversation
     * 
     * @return ShareFilter of tech
     */
    @Override
    public abstract ShareFilter getShareFilter();

    /**
     * Focus state of the fragment
     */
    protected boolean getFragmentHasFocus()
    {
        // Read by subclasses that decide whether to send delivery notifications.
        return mFragmentHasFocus;
    }

    /**
     * Records focus; gaining focus sends the pending delivery notifications of the page last
     * shown, as onPageSelected does while focused.
     */
    protected void setFragmentHasFocus(boolean fragmentHasFocus)
    {
        mFragmentHasFocus = fragmentHasFocus;
        // send the delivery notifications pending on the last visible page
        if (fragmentHasFocus && mPagerAdapter != null)
        {
            ChatAdapter adapter = getPageAdapter(mLastVisiblePage);
            if (adapter != null)
            {
                adapter.sendPendingDeliveryNotification();
            }
        }
    }

    public boolean forceScrollToBottom()
    {
        // Pages check this before jumping to the newest message.
        return mForceScrollToBottom;
    }

    public void setForceScrollToBottom(boolean forceScrollToBottom)
    {
        // Cleared before leaving for a location screen so the list keeps its place.
        mForceScrollToBottom = forceScrollToBottom;
    }

    /**
     * Applies the composer type to the input bar: TEXT shows the field and emoticon button and
     * clears the preview, FILE_TRANSFER hides them, shows the preview and scrolls the page to the
     * bottom. Views are found now but changed in a task posted to the UI thread, which checks the
     * activity again in case the fragment was torn down in between.
     */
    protected void updateInputComposer()
    {
        if (mActivity != null)
        {
            final FontEditText inputMessage = (FontEditText) getView().findViewById(R.id.et_chat_input_message);
            final LinearLayout previewWrapper = (LinearLayout) getView().findViewById(R.id.ll_file_transfer_preview_wrapper);
            final FontButton emoButton = (FontButton) getView().findViewById(R.id.btn_chat_emoticons_button);
            final ImageView preview = (ImageView) getView().findViewById(R.id.iv_file_transfer_image_preview);
            final FontTextView text1 = (FontTextView) getView().findViewById(R.id.tv_input_composer_text1);
            final FontTextView text2 = (FontTextView) getView().findViewById(R.id.tv_input_composer_text2);

            mActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if (mActivity != null)
                    {
                        switch (mCurrentInputComposerType)
                        {
                            case TEXT:
                                inputMessage.setVisibility(View.VISIBLE);
                                previewWrapper.setVisibility(View.GONE);
                                emoButton.setVisibility(View.VISIBLE);
                                preview.setImageBitmap(null);
                                text1.setText("");
                                text2.setText("");
                                break;

                            case FILE_TRANSFER:
                                inputMessage.setVisibility(View.GONE);
                                previewWrapper.setVisibility(View.VISIBLE);
                                emoButton.setVisibility(View.GONE);
                                if (mViewPager != null)
                                {
                                    final ChatInnerFragment fragment = getCurrentPageFragment();
                                    if (fragment != null)
                                    {
                                        // Scrolling is posted on the list so it runs after the
                                        // input bar has changed height.
                                        fragment.getListView().post(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                fragment.scrollConversation(ScrollTo.SCROLL_CONVERSATION_TO_BOTTOM, false);
                                            }
                                        });
                                    }
                                }

                                break;
                            default:
                                break;
                        }
                    }
                }
            });
        }
    }

    /**
     * Shows a composer preview for a chosen file and tells the file-transfer controller the path
     * and share action: images get a 64 dp thumbnail, videos a platform thumbnail, audio and other
     * files a theme icon. The second text line ends up holding the file name, with the size added
     * for videos.
     */
    @Override
    public void addFilePreview(String filePath)
    {
        ImageView preview = (ImageView) getView().findViewById(R.id.iv_file_transfer_image_preview);
        FontTextView text2 = (FontTextView) getView().findViewById(R.id.tv_input_composer_text2);

        // The path is stored before the action so sendFileTransfer can send it later.
        mFileTransferController.setFilePath(filePath);

        if (MimeTypeUtils.isImageMediaType(filePath))
        {
            mFileTransferController.setShareAction(ShareAction.IMAGE_FILE);

            Bitmap thumbnail = null;
            // Decoding is sampled to the target size so large photos do not load at full
            // resolution.
            int imageSize = (int) Utils.convertDpToPixel(mActivity, 64);
            thumbnail = ImageResizer.decodeSampledBitmapFromFile(
                    filePath, imageSize, imageSize);

            if (thumbnail != null)
            {
                preview.setImageBitmap(thumbnail);
            }
            else
            {
                // Files that cannot be decoded fall back to the theme's sample image.
                mActivity.getTheme().resolveAttribute(R.attr.imageSample, tv, true);
                preview.setImageResource(tv.resourceId);
            }
        }
        else if(MimeTypeUtils.isVideoMediaType(filePath))
        {
            mFileTransferController.setShareAction(ShareAction.VIDEO_FILE);

            File file = new File(filePath);
            // Thumbnails are made from the file itself at the platform's mini size; when that
            // fails the video icon is used.
            Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(filePath, MediaStore.Video.Thumbnails.MINI_KIND);
            if (thumbnail != null)
            {
                preview.setImageBitmap(thumbnail);
            }
            else
            {
                mActivity.getTheme().resolveAttribute(R.attr.imageVideoSample, tv, true);
                preview.setImageResource(tv.resourceId);
            }
            text2.setText(Utils.getFileSizeLabel(file.length()));

        }
        else if (MimeTypeUtils.isAudioMediaType(filePath))
        {
            // Audio has no thumbnail, only the theme's audio icon.
            mFileTransferController.setShareAction(ShareAction.AUDIO_FILE);

            mActivity.getTheme().resolveAttribute(R.attr.imageViewAudioIcon, tv, true);
            preview.setImageResource(tv.resourceId);
        }
        else
        {
            // Any other type is sent as a plain file.
            mFileTransferController.setShareAction(ShareAction.FILE);

            mActivity.getTheme().resolveAttribute(R.attr.filebrowserFileIcon, tv, true);
            preview.setImageResource(tv.resourceId);
        }

        // The second text line always ends up holding the file name, followed by the size for
        // videos.
        text2.setText(MimeTypeUtils.isVideoMediaType(filePath)
                ? new File(filePath).getName() + " (" + Utils.getFileSizeLabel(new File(filePath).length()) + ")"
                : new File(filePath).getName());

        // The composer switches to preview mode only after the preview views are filled.
        mCurrentInputComposerType = InputComposer.FILE_TRANSFER;

        updateInputComposer();
    }

    /**
     * Shows a vCard preview with the card's photo and name, and stores the card in the
     * file-transfer controller for sending.
     */
    @Override
    public void addVCardPreview(VCard vCard, long contactId)
    {
        ImageView preview = (ImageView) getView().findViewById(R.id.iv_file_transfer_image_preview);
        preview.setImageBitmap(VCardUtils.getPhotoBitmap(vCard));

        FontTextView text2 = (FontTextView) getView().findViewById(R.id.tv_input_composer_text2);
        text2.setText(VCardUtils.getName(vCard));

        mFileTransferController.setShareAction(ShareAction.VCARD);
        mFileTransferController.setVCard(vCard);

        mCurrentInputComposerType = InputComposer.FILE_TRANSFER;
        updateInputComposer();
    }

    /**
     * Builds a preview for a location on a new thread, then draws it on the UI thread. The
     * fragment and controllers are checked first because the thread can start while the screen is
     * being torn down.
     */
    @Override
    public void addLocationPreview(final Location location)
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                if (mActivity == null
                        || mActivity.isFinishing()
                        || mLocationController == null
                        || mFileTransferController == null)
                {
                    ReportManagerAPI.log(LogLevel.LL_WARN, TAG, "Cannot add Location Preview");
                    return;
                }

                // The location info lookup runs off the UI thread.
                final LocationController.LocationInfo locationInfo = mLocationController.getLocationInfo(mActivity, location);
                mFileTransferController.setShareAction(ShareAction.CURRENT_LOCATION);
                mFileTransferController.setLocation(location);

                // The location's own label replaces the looked-up address.
                locationInfo.setAddress(location.getLocationLabel());
                mActivity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        setLocationLayout(locationInfo, location);
                    }
                });
            }
        }).start();
    }

    /**
     * Same flow as the Location variant, but a Location is built from the place coordinates for
     * the map lookup, and the place name is used as the address.
     */
    @Override
    public void addLocationPreview(final Place place)
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                if (mActivity == null
                        || mActivity.isFinishing()
                        || mLocationController == null
                        || mFileTransferController == null)
                {
                    ReportManagerAPI.log(LogLevel.LL_WARN, TAG, "Cannot add Location Preview");
                    return;
                }

                final Location location = new Location();
                location.setLatitude(place.getLatitude());
                location.setLongitude(place.getLongitude());

                final LocationController.LocationInfo locationInfo = mLocationController.getLocationInfo(mActivity, location);
                // A named place is sent as a LOCATION share holding the place, unlike the
                // current-location variant.
                mFileTransferController.setShareAction(ShareAction.LOCATION);
                mFileTransferController.setPlace(place);

                locationInfo.setAddress(place.getName());
                mActivity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        setLocationLayout(locationInfo, location);
                    }
                });
            }
        }).start();
    }

    /**
     * Fills the preview with the map image, or the theme's location sample when none was returned,
     * sets the address line and switches to preview mode.
     */
    private void setLocationLayout(LocationController.LocationInfo locationInfo, Location location)
    {
        ImageView preview = (ImageView) getView().findViewById(R.id.iv_file_transfer_image_preview);
        if (locationInfo.getMap() != null)
        {
            preview.setImageBitmap(locationInfo.getMap());
        }
        else
        {
            mActivity.getTheme().resolveAttribute(R.attr.imageLocationSample, tv, true);
            preview.setImageResource(tv.resourceId);
        }

        FontTextView text2 = (FontTextView) getView().findViewById(R.id.tv_input_composer_text2);
        text2.setText(locationInfo.getAddress());

        mCurrentInputComposerType = InputComposer.FILE_TRANSFER;

        updateInputComposer();
    }

    /********************************************************************************/
    /********************************* Getters and Setters *************************/
    /********************************************************************************/

    public boolean getSmsMode()
    {
        // True while the input bar is in SMS mode.
        return mSmsMode;
    }

    public void setSmsMode(boolean isXms)
    {
        // Sets the flag only; setLayoutXms and setLayoutJoyn also update the views.
        mSmsMode = isXms;
    }

    public Fragment getFragment()
    {
        // Lets callers that hold an interface reference reach the fragment.
        return this;
    }

    public boolean isNumberSelected(String number)
    {
        // This screen has no number selection, so nothing is ever selected.
        return false;
    }

    /**
     * No number selection here, so toggling does nothing.
     */
    public void toggleNumberSelected(String number)
    {
    }

    public float getSeparatorPosition()
    {
        // Stays at 0 until the tablet top-bar layout listener has run.
        return mSeparatorPosition;
    }

    public FileTransferController getFileTransferController()
    {
        // Exposes the controller to pages and subclasses.
        return mFileTransferController;
    }

    public void setMessageForward(MessageEntry messageEntry)
    {
        // Sets the message a later number pick will forward.
        mMessageForward = messageEntry;
    }

    @Override
    public void handleSelectedChatBackground(String filePath)
    {
        // Applies a background picked elsewhere to this peer.
        mChatBackgroundController.handleSelectedChatBackground(mActivity, filePath, mContactUri);
    }

    /********************************************************************************/
    /************************************ Draft Mode **********************************/
    /********************************************************************************/

    private boolean loadDraftEntry()
    {
        // Reads the peer's draft into mMessageText and deletes it from the database, returning
        // whether that delete succeeded. Database and null errors are logged and give false,
        // leaving the input unchanged.
        boolean result = false;
        try
        {
            DraftsDatabaseAdapter dbDraftsAdapter = DraftsDatabaseAdapter.getInstance(getActivity());
            // Drafts are keyed by the peer's username, so each peer has at most one.
            Draft draft = (Draft) dbDraftsAdapter.read(mContactUri.getUsername());
            if (draft != null)
            {
                mMessageText = draft.getmMessage();
                // The draft text goes through setMessageText so emoticons are shown as images.
                setMessageText();
                result = dbDraftsAdapter.delete(draft.getPeer());
            }
            if (mParentFragment != null)
            {
                // The conversation list is refreshed so its draft marker goes away.
                mParentFragment.refreshChatList();
            }
        }
        catch (IllegalStateException ex)
        {
            ReportManagerAPI
                    .log(LogLevel.LL_ERROR,
                            TAG,
                            "IllegalStateException reading draft message | Database Exception",
                            ex);
            result = false;
        }
        catch (NullPointerException ex)
        {
            ReportManagerAPI
                    .log(LogLevel.LL_ERROR,
                            TAG,
                            "NullPointerException reading draft message | Database Exception",
                            ex);
            result = false;
        }

        return result;
    }

    /**
     * Stores the current input as the peer's draft with the current time and refreshes the parent
     * list; returns true only when no exception occurred.
     */
    private boolean saveDraftEntry()
    {
        boolean saved = false;

        try
        {
            // The timestamp records when the draft was saved.
            Date now = new Date(System.currentTimeMillis());

            Draft draft = new Draft(mContactUri.getUsername(),
                    mInputMessage.getText().toString(), now);

            DraftsDatabaseAdapter dbDraftsAdapter = DraftsDatabaseAdapter.getInstance(getActivity());
            dbDraftsAdapter.create(draft);
            if (mParentFragment != null)
            {
                mParentFragment.refreshChatList();
            }

            saved = true;
        }
        catch (IllegalStateException ex)
        {
            ReportManagerAPI
                    .log(LogLevel.LL_ERROR,
                            TAG,
                            "IllegalStateException writing draft message | Database Exception",
                            ex);
        }
        catch (NullPointerException ex)
        {
            ReportManagerAPI
                    .log(LogLevel.LL_ERROR,
                            TAG,
                            "NullPointerException writing draft message | Database Exception",
                            ex);
        }
        return saved;
    }

    /**
     * Caches a parsed MMS for a file-transfer entry whose name ends in ".mms", keyed by transfer
     * id. A part parser is built only for outgoing messages or incoming ones already TRANSFERRED
     * or DISPLAYED; other incoming entries are cached with a null parser. Notification PDUs are
     * not cached.
     */
    protected void addMmsCache(Entry entry)
    {
        FileTransferEntry ftEntry = (FileTransferEntry) entry;
        if (ftEntry.getData().getFileName().endsWith(".mms"))
        {
            MmsPartParser mmsPartParser = null;
            FileTransferInfo ft = ftEntry.getData();
            // The stored file is converted back to a PDU; a null result means nothing is cached.
            GenericPdu pdu = MmsConverter.fileToPdu(mActivity, ft.getFilePath());
            if (pdu != null)
            {
                if (!ftEntry.isIncoming()
                        || (ft.getState() == FileTransferInfo.State.FT_STATE_TRANSFERRED || ft.getState() == FileTransferInfo.State.FT_STATE_DISPLAYED))
                {
                    MultimediaMessagePdu mms;
                    if (pdu instanceof NotificationInd)
                    {
                        // A notification only announces a message, so it has no parts to parse.
                        return;
                    }
                    else if (pdu instanceof SendReq)
                    {
                        mms = (SendReq) pdu;
                    }
                    else
                    {
                        // Any other PDU is treated as a retrieved message.
                        mms = (RetrieveConf) pdu;
                    }
                    mmsPartParser = new MmsPartParser(mms, ft.getId());
                }
                // An existing entry for the same id is replaced.
                mMmsCache.put(ft.getId(), new MmsParserWrapper(pdu, mmsPartParser));
            }
        }
    }

    public MmsParserWrapper getMmsCache(int ftId)
    {
        // Null when addMmsCache has not stored that transfer id.
        return mMmsCache.get(ftId);
    }

    /**
     * A message accepted for sending while the client is not registered triggers the not-connected
     * banner.
     */
    @Override
    public void onTextMessageSent(String message, ChatController.SendMessageResults result)
    {
        if (result == ChatController.SendMessageResults.SENT && !ControlManager.getInstance().isRegistered())
        {
            showTopBanner(TopBannerMode.NOT_CONNECTED);
        }
    }

    @Override
    public boolean isDeleteMultipleActive()
    {
        // True when the tablet delete plate is visible or the phone delete view reports itself
        // visible.
        return ((ControlManager.getInstance().isTablet() && mTabletDeleteView != null && mTabletDeleteView.getVisibility() == View.VISIBLE) || (mDeleteView != null && mDeleteView.isVisible()));
    }

    @Override
    public void showDeleteMultipleLayout()
    {
        // Delete mode starts only when the non-SMS (or ALL) page has messages; otherwise a toast
        // explains why.
        if (getPageAdapterFiltered(false).chatHasMessages())
        {
            mIsMultiDeleteEnabled = true;
            // The selection starts empty each time the mode opens.
            mSelectedMessages.clear();
            // Grouped rows are split into single messages so each one can be selected.
            getCurrentPageAdapter().desconcatenateMessages();
            if (ControlManager.getInstance().isTablet())
            {
                // Tablets show the plate and header in the fragment and hide the input and top
                // bar.
                mTabletDeleteView.setVisibility(View.VISIBLE);
                getView().findViewById(R.id.ll_delete_conversation_header).setVisibility(View.VISIBLE);
                getView().findViewById(R.id.input_wrapper).setVisibility(View.GONE);
                getView().findViewById(R.id.rl_top_bar).setVisibility(View.INVISIBLE);
                ((TextView) getView().findViewById(R.id.tv_selected_conversation_count)).setText("(" + mSelectedMessages.size() + ")");
            }
            else
            {
                // Phones swap the activity's normal action bar for the delete bars and hide the
                // input.
                getActivity().findViewById(R.id.ab_delete_actionbar).setVisibility(View.VISIBLE);
                ActionBar bottomActionbar = (ActionBar) getActivity().findViewById(R.id.ab_bottom_actionbar);
                bottomActionbar.setVisibility(View.VISIBLE);
                bottomActionbar.setCustomView(mDeleteView);
                bottomActionbar.showCustomView();
                mDeleteView.show();
                getActivity().findViewById(R.id.ab_actionbar).setVisibility(View.GONE);
                getView().findViewById(R.id.input_wrapper).setVisibility(View.GONE);
                ((ActionBar) getActivity().findViewById(R.id.ab_delete_actionbar)).setTitleRight("(" + mSelectedMessages.size() + ")");
            }
        }
        else
        {
            Toast.makeText(getActivity(), getActivity().getString(R.string.no_messages_to_delete_toast), Toast.LENGTH_SHORT).show();
        }
        // Single chat activities refresh their action bar for the new mode.
        if (isAdded() && getActivity() != null && getActivity() instanceof SingleChatActivity)
        {
            ((SingleChatActivity) getActivity()).updateActionBarContactInfo();
        }
    }

    /**
     * Leaves delete mode: messages are grouped again, the normal bars and input come back, and the
     * selection is cleared.
     */
    @Override
    public void hideDeleteMultipleLayout()
    {
        ChatAdapter mAdapter = getCurrentPageAdapter();
        if (mAdapter != null)
        {
            // Rows split for selection are merged back into groups.
            mAdapter.concatenateMessages();
        }
        if (ControlManager.getInstance().isTablet())
        {
            mTabletDeleteView.setVisibility(View.GONE);
            getView().findViewById(R.id.ll_delete_conversation_header).setVisibility(View.GONE);
            getView().findViewById(R.id.input_wrapper).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.rl_top_bar).setVisibility(View.VISIBLE);
        }
        else
        {
            getActivity().findViewById(R.id.ab_actionbar).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.input_wrapper).setVisibility(View.VISIBLE);
            getActivity().findViewById(R.id.ab_delete_actionbar).setVisibility(View.GONE);
            getActivity().findViewById(R.id.ab_bottom_actionbar).setVisibility(View.GONE);
            mDeleteView.hide();

        }
        // The selection is cleared after the views are restored.
        mSelectedMessages.clear();
        mIsMultiDeleteEnabled = false;
        if (isAdded() && getActivity() != null && getActivity() instanceof SingleChatActivity)
        {
            ((SingleChatActivity) getActivity()).updateActionBarContactInfo();
        }
    }

    public boolean isMessageSelected(MessageEntry message)
    {
        // Used by rows to draw their selected state.
        return mSelectedMessages.contains(message);
    }

    /**
     * Adds the message to the selection or removes it if already there, then updates the "(n)"
     * counter on the tablet header or the phone delete bar.
     */
    @Override
    public void toggleElements(Object element, InboxFilter filter)
    {
        MessageEntry message = (MessageEntry) element;
        if (mSelectedMessages.contains(message))
            mSelectedMessages.remove(message);
        else
        {
            mSelectedMessages.add(message);
        }

        if (ControlManager.getInstance().isTablet())
        {
            ((TextView) getView().findViewById(R.id.tv_selected_conversation_count)).setText("(" + mSelectedMessages.size() + ")");
        }
        else
        {
          ((ActionBar)getActivity().findViewById(R.id.ab_delete_actionbar)).setTitleRight("(" + mSelectedMessages.size() + ")");
        }
    }

    @Override
    public void handleDeleteElements()
    {
        // All messages of every selected row are gathered into one delete request.
        List<Entry> messages = new ArrayList<Entry>();
        for (MessageEntry message : mSelectedMessages)
        {
            messages.addAll(message.getMessages());
        }
        HistoryAPI.deleteHistoryEntries(new HistoryAPI.DeleteHistoryCallback()
        {
            @Override
            public void onDeleteHistory(final boolean success)
            {
                ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "messages deleted " +
                        "success=" + success);
                // The history callback may come off the UI thread, so the adapter update is
                // posted.
                getActivity().runOnUiThread(new Runnable()
                {

                    @Override
                    public void run()
                    {
                        if (!success)
                        {
                            // Nothing was deleted, so the rows stay.
                        }
                        else if (mIsIntegratedMessageActive)
                        {
                            // With integrated messaging there is one ALL page, so only the visible
                            // adapter holds the rows.
                            getCurrentPageAdapter().removeMessageEntry(mSelectedMessages);
                        }
                        else
                        {
                            // Separate pages each remove the selected rows, so both the SMS and
                            // non-SMS lists are updated.
                            getPageAdapterFiltered(true).removeMessageEntry(mSelectedMessages);
                            getPageAdapterFiltered(false).removeMessageEntry(mSelectedMessages);
                        }
                        // Delete mode ends whether or not the delete succeeded.
                        hideDeleteMultipleLayout();
                    }
                });
            }
        }, messages);
    }

    /**
     * Opens the delete confirmation when at least one message is selected, and otherwise shows a
     * toast asking for a selection.
     */
    @Override
    public OnClickListener onDeleteOptionSelected()
    {
        return new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (mSelectedMessages.size() > 0)
                {
                    // Null view and entries are fine because multi-delete mode takes the
                    // handleDeleteElements path.
                    showDeleteConfirmationDialog(null, null, null, R.string.recent_delete_messages_warning_title, R.string.recent_delete_messages_warning_text);
                }
                else
                {
                    Toast.makeText(getActivity(), getActivity().getString(R.string.select_one_message_to_delete_toast), Toast.LENGTH_SHORT).show();
                }
            }
        };
    }

    /**
     * Back action for the phone delete bar; it leaves delete mode.
     */
    @Override
    public IAction getCancelDelete()
    {
        return new IAction()
        {
            @Override
            public void performAction(View view)
            {
                hideDeleteMultipleLayout();
            }

            @Override
            public int getDrawable()
            {
                return AbstractFragActivity.getAttributeId(R.attr.actionBarBackIcon);
            }
        };
    }

    public boolean isMultiDeleteEnabled()
    {
        // True from showDeleteMultipleLayout until hideDeleteMultipleLayout.
        return mIsMultiDeleteEnabled;
    }

    /**
     * Hides the SMS info rollout only when the one currently shown is of that type.
     */
    public void hideKitKatSmsInfoBarRollout(View view)
    {
        ActionBar actionBar = (ActionBar) getActivity().findViewById(R.id.ab_actionbar);
        if (actionBar != null
                && actionBar.getCurrentRolloutType() == ActionBar.ActionBarRolloutTypes.ROLLOUT_KITKAT_SMS)
        {
            actionBar.hideStatusRollout(true, view, null);
        }
    }

    /**
     * Shows a permanent SMS info rollout on the action bar in white on black.
     */
    public void showKitKatSmsInfoBarRollout(View view)
    {
        ((ActionBar) getActivity().findViewById(R.id.ab_actionbar)).showStatusRollout(
                true,
                ActionBar.ActionBarRolloutDuration.ROLLOUT_DURATION_PERMANENT,
                getString(R.string.actionbar_rollout_kitkat_sms_chat),
                getResources().getColor(R.color.white),
                getResources().getColor(R.color.black),
                view,
                null, ActionBar.ActionBarRolloutTypes.ROLLOUT_KITKAT_SMS);
    }

    /**
     * A preview that finished layout can make the last row taller, so a list that was exactly at
     * the bottom is scrolled down again.
     */
    @Override
    public synchronized void onEventPreviewLayoutSet()
    {
        ChatInnerFragment chat = getCurrentPageFragment();
        if (chat != null && chat.isListViewExactlyOnBottom())
        {
            ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "isListViewExactlyOnBottom scrolling");
            chat.scrollConversation(ScrollTo.SCROLL_CONVERSATION_TO_BOTTOM, true);
        }
    }

    public View getEmoticonButton()
    {
        // Exposed for the tour balloons and subclasses.
        return mEmoticonsButton;
    }

    public View getSendButton()
    {
        return mTechSendButton;
    }

    public View getTechView()
    {
        return mTechCurrent;
    }

    /**
     * Pager adapter that creates one ChatInnerFragment per entry in mPages.
     */
    protected class ChatPagerAdapter extends TaggedFragmentPagerAdapter
    {

        public ChatPagerAdapter(FragmentManager fm)
        {
            super(fm);
        }

        @Override
        public int getCount()
        {
            // The count follows mPages, so initPages must run before any notifyDataSetChanged.
            return mPages.size();
        }

        @Override
        public Fragment getItem(int position)
        {
            // Each page receives its filter and the peer as a string, so mContactUri must be set
            // before the pager asks for pages.
            ChatFilterPage page = mPages.get(position);
            ChatInnerFragment frag = ChatInnerFragment.newInstance(
                    page.getFilter(), mContactUri.toString());
            return frag;
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            ChatFilterPage page = mPages.get(position);
            // Tab titles come from the page filter.
            return ChatUtils.getTitle(getActivity(), page.getFilter());
        }
    }

    /**
     * Share kinds handled by startShare and stored in the file-transfer controller; NONE and any
     * value without a case in startShare do nothing there.
     */
    public enum ShareAction
    {
        PHOTO,
        VIDEO,
        GALLERY,
        VCARD,
        AUDIO,
        LOCATION,
        CURRENT_LOCATION,
        IMAGE_FILE,
        VIDEO_FILE,
        AUDIO_FILE,
        FILE,
        SKETCH,
        NONE
    }
}
