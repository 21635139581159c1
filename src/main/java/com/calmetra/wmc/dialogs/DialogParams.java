package com.calmetra.wmc.dialogs;

import android.graphics.drawable.Drawable;
import android.text.TextUtils.TruncateAt;
import android.util.Pair;
import android.view.View;

import com.dortatra.wcl.ServiceProvider;
import com.calmetra.wmc.dialogs.CustomDialogMenuAdapter.RowTypes;
import com.calmetra.wmc.dialogs.CustomDialogMenuButton.ButtonType;
import com.calmetra.wmc.dialogs.CustomDialogMenuItem.RowStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Parameter object for a custom dialog, created only through Builder since the constructor is
 * private. No setters exist, but the lists, provider map and view it returns are shared with the
 * builder and remain mutable.
 */
public class DialogParams
{
  /**
   * No default exists. The value comes only from the Builder constructor and may be null.
   */
  public enum PriorityLevel
  {
    PRIORITY_HIGH, PRIORITY_MEDIUM, PRIORITY_LOW
  }

  /**
   * Builder uses GENERIC when viewType is not called.
   */
  public enum ViewType
  {
    INPUT_NUMBER, INPUT_TEXT, SERVICE_PROVIDERS, PROGRESS, PROGRESS_MESSAGE, CHECKBOX, NONE, CUSTOM, GENERIC
  }

  /**
   * Set only through the Builder constructor, with no default.
   */
  public enum CustomDialogType
  {
    DIALOG_BUTTONS, DIALOG_LIST, DIALOG_POPUP, DIALOG_SUBMENU, DIALOG_RESIZE, DIALOG_SHARE, DIALOG_SHARE_RESIZE
  }

  private String mDialogInstance;
  private String mDialogId;
  private ViewType mViewType;
  private PriorityLevel mDialogPriority;
  private View mExternalView;
  private CustomDialogType mDialogType;

  private boolean mPersistent;
  private boolean mFadingOff;
  private boolean mSubscribeEvents;
  private boolean mStyleFrame;
  private int mMaxLines;
  private TruncateAt mEllipsize;
  private String mTitle;
  private String mMessage;
  private int mIconId;
  private String mFilePath;

  private List<Pair<String, String>> mInfoRows;
  private List<CustomDialogMenuItem> mItems;
  private List<CustomDialogMenuButton> mButtons;

  private ICustomDialogAction mKeyAction;
  private ICustomDialogAction mCancelAction;
  private ICustomDialogAction mDismissAction;

  private HashMap<String, List<ServiceProvider>> mListProviders;
  private int mChoiceMode;

  private boolean                        mOnTop;
  private boolean                        mOnLeft;
  private boolean                        mOnMiddle;
  private boolean                        mOnRight;
  private boolean                        mOnBottom;
  private float                          mWidth;
  private int                            mOffsetTop;
  private int                            mOffsetLeft;
  private int                            mOffsetRight;
  private int                            mOffsetBottom;
  private int                            mXPosition;
  private int                            mYPosition;

  private boolean mFitScreen;
  private boolean mFitWidth;

  private int                            mTitleFirst;
  private int                            mTitleSecond;
  private int                            mBackgroundAbove;
  private int                            mBackgroundBelow;
  private RowTypes                       mRowType;
  private String                         mComponentMessage;
  private boolean                        mShowNotAskAgain;

  /**
   * Get message component related to the dialog params
   *
   * @return message component identifier
   *
   */
  public String getComponentMessage()
  {
    return mComponentMessage;
  }

  public boolean isShowNotAskAgain ()
  {
    return mShowNotAskAgain;
  }

  /**
   * Get the type of the dialog
   *
   * @return type of dialog
   *
   */
  public CustomDialogType getDialogType()
  {
    return mDialogType;
  }

  /**
   * Get the priority of the dialog
   *
   * @return priority of dialog request
   *
   */
  public PriorityLevel getDialogPriority()
  {
    return mDialogPriority;
  }

  /**
  * Get the file path related to the dialog
  *
  * @return file path
  *
  */
  public String getFilePath()
  {
    return mFilePath;
  }

  /**
   * Get the dialog information rows
   *
   * @return list of key/value rows
   *
   */
  public List<Pair<String, String>> getInfoRows()
  {
    return mInfoRows;
  }

  /**
   * Get the maximum number of lines that the text is intended to have
   *
   * @return maximum number of lines
   *
   */
  public int getMaxLines()
  {
    return mMaxLines;
  }

  /**
   * Get the drawable resource ID related to a dialog
   *
   * @return resource ID
   *
   */
  public int getIcon()
  {
    return mIconId;
  }

  /**
   * Get the title text of a dialog
   *
   * @return title text
   *
   */
  public String getTitle()
  {
    return mTitle;
  }

  /**
   * Get the message text of a dialog
   *
   * @return message text
   *
   */
  public String getMessage()
  {
    return mMessage;
  }

  /**
   * Get the dialog's ellipsize alignment in text
   *
   * @return truncated text alignment
   *
   */
  public TruncateAt getEllipsize()
  {
    return mEllipsize;
  }

  /**
   * Get whether the dialog is persistent
   *
   * @return {@code True} if dialog is intended persistent,
   *          {@code False} in other case
   */
  public boolean isPersistent()
  {
    return mPersistent;
  }

  /**
   * Get whether the screen fading is turned off for the dialog
   *
   * @return {@code True} if fading is off, {@code False} in other case
   *
   */
  public boolean isFadingOff()
  {
    return mFadingOff;
  }

  /**
   *  Get the background reference above the dialog
   *
   * @return background reference
   *
   */
  public int getBackgroundAbove()
  {
    return mBackgroundAbove;
  }

  /**
   *  Get the background reference below the dialog
   *
   * @return background reference
   *
   */
  public int getBackgroundBelow()
  {
    return mBackgroundBelow;
  }

  /**
   * Get the dialog is intended to be on top
   * {@code True} if so wanted to be, {@code False} in other case
   *
   * @return {@code True} if dialog is intended on top,
   *          {@code False} in other case
   */
  public boolean isOnTop()
  {
    return mOnTop;
  }

  /**
   * Dialog is intended to be on the bottom part of the screen
   * {@code True} if so wanted to be, {@code False} in other case
   *
   * @return {@code True} if dialog is intended on the bottom of
   *          screen, {@code False} in other case
   */
  public boolean isOnBottom()
  {
    return mOnBottom;
  }

  /**
   * Determines the position of the dialog
   * {@code True} in the left part of screen
   *
   * @return {@code True} if left part  {@code False} in other case
   */
  public boolean isOnLeft()
  {
    return mOnLeft;
  }

  /**
   * Determines the position of the dialog
   * {@code True} in the right part of screen
   *
   * @return {@code True} if right part  {@code False} in other case
   */
  public boolean isOnRight()
  {
    return mOnRight;
  }

  /**
   * Get the first title reference
   *
   * @return first title reference
   *
   */
  public int getTitleFirst()
  {
    return mTitleFirst;
  }

  /**
   * Get the choice mode of the dialog list
   *
   * @return choice mode
   *
   */
  public int getChoiceMode()
  {
    return mChoiceMode;
  }

  /**
   * Determines the position of the dialog
   * {@code True} in the middle part of screen
   *
   * @return {@code True} if middle part  {@code False} in other case
   */
  public boolean isOnMiddle()
  {
    return mOnMiddle;
  }

  /**
   * Get the instance of the dialog
   *
   * @return dialog instance
   */
  public String getDialogInstance()
  {
    return mDialogInstance;
  }

  /**
   * Get the identifier of the dialog
   *
   * @return dialog identifier
   */
  public String getDialogId()
  {
    return mDialogId;
  }

  /**
   * Get the second title reference
   *
   * @return second title reference
   */
  public int getTitleSecond()
  {
    return mTitleSecond;
  }

  /**
   * Determines the top offset
   *
   * @return top offset
   */
  public int getOffsetTop()
  {
    return mOffsetTop;
  }

  /**
   * Determines the left offset
   *
   * @return left offset
   */
  public int getOffsetLeft()
  {
    return mOffsetLeft;
  }

  /**
   * Determines the right offset
   *
   * @return right offset
   */
  public int getOffsetRight()
  {
    return mOffsetRight;
  }

  /**
   * Determines the bottom offset
   *
   * @return bottom offset
   */
  public int getOffsetBottom()
  {
    return mOffsetBottom;
  }

  /**
   * the desired width of the dialog
   *
   * @return the desired width
   *
   */
  public float getDialogWidth()
  {
    // Returns -1 when setWidth was never called.
    return mWidth;
  }

  /**
   * the position in x to the dialog
   *
   * @return the desired screen position in x
   *
   */
  public int getDialogXPosition()
  {
    return mXPosition;
  }

  /**
   * the position in y to the dialog
   *
   * @return the desired screen position in y
   *
   */
  public int getDialogYPosition()
  {
    return mYPosition;
  }

  /**
   * Get the view type of the dialog
   *
   * @return view type of dialog
   *
   */
  public ViewType getViewType()
  {
    return mViewType;
  }

  /**
   * Get the external view to the dialog
   *
   * @return view
   *
   */
  public View getExternalView()
  {
    return mExternalView;
  }

  /**
   * Get if the dialog should have a style with a frame
   * {@code True} if so wanted to be, {@code False} in other case
   *
   * @return {@code True} if dialog should have a style with a frame,
   *          {@code False} in other case
   */
  public boolean hasStyleFrame()
  {
    return mStyleFrame;
  }

  /**
   *  Get whether events are subscribed or not
   *
   * @return {@code True} if events are subscribed,
   *          {@code False} in other case
   *
   */
  public boolean hasEventSubscription()
  {
    return mSubscribeEvents;
  }

  public ICustomDialogAction getKeyAction()
  {
    return mKeyAction;
  }

  public ICustomDialogAction getCancelAction()
  {
    return mCancelAction;
  }

  public ICustomDialogAction getDismissAction()
  {
    return mDismissAction;
  }

  /**
   * Get menu buttons
   *
   * @return list of menu buttons
   *
   */
  public List<CustomDialogMenuButton> getButtons()
  {
    return mButtons;
  }

  /**
   * Get the type of the rows for this dialog
   *
   * @return the type of the rows in the dialog
   *
   */
  public RowTypes getRowType()
  {
    return mRowType;
  }

  /**
   * Get list providers
   *
   * @return providers per type map
   *
   */
  public HashMap<String, List<ServiceProvider>> getListProviders()
  {
    return mListProviders;
  }

  /**
   * Get dialog menu list items
   *
   * @return list of the items
   *
   */
  public List<CustomDialogMenuItem> getItems()
  {
    // Returns the live list, not a copy. Changes made through it also alter the builder and any
    // other params built from that builder.
    return mItems;
  }

  /**
   * Every builder field is copied by reference, not cloned. The info-row, item and button lists,
   * the provider map and the external view are shared with the builder. Anything added to the
   * builder after build() therefore also appears in this instance, and in every other instance
   * built from the same builder. Nothing is validated here, so a null type or priority passes
   * straight through.
   */
  private DialogParams(Builder builder)
  {
    mWidth = builder.mWidth;
    mOnTop = builder.mOnTop;
    mTitle = builder.mTitle;
    mItems = builder.mItems;
    mOnLeft = builder.mOnLeft;
    mIconId = builder.mIconId;
    // The builder field is named mOnBotton, and setDialogOnBotton is the only way isOnBottom
    // becomes true.
    mOnBottom = builder.mOnBotton;
    mFilePath = builder.mFilePath;
    mOnRight = builder.mOnRight;
    mMessage = builder.mMessage;
    mButtons = builder.mButtons;
    mRowType = builder.mRowType;
    mInfoRows = builder.mInfoRows;
    mOnMiddle = builder.mOnMiddle;
    mViewType = builder.mViewType;
    mDialogId = builder.mDialogId;
    mMaxLines = builder.mMaxLines;
    mFadingOff = builder.mFadingOff;
    mXPosition = builder.mXPosition;
    mYPosition = builder.mYPosition;
    mOffsetTop = builder.mOffsetTop;
    mEllipsize = builder.mEllipsize;
    mKeyAction = builder.mKeyAction;
    mPersistent = builder.mPersistent;
    mDialogType = builder.mDialogType;
    mTitleFirst = builder.mTitleFirst;
    mChoiceMode = builder.mChoiceMode;
    mStyleFrame = builder.mStyleFrame;
    mOffsetLeft = builder.mOffsetLeft;
    mTitleSecond = builder.mTitleSecond;
    mOffsetRight = builder.mOffsetRight;
    mOffsetBottom = builder.mOffsetBottom;
    mExternalView = builder.mExternalView;
    mCancelAction = builder.mCancelAction;
    mListProviders = builder.mListProviders;
    mDismissAction = builder.mDismissAction;
    mDialogInstance = builder.mDialogInstance;
    mDialogPriority = builder.mDialogPriority;
    mBackgroundAbove = builder.mBackgroundAbove;
    mBackgroundBelow = builder.mBackgroundBelow;
    mSubscribeEvents = builder.mSubscribeEvents;
    mComponentMessage = builder.mComponentMessage;
    mFitScreen = builder.mFitScreen;
    mFitWidth = builder.mFitWidth;
    mShowNotAskAgain = builder.mShowNotAskAgain;
  }

  /**
   * Reflects setFitScreenDialog and defaults to false.
   */
  public boolean isFitScreenDialog()
  {
    return mFitScreen;
  }

  /**
   * Reflects setDialogFitWidth and defaults to false.
   */
  public boolean isFitScreenWidth()
  {
    return mFitWidth;
  }

  /**
   * Fluent builder whose setters overwrite earlier values, while add* calls append in call order.
   * build() may be called more than once, and each result shares the builder's current lists, so
   * later additions reach all of them.
   */
  public static class Builder
  {
    // General Params
    private CustomDialogType mDialogType;
    private String mTitle;
    private String mMessage;
    private String mComponentMessage;
    /**
     * Defaults to 0, while the addItem overloads without an icon pass -1 as the item icon. A check
     * written against one of these values will not match the other.
     */
    private int mIconId;
    private String mFilePath;

    /**
     * Instance and id start as empty strings rather than null, so their getters return null only
     * if null was passed to dialogInstance or dialogId.
     */
    private String mDialogInstance = "";
    private PriorityLevel mDialogPriority;
    private String mDialogId = "";
    /**
     * Dialogs that never call viewType get GENERIC, not NONE.
     */
    private ViewType mViewType = ViewType.GENERIC;
    private boolean mPersistent;
    private boolean mFadingOff;
    private boolean mSubscribeEvents;
    /**
     * Starts at -1, with mEllipsize null, until setTextStyle is called.
     */
    private int mMaxLines = -1;
    private TruncateAt mEllipsize;
    private View mExternalView;
    private boolean mStyleFrame;
    private boolean mShowNotAskAgain;

    // Info Rows
    private List<Pair<String, String>> mInfoRows;

    // List of items
    private List<CustomDialogMenuItem> mItems;

    // List of Provider Infos
    private HashMap<String, List<ServiceProvider>> mListProviders;

    // Actions
    private ICustomDialogAction mKeyAction;
    private ICustomDialogAction mCancelAction;
    private ICustomDialogAction mDismissAction;

    // Buttons
    private List<CustomDialogMenuButton> mButtons;

    // Position
    private boolean mOnTop;
    private boolean mOnLeft;
    private boolean mOnMiddle;
    private boolean mOnRight;
    private boolean mOnBotton;

    private boolean mFitScreen;
    private boolean mFitWidth;

    /**
     * Width, offsets, positions and title references default to -1, and the backgrounds default to
     * 0. An explicit -1 passed to a setter cannot be told apart from never calling it.
     */
    private float mWidth = -1;
    private int mOffsetTop = -1;
    private int mOffsetLeft = -1;
    private int mOffsetRight = -1;
    private int mOffsetBottom = -1;
    private int mXPosition = -1;
    private int mYPosition = -1;
    private int mTitleFirst = -1;
    private int mTitleSecond = -1;
    private int mBackgroundAbove = 0;
    private int mBackgroundBelow = 0;
    private RowTypes mRowType;
    /**
     * Left at the Java default of 0 until setChoiceMode is called.
     */
    private int mChoiceMode;

    /**
     * The three lists are created here, so getInfoRows, getItems and getButtons never return null
     * for params built from this builder. The provider map is not created, so getListProviders
     * returns null unless setListProviders was called.
     */
    public Builder(CustomDialogType type, PriorityLevel customDialogPriority)
    {
      mDialogType = type;
      mDialogPriority = customDialogPriority;
      mInfoRows = new ArrayList<Pair<String, String>>();
      mItems = new LinkedList<CustomDialogMenuItem>();
      mButtons = new LinkedList<CustomDialogMenuButton>();
    }

    public Builder title(String title)
    {
      mTitle = title;
      return this;
    }

    public Builder message(String message)
    {
      mMessage = message;
      return this;
    }

    /**
     * Set the message identifier of the dialog
     *
     * @param message- message identifier of the dialog.
     *
     * @return This builder object.
     *
     */
    public Builder componentMessage(String message)
    {
      mComponentMessage = message;
      return this;
    }

    public Builder icon(int id)
    {
      mIconId = id;
      return this;
    }

    public Builder filePath(String filePath)
    {
      mFilePath = filePath;
      return this;
    }

    public Builder viewType(ViewType viewType)
    {
      mViewType = viewType;
      return this;
    }

    public Builder dialogInstance(String dialogInstance)
    {
      mDialogInstance = dialogInstance;
      return this;
    }

    /** Set the persistent state of the dialog
     *
     * @param persistent <code>True</code>
     *                   indicating that the dialog is persistent,
     *                   <code>False</code> in other case
     *
     * @return This builder object.
     *
     */
    public Builder persistent(boolean persistent)
    {
      mPersistent = persistent;
      return this;
    }

    /** Set the fading state of the dialog
     *
     * @param fadingOff <code>True</code>
     * 					 indicating that the screen fading is turned off,
     *                   <code>False</code> in other case
     *
     * @return This builder object.
     *
     */
    public Builder fadingScreenOff(boolean fadingOff)
    {
      mFadingOff = fadingOff;
      return this;
    }

    public Builder dialogId(String id)
    {
      mDialogId = id;
      return this;
    }

    public Builder externalView(View view)
    {
      mExternalView = view;
      return this;
    }

    public Builder styleFrame(boolean styleFrame)
    {
      mStyleFrame = styleFrame;
      return this;
    }

    /**
     * Info rows are kept in insertion order. A repeated key adds another row instead of replacing
     * the earlier one.
     */
    public Builder addInfoRow(String key, String value)
    {
      Pair<String, String> infoRow = new Pair<String, String>(key, value);
      if(mInfoRows == null)
      {
        mInfoRows = new ArrayList<Pair<String, String>>();
      }
      mInfoRows.add(infoRow);
      return this;
    }

    public Builder addItem(String title, ICustomDialogAction action)
    {
      // Same as addItem(title, null, -1, action): no subtitle, and -1 as the icon.
      return addItem(title, null, -1, action);
    }

    public Builder addItem(String title, int icon, ICustomDialogAction action)
    {
      return addItem(title, null, icon, action);
    }

    public Builder addItem(String title, String subTitle, int icon, ICustomDialogAction action)
    {
      CustomDialogMenuItem item = new CustomDialogMenuItem(title, subTitle, icon, action);
      addItem(item);
      return this;
    }

    public Builder addItem(String title, Drawable drawable, ICustomDialogAction action)
    {
      // Uses the Drawable constructor of CustomDialogMenuItem, so no int icon is given for this
      // item.
      CustomDialogMenuItem item = new CustomDialogMenuItem(title, null, drawable, action);
      addItem(item);
      return this;
    }

    public Builder addItem(String title, RowTypes rowType, RowStatus rowStatus, ICustomDialogAction action)
    {
      // No subtitle and -1 as the icon, with the given row type and status.
      return addItem(title, null, -1, action, rowType, rowStatus);
    }

    public Builder addItem(String title, int icon, ICustomDialogAction action, RowTypes rowType)
    {
      // Row status defaults to RowStatus.NONE when only a row type is given.
      return addItem(title, null, icon, action, rowType, RowStatus.NONE);
    }

    public Builder addItem(String title, String subtitle, int icon, ICustomDialogAction action, RowTypes rowType, RowStatus rowStatus)
    {
      CustomDialogMenuItem item = new CustomDialogMenuItem(title, subtitle, icon, action, rowType, rowStatus);
      addItem(item);
      return this;
    }

    /**
     * Every other addItem overload ends here, so items keep the order of the calls and duplicates
     * are kept.
     */
    public Builder addItem(CustomDialogMenuItem item)
    {
      if(mItems == null)
      {
        mItems = new LinkedList<CustomDialogMenuItem>();
      }
      mItems.add(item);
      return this;
    }

    public Builder addButton(String text, ButtonType buttonType, ICustomDialogAction action)
    {
      if(mButtons == null)
      {
        mButtons = new LinkedList<CustomDialogMenuButton>();
      }
      // Buttons are appended in call order, and the same text or type may be added more than once.
      mButtons.add(new CustomDialogMenuButton(text, buttonType, action));
      return this;
    }

    public Builder addButton(String text, int resourceId, ButtonType buttonType, ICustomDialogAction action)
    {
      if(mButtons == null)
      {
        mButtons = new LinkedList<CustomDialogMenuButton>();
      }
      mButtons.add(new CustomDialogMenuButton(text, resourceId, buttonType, action));
      return this;
    }

    public Builder setRowType(RowTypes rowType)
    {
      mRowType = rowType;
      return this;
    }

    /**
     * Both values are always replaced together. To change only one, pass the other again. For
     * example, setTextStyle(2, null) clears an ellipsize set by an earlier call.
     */
    public Builder setTextStyle(int maxLines, TruncateAt ellipsize)
    {
      mMaxLines = maxLines;
      mEllipsize = ellipsize;
      return this;
    }

    public Builder setListProviders(HashMap<String, List<ServiceProvider>> mListProviders)
    {
      // The map is stored as passed. Later changes the caller makes to it show through
      // getListProviders of every params already built.
      this.mListProviders = mListProviders;
      return this;
    }

    /**
     * The position flags are independent. Setting top and bottom, or left and right, together is
     * stored as-is, and each flag is exposed through its own getter.
     */
    public Builder setDialogOnTop(boolean value)
    {
      mOnTop = value;
      return this;
    }

    public Builder setDialogOnLeft(boolean left)
    {
      mOnLeft = left;
      return this;
    }

    public Builder setDialogOnRight(boolean right)
    {
      mOnRight = right;
      return this;
    }

    public Builder setDialogOnMiddle(boolean middle)
    {
      mOnMiddle = middle;
      return this;
    }

    public Builder setDialogOnBotton(boolean value)
    {
      mOnBotton = value;
      return this;
    }

    public Builder setDialogFitWidth(boolean width)
    {
      mFitWidth = width;
      return this;
    }

    public Builder setKeyAction(ICustomDialogAction action)
    {
      mKeyAction = action;
      return this;
    }

    public Builder setCancelAction(ICustomDialogAction action)
    {
      mCancelAction = action;
      return this;
    }

    public Builder setDismissAction(ICustomDialogAction action)
    {
      mDismissAction = action;
      return this;
    }

    /** Set the subscriptive state of events for the dialog
     *
     * @param subscribe <code>True</code>
     *                   indicates that the dialog is subscribed to events,
     *                   <code>False</code> in other case
     *
     * @return This builder object.
     *
     */
    public Builder setEventSubscription(boolean subscribe)
    {
      mSubscribeEvents = subscribe;
      return this;
    }

    public Builder setWidth(float width)
    {
      mWidth = width;
      return this;
    }

    public Builder setXPosition(int xPosition)
    {
      mXPosition = xPosition;
      return this;
    }

    public Builder setYPosition(int yPosition)
    {
      mYPosition = yPosition;
      return this;
    }

    public Builder setOffsetLeft(int offsetLeft)
    {
      mOffsetLeft = offsetLeft;
      return this;
    }

    public Builder setOffsetRight(int offsetRight)
    {
      mOffsetRight = offsetRight;
      return this;
    }

    public Builder setOffsetBottom(int offsetBottom)
    {
      mOffsetBottom = offsetBottom;
      return this;
    }

    public Builder setOffsetTop(int offsetTop)
    {
      mOffsetTop = offsetTop;
      return this;
    }

    /** Set the background reference above the dialog
     *
     * @param backgroundAbove the background reference
     *
     * @return This builder object.
     *
     */
    public Builder setBackgroundAbove(int backgroundAbove)
    {
      mBackgroundAbove = backgroundAbove;
      return this;
    }

    /** Set the background reference below the dialog
     *
     * @param backgroundBelow the background reference
     *
     * @return This builder object.
     */
    public Builder setBackgroundBelow(int backgroundBelow)
    {
      mBackgroundBelow = backgroundBelow;
      return this;
    }

    /** Set the first title reference of the dialog
     *
     * @param titleFirst the first title reference
     *
     * @return This builder object.
     *
     */
    public Builder setTitleFirst(int titleFirst)
    {
      mTitleFirst = titleFirst;
      return this;
    }

    /** Set the second title reference of the dialog
     *
     * @param titleSecond the second title reference
     *
     * @return This builder object.
     *
     */
    public Builder setTitleSecond(int titleSecond)
    {
      mTitleSecond = titleSecond;
      return this;
    }

    /** Set the choice mode for a dialog with lists
     *
     * @param choiceMode the choice mode
     *
     * @return This builder object.
     *
     */
    public Builder setChoiceMode(int choiceMode)
    {
      mChoiceMode = choiceMode;
      return this;
    }

    /**
     * Performs no checks. Conflicting position flags, a missing title or an empty item list are
     * all accepted as given.
     */
    public DialogParams build()
    {
      return new DialogParams(this);
    }

    public int getItemsCount()
    {
      // Counts items added so far. Because the list is shared, the count also reflects items added
      // after build().
      return mItems != null ? mItems.size() : 0;
    }

    public Builder setFitScreenDialog(boolean fitScreen)
    {
      mFitScreen = fitScreen;
      return this;
    }

    /** Set the visibility of the option to not ask again
     *
     * @param state <code>True</code>
     *            indicates that the option will be shown,
     *                   <code>False</code> in other case
     *
     * @return This builder object.
     *
     */
    public Builder showNotAskAgain(boolean state)
    {
      mShowNotAskAgain = state;
      return this;
    }
  }
}
