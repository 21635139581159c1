/*
 * Drives a screen for composing a new message to one or more recipients, who are typed or picked
 * into a recipients field and drawn there as image chips. TextChangeObserver splits the recipients
 * text on ';' and ',' into RecipientChip entries, the first of which is always the "To" label.
 * Text changes call checkCapabilities, which subscribes to capability updates;
 * refreshedCapabilities then picks the SMS or chat layout and updates the action bar rollout and
 * the subject field. mContactsSmsMode is the shared per-number SMS flag, read both when deciding
 * the mode and when drawing chips. Sending is routed by recipient count: one number opens a single
 * chat, several start a group chat or an SMS broadcast.
 */
package com.calmetra.wmc.chats.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Layout;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dortatra.wcl.ChatMessage;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.GroupChatAPI;
import com.dortatra.wcl.GroupChatInfo;
import com.dortatra.wcl.GroupChatMessage;
import com.dortatra.wcl.GroupChatParticipant;
import com.dortatra.wcl.Location;
import com.dortatra.wcl.PhoneNumberUtils;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.Session;
import com.dortatra.wcl.SessionAPI;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.URIUtils;
import com.dortatra.wcl.util.KitKatHelper;
import com.calmetra.wmc.AbstractFragActivity;
import com.calmetra.wmc.capabilities.Capabilities;
import com.calmetra.wmc.capabilities.CapabilitiesController;
import com.calmetra.wmc.capabilities.CapabilitiesUtils;
import com.calmetra.wmc.capabilities.CapabilityService;
import com.calmetra.wmc.capabilities.SelfCapabilities;
import com.calmetra.wmc.chats.ChatManager;
import com.calmetra.wmc.chats.ChatUtils;
import com.calmetra.wmc.chats.object.MessageEntry;
import com.calmetra.wmc.components.ActionBar;
import com.calmetra.wmc.components.DelayedTextWatcher;
import com.calmetra.wmc.components.Emoticon;
import com.calmetra.wmc.components.EmoticonGrid;
import com.calmetra.wmc.components.FontEditText;
import com.calmetra.wmc.components.IEmoticonSelectedListener;
import com.calmetra.wmc.components.IInputMessageDeleteListener;
import com.calmetra.wmc.components.ITextWatcherListener;
import com.calmetra.wmc.config.ConfigurationCache;
import com.calmetra.wmc.contacts.ContactManager;
import com.calmetra.wmc.contacts.ContactValues;
import com.calmetra.wmc.contacts.entities.Contact;
import com.calmetra.wmc.contacts.entities.PhoneNumber;
import com.calmetra.wmc.contacts.list.comparators.ContactListItemComparatorFactory;
import com.calmetra.wmc.contacts.list.entities.BaseContactListItem;
import com.calmetra.wmc.contacts.list.entities.ContactListContact;
import com.calmetra.wmc.control.ControlManager;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.DialogParams;
import com.calmetra.wmc.dialogs.ICustomDialogAction;
import com.calmetra.wmc.dialogs.ICustomStringDialogAction;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.utils.ContactUtils;
import com.calmetra.wmc.utils.EmoticonManager;
import com.calmetra.wmc.utils.IntentCreator;
import com.calmetra.wmc.utils.Preferences;
import com.calmetra.wmc.utils.Utils;
import com.calmetra.wmc.utils.Values;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import pt.vodafone.ephoneonenet.R;

/**
 * Message Composer Fragment.
 */
public class MessageComposerFragment extends BaseChatFragment implements SessionAPI.EventRegistrationCallback {

	/**
	 * Duration in milliseconds of the add/remove button rotation started by checkSelectedChips.
	 */
	private static long ROTATION_DURATION = 300;

	/**
	 * Highlight span for the matched parts of names and numbers in the search preview; its colour
	 * is resolved from the theme attribute highlightedTextColor in setSpecificUIComponents.
	 */
	private ForegroundColorSpan mHighlightColor;

	private FrameLayout mTechTypeContainer;
	/**
	 * Set by checkCapabilities and removeRecipient, and cleared when refreshedCapabilities reaches
	 * its UI update. While it is false, refreshedCapabilities returns early for a number that
	 * already has a cached SMS flag when there is more than one recipient.
	 */
	private boolean mRefreshCapabilitiesUI;

	private View mPreviewContainer;
	private ImageView mPreviewAvatar;
	private TextView mPreviewFirstName;
	private TextView mPreviewSurname;
	private TextView mPreviewNumber;
	private TextView mPreviewSearchCount;

	/**
	 * Last known registration state. Only REG_STATE_REGISTERED lets refreshedCapabilities evaluate
	 * per-recipient capabilities; any other state forces SMS.
	 */
	private Session.SessionState mCurrentState;

	/**
	 * Text of the leading "To" chip. Chips with this name are left out of the recipient numbers
	 * and cannot be selected or deleted by touch.
	 */
	private String mFirstSpanText;
	/**
	 * Label drawn as an image at the start of the subject field; getTopic strips it together with
	 * the following "; ".
	 */
	private String mTopicSpanText;
	private EditText mRecipientsEditText;
	private FontEditText mTopicEditText;
	private LinearLayout mRecipientsWrapper;
	private LinearLayout mTopicWrapper;
	private ImageView mTopicEmoButton;
	/**
	 * True while the add button opens the contact picker, and false while it removes the selected
	 * chips. checkSelectedChips toggles it together with a 45 degree rotation of the icon.
	 */
	private boolean mAddButton = true;
	/**
	 * Mode derived by updateActionBarRolloutAndSubjectVisibility from the recipient count and
	 * mSmsMode; returned by getShareFilter.
	 */
	private ChatUtils.ShareFilter mCurrentShareFilter = ChatUtils.ShareFilter.SHARE_NONE;

	/**
	 * Decides which preview TextView receives the first name and which receives the surname.
	 */
	private ContactValues.ContactsViewMode mContactsViewMode;
	/**
	 * Numbers of the top search hit, kept for the preview click listener.
	 */
	private List<String> mSearchRowNumbers;
	private TextChangeObserver mRecipientsObserver;
	private TopicTextChangeObserver mTopicObserver;
	/**
	 * Initial recipients text, the "To" label plus "; ". It is restored when the user deletes into
	 * the first chip.
	 */
	private String mInitialSpanToken;
	/**
	 * True while the subject slide-out animation runs, so showSubjectEditText can still reveal the
	 * field before the animation's end hides it.
	 */
	boolean mTopicEditTextHiding = false;
	/**
	 * Whether registration and capability events are subscribed. unsubscribeCapabiliesEvent only
	 * tears down and refreshes when this is true.
	 */
	private boolean mSubscribeCapabilities = false;

	/**
	 * Per-number flag, where true means the recipient must be reached by SMS. A number with no
	 * entry is drawn as an SMS chip, and refreshedCapabilities waits until every recipient has an
	 * entry before choosing a layout.
	 */
	private Map<String, Boolean> mContactsSmsMode;

	public MessageComposerFragment() {
		TAG = "MessageComposerFragment";
	}

	/**
	 * Stores the single recipient URI as a serializable argument under the phone number extra key.
	 */
	public static MessageComposerFragment newInstance(URI contactUri) {
		MessageComposerFragment fragment = new MessageComposerFragment();
		Bundle bundle = new Bundle(1);
		bundle.putSerializable("pt.vodafone.ephoneonenet.intent.extra.PHONE_NUMBER", contactUri);
		fragment.setArguments(bundle);
		return fragment;
	}

	public static MessageComposerFragment newInstance(String action, Bundle extras) {
		MessageComposerFragment fragment = new MessageComposerFragment();
		fragment.setArguments(action, extras);
		return fragment;
	}

	/**
	 * On phones, if the app is now the default SMS app, hides the info bar that sendMessage shows
	 * when it is not. It then subscribes to contact events for the current numbers; onPause undoes
	 * this.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (!ControlManager.getInstance().isTablet() && isAdded() && getActivity() != null) {
			if (KitKatHelper.isDefaultSmsApp(getActivity())) {
				hideKitKatSmsInfoBarRollout(getActivity().
						findViewById(R.id.fl_chat_fragment));
			}
		}
		subscribeEvents();
	}

	@Override
	public void onPause() {
		super.onPause();
		unsubscribeEvents();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Canceled or failed results are ignored for every request code.
		if(resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
				case Values.REQUEST_CODE_CAMERA_PICTURE:
				case Values.REQUEST_CODE_CAMERA_PICTURE_CUSTOM:
				case Values.REQUEST_CODE_CAMERA_VIDEO:
				case Values.REQUEST_CODE_CAMERA_VIDEO_CUSTOM:
				case Values.REQUEST_CODE_SELECT_FILE:
				case Values.REQUEST_CODE_AUDIO_RECORDER:
				case Values.REQUEST_CODE_LOCATION_SHARE:
				case Values.REQUEST_CODE_PICK_PHONE_NUMBER_FOR_SHARE_VCARD:
				case Values.REQUEST_CODE_PICK_STICKER:
					if(resultCode == Activity.RESULT_OK) {
                        // Exactly one composer number is shared through the base class as a single
                        // chat or SMS, after mContactUri is pointed at that number. Zero numbers
                        // do nothing.
                        Set<URI> destNumbers = getComposerNumbers();
						int nNumbers = destNumbers.size();
						if (nNumbers == 1) { // Single Chat or Single SMS
                            mContactUri = new ArrayList<>(destNumbers).get(0);
							super.onActivityResult(requestCode, resultCode, data);
						} else if (nNumbers > 1) { // Group Chat
							// With several numbers, sharing only happens when self and all
							// recipients support group chat and the configuration uses this
							// profile; otherwise the result is dropped.
							if (SelfCapabilities.isGroupChatAvailable()) {
                                if (CapabilitiesUtils.hasGroupChat(getComposerNumbersAsArray())) {
                                    if (ConfigurationCache.INSTANCE.isRCSBlackbirdProfile()) {
                                        ArrayList<String> paths;
                                        // File paths come from the file browser extra. A missing
                                        // intent or a missing extra yields an empty list, so the
                                        // group chat still starts with no files.
                                        if (data != null) {
                                            paths = data.getStringArrayListExtra("com.calmetra.wmc.intent.extra.EXTRA_FILE_BROWSER_FILE_PATHS");
                                        } else {
                                            paths = new ArrayList<>();
                                        }
                                        if (paths == null) {
                                            paths = new ArrayList<>();
                                        }

                                        final ArrayList<Uri> uriList = new ArrayList<>();
                                        for (String path : paths) {
                                            // Paths that cannot be turned into a file Uri are
                                            // skipped.
                                            Uri fileUri = Utils.getFileUriFromPath(path);
                                            if (fileUri != null) {
                                                uriList.add(fileUri);
                                            }
                                        }
                                        // Starts an MSRP group chat with the composer numbers and
                                        // empty subject bytes. Once the callback delivers the
                                        // group info, the file transfer activity is launched for
                                        // the collected files, addressed to the group URI.
                                        GroupChatAPI.startGroupChat(new GroupChatAPI.GroupChatUpdatedCallback() {
                                            @Override
                                            public void onGroupChatUpdated(GroupChatInfo gcInfo) {
                                                // Send FT in Group chat
                                                startActivity(IntentCreator.FileTransfer.startFileTransfer(mActivity, uriList, new URI[]{gcInfo.getUri()}));
                                            }
                                        }, GroupChatInfo.GroupChatTech.GC_TECH_MSRP, Utils.toHashSet(getComposerNumbersAsArray()), "".getBytes());
                                    }
                                }
							}
						}
					}
					break;
				case Values.REQUEST_CODE_PICK_PHONE_NUMBER_FOR_CHAT:
					// The picker returns a set of number URIs; each one is added as a chip and any
					// typed search text is kept.
					Set<URI> n = (HashSet<URI>) data.getSerializableExtra("pt.vodafone.ephoneonenet.intent.extra.PHONE_NUMBERS");
					List<URI> numbers = new ArrayList<>(n);
					for (URI number : numbers) {
						addNumber(number, false);
					}
					break;
				default:
					break;
			}
		}
	}

	@Override
	protected void clearCachedInformation() {

	}

	@Override
	protected void subscribeEvents() {
		subscribeContactEvents();
	}

	@Override
	protected void subscribeContactEvents() {
		// Converts the composer URIs to their usernames and resumes the contacts controller with
		// them, so only the current recipients are watched.
		Set<URI> numberUris = getComposerNumbers();
		String[] numbers = new String[numberUris.size()];
		int i = 0;
		for (URI number : numberUris) {
			numbers[i++] = number.getUsername();
		}
		mContactsController.resume(numbers);
	}

	@Override
	protected void unsubscribeEvents() {
		unsubscribeContactEvents();
	}

	@Override
	protected void initControllers() {
		super.initControllers();
		mCapabilitiesController = new CapabilitiesController(this);
	}

	@Override
	protected void initPages() {
		// not needed
	}

	@Override
	protected void setSpecificUIComponents() {
		// A fresh per-number SMS map is created each time the views are set up.
		mContactsSmsMode = new HashMap<>();
		mFirstSpanText = getString(R.string.chat_new_message_to);
		mTopicSpanText = getString(R.string.group_chat_subject);

		// Top Bar
		getView().findViewById(R.id.vp_chat_pager).setVisibility(View.GONE);

		RelativeLayout composerWrapper = (RelativeLayout) getView().findViewById(R.id.rl_composer_wrapper);
		RelativeLayout topBar = (RelativeLayout) getView().findViewById(R.id.rl_chat_top_bar);
		mInputMessage = (FontEditText) getView().findViewById(R.id.et_chat_input_message);
		LinearLayout inputWrapper = (LinearLayout) getView().findViewById(R.id.input_wrapper);
		mTopicWrapper = (LinearLayout) getView().findViewById(R.id.ll_topic_wrapper);
		mRecipientsWrapper = (LinearLayout) getView().findViewById(R.id.ll_input_composer_wrapper);
		TextView topicCounter = (TextView) getView().findViewById(R.id.tv_topic_counter);

		composerWrapper.setVisibility(View.VISIBLE);
		topBar.setVisibility(View.GONE);
		inputWrapper.setVisibility(View.VISIBLE);

		mTechTypeContainer = (FrameLayout) getView().findViewById(R.id.fl_message_type);
		mRecipientsEditText = (EditText) getView().findViewById(R.id.et_contact_recipients);
		mTopicEditText = (FontEditText) getView().findViewById(R.id.et_topic);

		mTopicWrapper.setVisibility(View.GONE);
		mInputMessage.setHint(R.string.chat_send_message_hint_group);

		// Single-line text input with sentence capitalization.
		mInputMessage.setInputType(
				InputType.TYPE_CLASS_TEXT |
				InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);

		// TOPIC
		mTopicObserver = new TopicTextChangeObserver(mTopicEditText, topicCounter);
		mTopicEditText.addTextChangedListener(mTopicObserver);

		// On finger up, closes the emoticon grid and resets the emoticon button icon. It returns
		// false so the EditText still handles the touch itself.
		View.OnTouchListener hideEmoticonKeyboard = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
					hideEmoticonGrid();
					updateEmoticonButtonBackgroundResource();
				}
				return false;
			}
		};

		// For the recipients field this listener is replaced below by the chip-selection listener,
		// which does the same thing when the field is unfocused.
		mRecipientsEditText.setOnTouchListener(hideEmoticonKeyboard);
		mTopicEditText.setOnTouchListener(hideEmoticonKeyboard);

		mTopicEmoButton = (ImageView) getView().findViewById(R.id.iv_topic_emoticon_button);
		mTopicEmoButton.setOnClickListener(topicEmoticonsButtonClickListener());

		// Watches the recipients text and turns separator-terminated entries into chips.
		mRecipientsObserver = new TextChangeObserver(this, mRecipientsEditText);
		mRecipientsEditText.addTextChangedListener(mRecipientsObserver);

		//Search Add Preview
		mActivity.findViewById(R.id.fl_search_results_wrapper).setVisibility(View.VISIBLE);
		getSearchTextWatcher().setListener(mRecipientsEditText);

		mContactsViewMode = Preferences.getContactsViewMode();

		// In surname-first mode the two references are swapped, so the first name is written into
		// the surname view and the order on screen is reversed.
		if (mContactsViewMode == ContactValues.ContactsViewMode.FIRST_NAME_FIRST) {
			mPreviewFirstName = (TextView) mActivity.findViewById(R.id.tv_first_name);
			mPreviewSurname = (TextView) mActivity.findViewById(R.id.tv_surname);
		} else if (mContactsViewMode == ContactValues.ContactsViewMode.SURNAME_FIRST) {
			mPreviewFirstName = (TextView) mActivity.findViewById(R.id.tv_surname);
			mPreviewSurname = (TextView) mActivity.findViewById(R.id.tv_first_name);
		}

		mPreviewContainer = mActivity.findViewById(R.id.rl_search_results_container);
		mPreviewAvatar = (ImageView) mActivity.findViewById(R.id.iv_avatar);
		mPreviewNumber = (TextView) mActivity.findViewById(R.id.tv_number);
		mPreviewSearchCount = (TextView) mActivity.findViewById(R.id.tv_count);

		// tv is a shared TypedValue used as scratch space for theme lookups.
		getActivity().getTheme().resolveAttribute(R.attr.highlightedTextColor, tv, true);
		mHighlightColor = new ForegroundColorSpan(mActivity.getResources().getColor(tv.resourceId));

		ImageView addContact = (ImageView) getView().findViewById(R.id.iv_add_contact);
		addContact.setOnClickListener(getAddButtonClickListener());

		LinearLayout searchDataContainer = (LinearLayout) getView().findViewById(R.id.ll_data_container);
		ImageView searchAvatar = (ImageView) getView().findViewById(R.id.iv_avatar);
		searchDataContainer.setOnClickListener(getSearchPreviewClickListener());
		searchAvatar.setOnClickListener(getSearchPreviewClickListener());

		// Get default layout for actionBar tech title
        mCurrentState = SessionAPI.getSessionState();

        setLayoutXms();

		// Touching anywhere on the screen, or focusing the message field, ends the typed number by
		// appending "; ", which the observer turns into a chip.
		RelativeLayout chatLayout = (RelativeLayout) getView().findViewById(R.id.rl_chat_create_screen);
		chatLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				checkComposerNumber();
				return false;
			}
		});
		mInputMessage.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					checkComposerNumber();
				}
			}
		});
		// Both fields are seeded with their label followed by "; ", so the first chip and the
		// subject span exist from the start, for example "To; ".
		mTopicEditText.setText(mTopicSpanText + "; ");
		mInitialSpanToken = mFirstSpanText + "; ";
		mRecipientsEditText.setText(mInitialSpanToken);

		// Chip images are ellipsized to the field width, which is zero before layout. The rebuild
		// therefore waits for the first global layout, and the listener then removes itself.
		ViewTreeObserver vto = mRecipientsEditText.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
				Utils.removeOnGlobalLayoutListener(mRecipientsEditText.getViewTreeObserver(), this);
				mRecipientsObserver.updateSpans(true);
			}

		});

		// Same deferral for the subject label image, which is also sized from its field's width.
		ViewTreeObserver vtoTopic = mTopicEditText.getViewTreeObserver();
		vtoTopic.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
				Utils.removeOnGlobalLayoutListener(mRecipientsEditText.getViewTreeObserver(), this);
				mTopicObserver.updateSpans();
			}
		});

		mRecipientsEditText.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if (view.isFocused()) {
					int action = event.getAction();
					float x = event.getX();
					float y = event.getY();
					// Maps the touch to a character offset, then walks left over spaces so that
					// tapping the gap after a chip still hits that chip.
					int offset = getOffsetForPosition(mRecipientsEditText, x, y);
					offset = putOffsetInRange(offset);
					// Find the touched chip
					RecipientChip currentChip = findChip(offset);

					//Don't allow the first span  to be selected
					if (currentChip != null && !currentChip.getName().equals(mFirstSpanText)) {
						if (action == MotionEvent.ACTION_UP) {
							if (currentChip.isSelected()) {
								mRecipientsObserver.removeSelection(currentChip.getNumber());
							} else {
								mRecipientsObserver.addSelection(currentChip.getNumber());
							}
							mRecipientsObserver.updateSpans(true);
							checkSelectedChips();
						}
						return true;
					}

				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					hideEmoticonGrid();
					updateEmoticonButtonBackgroundResource();
				}
				return false;
			}
		});

		Button sendButton = (Button) getView().findViewById(R.id.btn_chat_send_button);
		// Only a send button that shows text gets its label replaced.
		if (sendButton != null && !TextUtils.isEmpty(sendButton.getText().toString())) {
			sendButton.setText(R.string.chat_send_message_button);
		}

		// The base class send listener is cleared and replaced with the composer's recipient
		// check.
		mTechSendButton.setOnClickListener(null);
		mTechSendButton.setOnClickListener(createMessageComposerSendButtonClickListener());
	}

	private View.OnClickListener createMessageComposerSendButtonClickListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// send only when at least one recipient is entered and all recipients are valid numbers
				if (mRecipientsObserver != null && mRecipientsObserver.getRecipientsList().size() > 1 && areValidNumbers(mRecipientsObserver.getRecipientsList())) {
					sendMessage();
				} else if (mInputMessage != null && mInputMessage.getText() != null && !TextUtils.isEmpty(mInputMessage.getText().toString().trim())) {
					ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Invalid numbers selected (size: " + mRecipientsObserver.getRecipientsList().size() + ") show error toast");
					Toast.makeText(mActivity, getString(R.string.chat_new_message_composer_select_a_contact), Toast.LENGTH_SHORT).show();
				}
			}
		};
	}

	/**
	 * Check if there are valid numbers selected in the contact chooser
     */
	private boolean areValidNumbers(List<RecipientChip> recipientsList) {
		// check only if there are phone numbers entered
		if (recipientsList != null && recipientsList.size() >= 1) {	// first chip is with the text To, 2nd is number
			// iterate through the list of selected numbers and check if all are valid numbers
			for (int i = 1; i < recipientsList.size(); i++) {	// start at second chip, the first one is the TO
				// The first number that fails validation stops the check. With only the "To" chip
				// the loop does not run and the method returns true; the caller's size check
				// covers that case.
				if (!PhoneNumberUtils.isValidNumber(recipientsList.get(i).mNumber)) {
					ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Not valid number: " + recipientsList.get(i).mNumber);
					return false;
				}
			}
		} else {
			return false;
		}
		// if we reach here, then we are sure all the numbers in chip composer are valid.
		return true;
	}

	/**
	 * Work is posted to the UI thread because this is reached from capability callbacks.
	 */
	private void showSubjectEditText() {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Runs when the subject is hidden or still sliding out; clearing the hiding flag
				// marks the field as shown again.
				if(mTopicWrapper.getVisibility() != View.VISIBLE || mTopicEditTextHiding) {
					final int margin = (int) Utils.convertDpToPixel(mActivity, 8);
					mTopicEditTextHiding = false;
					mTopicWrapper.setVisibility(View.VISIBLE);
					// A field that has never been laid out has height 0, so the slide distance is
					// unknown. The animation waits for the next layout, which also redraws the
					// subject label at the now-known width, and the listener then removes itself.
					if(mTopicWrapper.getHeight() == 0) {
						mTopicWrapper.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
							@Override
							public void onGlobalLayout() {
								// Slides in from above by the wrapper height plus an 8 dp margin;
								// a 48 px wrapper and a 12 px margin start at -60. The recipients
								// wrapper gets the same animation so both move together.
								TranslateAnimation translateAnimation = new TranslateAnimation(0, 0,
										-mTopicWrapper.getHeight() - margin, 0);
								translateAnimation.setDuration(500);
								mTopicWrapper.startAnimation(translateAnimation);
								mRecipientsWrapper.startAnimation(translateAnimation);
								mTopicObserver.updateSpans();
								Utils.removeOnGlobalLayoutListener(mTopicWrapper.getViewTreeObserver(), this);
							}
						});
					} else {
						TranslateAnimation translateAnimation = new TranslateAnimation(0, 0,
								-mTopicWrapper.getHeight() - margin, 0);
						translateAnimation.setDuration(500);
						mTopicWrapper.startAnimation(translateAnimation);
						mRecipientsWrapper.startAnimation(translateAnimation);
					}
				}
			}
		});
	}

	private void hideSubjectEditText() {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Check if the topic is still visible and there isn't already a animation running
				if (!mTopicEditTextHiding && mTopicWrapper.getVisibility() != View.GONE) {
					int margin = (int) Utils.convertDpToPixel(mActivity, 8);
					mTopicEditTextHiding = true;
					TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, 0,
							-mTopicWrapper.getHeight() - margin);
					translateAnimation.setDuration(500);
					// setFillBefore(false) keeps the start offset from being applied before the
					// animation begins.
					translateAnimation.setFillBefore(false);

					translateAnimation.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						// The wrapper becomes GONE only when the slide ends, and the hiding flag
						// is cleared at that point.
						@Override
						public void onAnimationEnd(Animation animation) {
							mTopicWrapper.setVisibility(View.GONE);
							mTopicEditTextHiding = false;
						}
					});
					mTopicWrapper.startAnimation(translateAnimation);
					mRecipientsWrapper.startAnimation(translateAnimation);
				}
			}
		});
	}

	private void updateSendButtonState() {
		FontEditText inputMessage = (FontEditText) getView().findViewById(R.id.et_chat_input_message);

		// getComposerNumbers already leaves out the "To" chip, so this needs at least two valid
		// numbers and a non-empty message before the send button gets the active layout and text
		// colour.
		if (getComposerNumbers().size() >= 2 && inputMessage.getText().length() > 0) {
			setLayoutJoyn();
			mActivity.getTheme().resolveAttribute(R.attr.buttonChatSendMessageTextColorOn, tv, true);
		} else {
			setDisableLayoutChat();
			mActivity.getTheme().resolveAttribute(R.attr.buttonChatSendMessageTextColorOff, tv, true);
		}
		mTechSendButton.setTextAppearance(mActivity, tv.resourceId);
	}

	@SuppressLint("NewApi")
	private int getOffsetForPosition(EditText editText, float x, float y) {
		int offset;
		// Above API 13 the platform's getOffsetForPosition is used; older versions compute the
		// offset from the layout here.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
			offset = editText.getOffsetForPosition(x, y);
		} else {
			offset = GetOffsetForPositionOlderSdk(editText, x, y);
		}
		return offset;
	}

	private int GetOffsetForPositionOlderSdk(EditText editText, float x, float y) {
		// Returns -1 when the field has no layout yet.
		if (editText.getLayout() == null)
			return -1;
		final int line = GetLineAtCoordinateOlderSDK(editText, y);
		final int offset = GetOffsetAtCoordinateOlderSDK(editText, line, x);
		return offset;
	}

	private int GetLineAtCoordinateOlderSDK(EditText editText, float y) {
		// Clamps y into the content area and adds the scroll before asking for the line. For
		// example, y=2 with a top padding of 8 gives -6, which is clamped to 0, the first visible
		// line.
		y -= editText.getTotalPaddingTop();
		// Clamp the position to inside of the view.
		y = Math.max(0.0f, y);
		y = Math.min(editText.getHeight() - editText.getTotalPaddingBottom() - 1, y);
		y += editText.getScrollY();
		return editText.getLayout().getLineForVertical((int) y);
	}

	private int GetOffsetAtCoordinateOlderSDK(EditText editText, int line, float x) {
		// Same clamping for x, then the offset nearest that x on the given line.
		x = ConvertToLocalHorizontalCoordinateOlderSDK(editText, x);
		return editText.getLayout().getOffsetForHorizontal(line, x);
	}

	private float ConvertToLocalHorizontalCoordinateOlderSDK(EditText editText, float x) {
		x -= editText.getTotalPaddingLeft();
		// Clamp the position to inside of the view.
		x = Math.max(0.0f, x);
		x = Math.min(editText.getWidth() - editText.getTotalPaddingRight() - 1, x);
		x += editText.getScrollX();
		return x;
	}

	@Override
	protected IEmoticonSelectedListener createEmoticonGridEmoticonSelectedListener(final FontEditText inputMessage) {
		return new IEmoticonSelectedListener() {
			@Override
			public void onSelectEmo(Emoticon emoticon) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "selected:" + emoticon.toString());
				Editable oldText = inputMessage.getText();
				oldText.insert(inputMessage.getSelectionEnd(), emoticon.getExpressions()[0]);
				EmoticonManager.getInstance(mActivity).addRecent(emoticon);
			}

			@Override
			public void onSelectSticker(Emoticon emoticon) {
				// A sticker is fed through onActivityResult as a successful sticker pick, so it
				// follows the same recipient-count routing as other shared content.
				Intent result = new Intent();
				result.putExtra("pt.vodafone.ephoneonenet.intent.extra.STICKER", emoticon.getPath());
				onActivityResult(Values.REQUEST_CODE_PICK_STICKER, Activity.RESULT_OK, result);
			}

		};
	}

	@Override
	protected IInputMessageDeleteListener createInputMessageDeleteListener() {
		return new IInputMessageDeleteListener() {
			@Override
			public void onDelete() {
				ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "inputMessage delete");
				// Send a delete key event to inputMessage
				KeyEvent keyDeleteDown = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN,
						KeyEvent.KEYCODE_DEL, 0, 0, 0, 0,
						6);
				mInputMessage.dispatchKeyEvent(keyDeleteDown);
			}

			@Override
			public void onLongPress() {
				// A long press on delete clears the whole message.
				mInputMessage.setText("");
			}

		};
	}

	@Override
	protected View.OnClickListener composerEmoticonsButtonClickListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The grid is rebound to the message field on each click, because the subject
				// emoticon button binds it to the subject field.
				mEmoticonGrid.setOnEmoticonSelectedListener(createEmoticonGridEmoticonSelectedListener(mInputMessage));
				// Hide keyboard
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

				// The message field takes focus so grid inserts and the soft keyboard target it.
				mInputMessage.setFocusableInTouchMode(true);
				mInputMessage.requestFocus();

				// Toggles between the emoticon grid and the soft keyboard, and never shows both.
				if (mEmoticonGrid.getVisibility() == View.VISIBLE) {
					// show the keyboard
					hideEmoticonGrid();
					imm.showSoftInput(mInputMessage, 0);

				} else {
					// Hide the keyboard and show the grid keyboard
					imm.hideSoftInputFromWindow(mInputMessage.getWindowToken(), 0);
					mEmoticonGrid.setVisibility(View.VISIBLE);
				}
				updateEmoticonButtonBackgroundResource();
			}
		};
	}

	@Override
	protected void updateEmoticonButtonBackgroundResource() {
		if (mEmoticonGrid.getVisibility() == View.VISIBLE) {
			// Check if grid is in sms of chat mode
			// Chat multichat mode
			if (!mSmsMode && ModuleManager.getInstance().isStringArgumentEnabled("Recent", "share_sticker", ChatUtils.ShareFilter.modeAsString(getShareFilter()))) {
				mEmoticonGrid.showStickers();
			} else {
				mEmoticonGrid.hideStickers();
			}
			// While the grid is open, the button shows the keyboard icon, meaning a tap returns to
			// the keyboard.
			mActivity.getTheme().resolveAttribute(R.attr.drawableChatKeyboard, tv, true);
		} else {
			mActivity.getTheme().resolveAttribute(R.attr.drawableChatEmoticonKeyboard, tv, true);
		}
		// Both emoticon buttons share one icon state.
		mEmoticonsButton.setBackgroundResource(tv.resourceId);
		mTopicEmoButton.setBackgroundResource(tv.resourceId);
	}

	@Override
	public ChatUtils.ShareFilter getShareFilter() {
		return mCurrentShareFilter;
	}

	private View.OnClickListener topicEmoticonsButtonClickListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Binds grid inserts to the subject field and toggles the grid against the
				// keyboard for that field.
				mEmoticonGrid.setOnEmoticonSelectedListener(createEmoticonGridEmoticonSelectedListener(mTopicEditText));
				// Hide keyboard
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

				EmoticonGrid emoticonGrid = (EmoticonGrid) getView().findViewById(R.id.eg_emoticons_grid);

				mTopicEditText.requestFocus();

				if (emoticonGrid.getVisibility() == View.VISIBLE) {
					// show the keyboard
					emoticonGrid.setVisibility(View.GONE);
					imm.showSoftInput(mTopicEditText, 0);

				} else {
					// Hide the keyboard and show the grid keyboard
					imm.hideSoftInputFromWindow(mTopicEditText.getWindowToken(), 0);
					emoticonGrid.setVisibility(View.VISIBLE);
				}
				updateEmoticonButtonBackgroundResource();
			}
		};
	}

	private View.OnClickListener getAddButtonClickListener() {
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Add
				if (mAddButton) {
					openPicker();
				} else {
					// Remove selected
					removeSelectedChips();
				}
			}
		};
	}

	private void openPicker() {
		// Opens a multi-number contact picker limited by the SMS broadcast capability and three
		// contact list filters. The numbers come back in onActivityResult under
		// REQUEST_CODE_PICK_PHONE_NUMBER_FOR_CHAT.
		startActivityForResult(IntentCreator.Contacts.pickMultiNumber(
				getActivity(),
				CapabilityService.SMS_BROADCAST,
				new ContactValues.ContactsListFilter[]{
						ContactValues.ContactsListFilter.ANDROID_JOYN,
						ContactValues.ContactsListFilter.ANDROID_ALL,
						ContactValues.ContactsListFilter.ANDROID_FAVORITES}),
				Values.REQUEST_CODE_PICK_PHONE_NUMBER_FOR_CHAT);
	}

	private Animation.AnimationListener getAddButtonAnimationListener() {
		return new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// After the rotation, the fill-after state is cleared and the icon is swapped to
				// add or remove. mAddButton was already toggled when the animation started, so the
				// new icon appears unrotated.
				ImageView addContact = (ImageView) getView().findViewById(R.id.iv_add_contact);
				addContact.clearAnimation();
				TypedValue tv = new TypedValue();
				if (mAddButton) {
					getActivity().getTheme().resolveAttribute(R.attr.composerAddIcon, tv, true);
				} else {
					getActivity().getTheme().resolveAttribute(R.attr.composerRemoveIcon, tv, true);
				}
				addContact.setImageResource(tv.resourceId);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		};
	}

	private void checkSelectedChips() {
		List<String> selections = mRecipientsObserver.getSelections();
		// The first selection rotates the add icon 45 degrees and switches the button to remove
		// mode; clearing the last selection rotates it back and restores add mode.
		if (selections.size() > 0 && mAddButton) {
			ImageView addContact = (ImageView) getView().findViewById(R.id.iv_add_contact);

			//Create the animation rotating 45 degrees.
			RotateAnimation a = new RotateAnimation(0.0f, 45.0f, addContact.getWidth() / 2, addContact.getHeight() / 2);

            a.setDuration(ROTATION_DURATION);
			a.setFillAfter(true);
			a.setAnimationListener(getAddButtonAnimationListener());
			addContact.startAnimation(a);
			mAddButton = mAddButton ? false : true;
		} else if (selections.size() == 0 && !mAddButton) {
			ImageView addContact = (ImageView) getView().findViewById(R.id.iv_add_contact);
			//Create the animation rotating 45 degrees back.

			RotateAnimation a = new RotateAnimation(0.0f, -45.0f, addContact.getWidth() / 2, addContact.getHeight() / 2);
            a.setDuration(ROTATION_DURATION);
			a.setFillAfter(true);
			a.setAnimationListener(getAddButtonAnimationListener());
			addContact.startAnimation(a);
			mAddButton = mAddButton ? false : true;
		}
	}

	private void removeSelectedChips() {
		boolean hasSelections;
		// Removes one selected chip per pass and restarts from a fresh list, since removing while
		// iterating the same list would throw ConcurrentModificationException.
		do {
			hasSelections = false;
			List<RecipientChip> chips = mRecipientsObserver.getRecipientsList();
			for (RecipientChip chip : chips) {
				if (chip.isSelected()) {
					mRecipientsObserver.removeRecipient(chip);
					hasSelections = true;
					break;
				}
			}
		} while (hasSelections);
		// After removal, selections are cleared, the text is rebuilt from the remaining chips, and
		// the button returns to add mode.
		mRecipientsObserver.clearSelections();
		mRecipientsObserver.updateSpanList();
		checkSelectedChips();
	}

	private int putOffsetInRange(int o) {
		int offset = o;
		Editable text = mRecipientsEditText.getText();
		int length = text.length();

		// Ignore trailing spaces
		int realLength = length;
		// Trailing spaces are not counted, so a touch past the last real character is treated as
		// being at the end.
		for (int i = length - 1; i >= 0; i--) {
			if (text.charAt(i) == ' ') {
				realLength--;
			} else {
				break;
			}
		}

		// Offsets at or beyond the last non-space character are returned unchanged.
		if (offset >= realLength) {
			return offset;
		} else {
			Editable editable = mRecipientsEditText.getText();
			// Otherwise the offset walks left while it sits on a space outside every chip. A tap
			// in the gap after a chip lands on that chip; a tap left of all text can end at -1.
			while (offset >= 0 && findText(editable, offset) == -1
					&& findChip(offset) == null) {
				// Keep walking backward!
				offset--;
			}
			return offset;
		}
	}

	private int findText(Editable text, int offset) {
		// Returns the offset when it holds a non-space character, and -1 for a space.
		if (text.charAt(offset) != ' ') {
			return offset;
		}
		return -1;
	}

	private RecipientChip findChip(int offset) {
		List<RecipientChip> chips = mRecipientsObserver.getRecipientsList();
		for (RecipientChip currentChip : chips) {
			int start = currentChip.getStart();
			int end = currentChip.getEnd();
			// The end is inclusive, and a chip's end equals the next chip's start. A boundary
			// offset therefore matches the earlier chip, because the list is in text order and the
			// first match wins.
			if (offset >= start && offset <= end){
				return currentChip;
			}
		}
		return null;
	}

	private void checkComposerNumber() {
		String text = mRecipientsEditText.getText().toString().trim();
		// Non-empty text without a trailing separator gets "; " appended, so "To; 912" becomes
		// "To; 912; " and the observer turns 912 into a chip.
		if (text.length() > 0) {
			if (!text.endsWith(";") && !text.endsWith(",")) {
				mRecipientsEditText.setText(text + "; ");
			}
		}
	}

	private View.OnClickListener getSearchPreviewClickListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A hit with one number adds it directly. A hit with several numbers opens a list
				// dialog, and the chosen number replaces the typed search text.
				if (mSearchRowNumbers != null && mSearchRowNumbers.size() > 0) {
					if (mSearchRowNumbers.size() == 1) {
						addNumber(mSearchRowNumbers.get(0), true);
					} else if(getActivity() != null) {
						DialogParams.Builder builder = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_LIST,
								DialogParams.PriorityLevel.PRIORITY_LOW)
									.dialogId("Search contact")
									.title(mActivity.getString(R.string.select_a_number))
									.icon(AbstractFragActivity.getAttributeId(R.attr.iconContactParticipants));
						for (final String number : mSearchRowNumbers) {
							 builder.addItem(number, new ICustomDialogAction() {
										@Override
										public void onSelection(DialogFragment dialog) {
											DialogManager.dismissDialog(dialog);
											addNumber(number, true);
										}
									});
						}
						DialogManager.createDialog(builder.build());
					}
				}
			}
		};
	}

	@Override
	protected void refreshSpecificUIComponents() {
		// not needed
	}

	private void updateActionBarRolloutAndSubjectVisibility() {
		ActionBar actionBar = (ActionBar) mActivity.findViewById(R.id.ab_actionbar);
		int textColor = mActivity.getResources().getColor(R.color.black);

		// One is subtracted for the "To" chip. No recipients gives SHARE_NONE, a hidden rollout
		// and a hidden subject.
		int recipients = mRecipientsObserver.getRecipientsList().size() - 1;//Remove one, to ignore the first span
		if (recipients <= 0) {
			mCurrentShareFilter = ChatUtils.ShareFilter.SHARE_NONE;
			actionBar.hideStatusRollout(true, mActivity.findViewById(R.id.fl_chat_fragment),
					mActivity.findViewById(R.id.rl_composer_wrapper));
			hideSubjectEditText();
		} else {
			String text = null;
			int backgroundColor;
			TypedValue tv = new TypedValue();

			// One recipient gives single SMS or single chat depending on mSmsMode, and the subject
			// stays hidden.
			if (recipients == 1) {
				if (mSmsMode) {
					mCurrentShareFilter = ChatUtils.ShareFilter.SHARE_SINGLE_SMS;
					getActivity().getTheme().resolveAttribute(R.attr.actionBarRolloutSmsBgColor, tv, true);
					backgroundColor = getResources().getColor(tv.resourceId);
					text = getString(R.string.composer_sms);
				} else {
					mCurrentShareFilter = ChatUtils.ShareFilter.SHARE_SINGLE_CHAT;
					getActivity().getTheme().resolveAttribute(R.attr.actionBarRolloutChatBgColor, tv, true);
					backgroundColor = getResources().getColor(tv.resourceId);
					text = getString(R.string.composer_chat);
					textColor = mActivity.getResources().getColor(R.color.white);
				}
				hideSubjectEditText();
			} else {
				// Several recipients give an SMS broadcast (subject hidden) or a group chat
				// (subject shown). Chat modes use white rollout text; SMS keeps the black default.
				if (mSmsMode) {
					mCurrentShareFilter = ChatUtils.ShareFilter.SHARE_GROUP_SMS;
					getActivity().getTheme().resolveAttribute(R.attr.actionBarRolloutSmsBgColor, tv, true);
					backgroundColor = getResources().getColor(tv.resourceId);
					text = getString(R.string.composer_broadcast_sms);
					hideSubjectEditText();
				} else {
					mCurrentShareFilter = ChatUtils.ShareFilter.SHARE_GROUP_CHAT;
					getActivity().getTheme().resolveAttribute(R.attr.actionBarRolloutChatBgColor, tv, true);
					backgroundColor = getResources().getColor(tv.resourceId);
					text = getString(R.string.composer_group_chat);
					textColor = mActivity.getResources().getColor(R.color.white);
					showSubjectEditText();
				}
			}
			actionBar.showStatusRollout(true, ActionBar.ActionBarRolloutDuration.ROLLOUT_DURATION_PERMANENT, text, textColor, backgroundColor, mActivity.findViewById(R.id.fl_chat_fragment),
					mActivity.findViewById(R.id.rl_composer_wrapper));
		}
		// Lets the composer activity refresh its actions, since the share filter may have changed.
		if (getActivity() instanceof MessageComposerActivity) {
			((MessageComposerActivity) getActivity()).updateActionBarActions();
		}
	}

	@Override
	public void refreshedCapabilities(Capabilities... capabilities) {
		super.refreshedCapabilities(capabilities);
		// Not registered always means SMS; only the registered branch can switch to chat.
		boolean isSms = Session.SessionState.REG_STATE_REGISTERED != mCurrentState;

		if (mCurrentState == Session.SessionState.REG_STATE_REGISTERED) {
			// Works on a copy of the chips without the "To" entry.
			List<RecipientChip> recipientChips = new ArrayList<>(mRecipientsObserver.getRecipientsList());
			//Remove first span
			if (recipientChips.size() > 0) {
				recipientChips.remove(0);
			}
			List<String> recipientNumbers = new ArrayList<>();
			for (RecipientChip recipientChip : recipientChips) {
				recipientNumbers.add(recipientChip.getNumber());
			}

			for (Capabilities c : capabilities) {
				// Each early return here leaves the method before the UI update, so
				// mRefreshCapabilitiesUI stays true. With several recipients and no forced
				// refresh, an already cached number is ignored, and a capability for a number that
				// is not a recipient is ignored too.
				if (!mRefreshCapabilitiesUI && mContactsSmsMode.containsKey(c.getNumber()) && recipientChips.size() > 1) {
					return;
				}
				if (!recipientNumbers.contains(c.getNumber())) {
					return;
				}
				// A single recipient needs SMS without RCSe or IM, or when offline and
				// chat-to-offline is not available. For groups, offline state does not matter.
				if (recipientChips.size() == 1) {
					mContactsSmsMode.put(c.getNumber(), c == null || !c.isRCSe() || (!c.isOnline() && !(ConfigurationCache.INSTANCE.isChatToOfflineAvailable())) || !c.hasIm());
				} else {
					mContactsSmsMode.put(c.getNumber(), c == null || !c.isRCSe() || !c.hasIm());
				}
			}
			// The mode is only decided once every recipient has a cached flag; otherwise the
			// method waits for more capability results.
			boolean containsAll = true;
			for (RecipientChip recipientChip : recipientChips) {
				if (!mContactsSmsMode.containsKey(recipientChip.getNumber())) {
					containsAll = false;
				}
			}
			if (!recipientChips.isEmpty() && !containsAll) {
				return;
			}

			// fall back to SMS when there are no recipients or when they exceed the maximum group size -1
			// (the -1 is to count the recipients without self)
			int availableSlots = ConfigurationCache.INSTANCE.getMaxGroupChatSize() - 1;
			if (recipientChips.isEmpty() || recipientChips.size() > availableSlots) {
				isSms = true;
			} else {
				// SMS is used if any recipient needs it; the loop stops at the first one.
				// containsAll above guarantees that every get finds a value.
				for (RecipientChip recipientChip : recipientChips) {
					isSms = mContactsSmsMode.get(recipientChip.getNumber());
					if (isSms) {
						break;
					}
				}
			}
		}
		// The activity reference is refreshed, because capability callbacks can arrive after the
		// activity is gone.
		mActivity = getActivity();

		if (mActivity != null) {
			mRefreshCapabilitiesUI = false;
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Chips are redrawn so their SMS or chat styling matches the updated flags.
					mRecipientsObserver.updateAllImageSpan(mRecipientsEditText.getText().toString());
				}
			});

			// The SMS layout disables the technology toggle; the chat layout enables it through
			// switchTechnology. Both then recompute the rollout and subject.
			if (isSms) {
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						setLayoutXms();
						mTechTypeContainer.setOnClickListener(null);
						updateActionBarRolloutAndSubjectVisibility();
					}
				});
			} else {
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						setLayoutJoyn();
						mTechTypeContainer.setOnClickListener(switchTechnology());
						updateActionBarRolloutAndSubjectVisibility();
					}
				});
			}

			// Check if SMS module is disabled
			if (isSms && !ControlManager.getInstance().hasSMS()) {
				mTechSendButton.setVisibility(View.GONE);
				mActivity.findViewById(R.id.fl_message_type).setVisibility(View.GONE);

				FontEditText editText = (FontEditText) mActivity.findViewById(R.id.et_chat_input_message);
				editText.setHint(mActivity.getString(R.string.chat_send_message_unavailable));
				editText.setText("");

				editText.setEnabled(false);
				mActivity.findViewById(R.id.btn_chat_emoticons_button).setEnabled(false);
				mSmsCharCounter.setVisibility(View.GONE);

				InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
			}
		}
	}

	protected Set<URI> getComposerNumbers() {
		Set<URI> numbers = new HashSet<>();
		// Valid numbers from every chip except "To" are collected; the set drops duplicates.
		for (RecipientChip recipient : mRecipientsObserver.getRecipientsList()) {
			String name = recipient.getName();
			if (!name.equals(mFirstSpanText)) {
				String number = recipient.getNumber();
				boolean isValid = PhoneNumberUtils.isValidNumber(number);
				if (isValid) {
					numbers.add(new URI(number));
				}
			}
		}

		// Text after the last ';' or ',' is also counted when it is a valid number. With no
		// separator beyond index 0 and no chip numbers, the whole text is tried. So "To;
		// 912345678" gives one number even before it becomes a chip.
		String lastNumber = "";
		String text = mRecipientsEditText.getText().toString();
		int last = text.lastIndexOf(";");
		int lastIndexSpan = text.lastIndexOf(",");

		if (last > lastIndexSpan) {
			lastIndexSpan = last;
		}

		if (lastIndexSpan > 0) {
			lastNumber = text.substring(lastIndexSpan + 1, text.length()).trim();
		} else {
			if (numbers.size() == 0) {
				lastNumber = text;
			}
		}
		if (lastNumber.length() > 0) {
			boolean isValid = PhoneNumberUtils.isValidNumber(lastNumber);
			if (isValid) {
				numbers.add(new URI(lastNumber));
			}
		}
		return numbers;
	}

	protected URI[] getComposerNumbersAsArray() {
		// The cast holds because getComposerNumbers builds a HashSet.
		HashSet<URI> numbers = (HashSet<URI>) getComposerNumbers();
		URI[] array = new URI[numbers.size()];
		return numbers.toArray(array);
	}

	private String getTopic() {
		String topic = mTopicEditText.getText().toString();
		if (topic.length() == 0) {
			topic = "";
		} else {
			// Strips the label and its "; ". With the label "Subject", the text "Subject; Hi"
			// becomes "Hi". An empty field returns "".
			topic = topic.substring(mTopicSpanText.length() + 2, topic.length());
		}
		return topic;
	}

	@Override
	public boolean sendMessage(final String userMessage) {
		boolean handled = false;
		// On phones in SMS mode the app must be the default SMS app. If it is not, the info bar is
		// shown and false is returned without sending.
		if(!ControlManager.getInstance().isTablet() && mSmsMode) {
			if (!KitKatHelper.isDefaultSmsApp(getActivity())) {
				// Show InfoBarRollout
				showKitKatSmsInfoBarRollout(mActivity.findViewById(R.id.fl_chat_fragment));
				return handled;
			} else {
				hideKitKatSmsInfoBarRollout(mActivity.findViewById(R.id.fl_chat_fragment));
			}
		}
		// An empty message counts as handled, and nothing is sent.
		if (TextUtils.isEmpty(userMessage)) {
			handled = true;
		} else {
			// disable the send button
			Button sendButton = (Button) getView().findViewById(R.id.btn_chat_send_button);
			// The send button is disabled before any dispatch.
			sendButton.setEnabled(false);

			Set<URI> numbers = getComposerNumbers();
			// No valid numbers: the message counts as handled and nothing is sent.
			if (numbers == null || numbers.isEmpty()) {
				// no recipients
				handled = true;
			} else if (numbers.size() == 1) {
				// single chat
				URI number = numbers.iterator().next();
				startActivity(IntentCreator.Chat.openChat(getActivity(), number, mSmsMode, userMessage, true));
				getActivity().finish();
				handled = true;
			} else {
				// group chat or SMS broadcast
				if (mSmsMode) {
					mChatController.startSMSBroadcast(numbers, userMessage);
				} else {
					mChatController.startGroupChat(GroupChatInfo.GroupChatTech.GC_TECH_MSRP, numbers, getTopic(), userMessage);
				}
				handled = true;
			}
		}
		return handled;
	}

	@Override
	protected void sendFileTransfer() {

	}

	@Override
	public void handleIsTyping(boolean state) {
		// Not needed
	}

	@Override
	public void onEventRegistration(Session.SessionState state, Session.SessionRegistrationError error, int reason) {
		ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "this: " + this + "; activity:" + mActivity + "; state:" + state + "; reason:" + reason);
		// The state is stored for refreshedCapabilities. When registration succeeds, capabilities
		// are queried again.
		mCurrentState = state;
		if (state == Session.SessionState.REG_STATE_REGISTERED) {
			checkCapabilities();
		}
	}

	@Override
	protected View.OnClickListener createEmoticonsButtonClickListener() {
		return composerEmoticonsButtonClickListener();
	}

	private View.OnClickListener switchTechnology() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Toggles between the chat and SMS layouts based on mSmsMode, then recomputes the
				// rollout and subject.
				if (mSmsMode) {
					setLayoutJoyn();
					updateActionBarRolloutAndSubjectVisibility();
				} else {
					setLayoutXms();
					updateActionBarRolloutAndSubjectVisibility();
				}
			}
		};
	}

	private void addNumber(URI number, boolean clearText) {
		addNumber(number.getUsername(), clearText);
	}

	private void addNumber(String number, boolean clearText) {
		String text = mRecipientsEditText.getText().toString();
		// Finds the last "; " or ", " separator. With clearText, typed search text after it is
		// dropped, or the whole text when no separator lies beyond index 0.
		int last = text.lastIndexOf("; ");
		int lastIndexSpan = text.lastIndexOf(", ");

		if (last > lastIndexSpan) {
			lastIndexSpan = last;
		}

		if (clearText) {
			if (lastIndexSpan > 0) {
				text = text.substring(0, lastIndexSpan + 2);
			} else {
				text = "";
			}
		}

		// A number that matches an existing chip is not added again, but the text is still reset
		// and redrawn.
		boolean alreadyContains = mRecipientsObserver.alreadyContains(mRecipientsObserver.getRecipientsList(), number);
		if (!alreadyContains) {
			List<RecipientChip> recipientChips = new ArrayList<>(mRecipientsObserver.getRecipientsList());
			//Remove first span
			if (recipientChips.size() > 0) {
				recipientChips.remove(0);
			}
			// When a second recipient is added, the first one's SMS flag is dropped, so
			// refreshedCapabilities recomputes it with the group rule rather than the
			// single-recipient rule.
			if (recipientChips.size() == 1) {
				mContactsSmsMode.remove(recipientChips.get(0).getNumber());
			}

			// The chip text is "Name|number;", or "number;" when no cached name exists.
			String contactValue = getContactNameChip(number);
			// Inserts the chip after the last separator and keeps the rest. For example, "To; 91"
			// with chip "Ann|123;" becomes "To; Ann|123; 91".
			if (lastIndexSpan > 0) {
				text = text.substring(0, lastIndexSpan + 2) + contactValue + text.substring(lastIndexSpan + 1, text.length());
			} else {
				// With no separator past index 0 the chip is prepended.
				text = contactValue + " " + text;
			}
		}
		// Setting the text fires the observer; the full rebuild afterwards makes sure every chip,
		// old and new, is redrawn.
		mRecipientsEditText.setText(text);
		mRecipientsObserver.updateAllImageSpan(mRecipientsEditText.getText().toString());
	}

	private String getContactNameChip(String number) {
		String contactName = getContactName(number);
		if (TextUtils.isEmpty(contactName)) {
			return number + ";";
		} else {
			return contactName + "|" + number + ";";
		}
	}

	private String getContactName(String number) {
		String contactName = "";
		// Uses the first cached contact for the number, and "" when none is cached.
		Set<Contact> contacts = ContactManager.getInstance().getCachedContactsByNumber(number);
		if (contacts != null && !contacts.isEmpty()) {
			contactName = contacts.iterator().next().getDisplayName();
		}
		// Commas and semicolons become spaces, so a name cannot split into extra chips.
		contactName = contactName.replace(',', ' ').replace(';', ' ');
		return contactName;
	}

	private DelayedTextWatcher getSearchTextWatcher() {
		// The search runs only after the text has been still for 500 ms.
		return new DelayedTextWatcher(500, new ITextWatcherListener() {
			@Override
			public void applyChanges(String text) {
				setSearchFilter(getCurrentSearchFilter());
			}
		});
	}

	private String getCurrentSearchFilter() {
		String text = mRecipientsEditText.getText().toString();
		int last = text.lastIndexOf(";");
		int lastIndexSpan = text.lastIndexOf(",");

		if (last > lastIndexSpan) {
			lastIndexSpan = last;
		}

		String searchText = text;
		// The filter is the trimmed text after the last separator, or the whole text when no
		// separator lies beyond index 0.
		if (lastIndexSpan > 0) {
			searchText = text.substring(lastIndexSpan + 1, text.length()).trim();
		}
		return searchText;
	}

	private void setSearchFilter(final String searchFilter) {
		// An empty filter hides the preview.
		if (searchFilter == null || searchFilter.length() < 1) {
			mPreviewContainer.setVisibility(View.GONE);
			return;
		}

		// Start search thread
		new Thread(new Runnable() {
			@Override
			public void run() {
				Set<Contact> contacts = ContactManager.getInstance().getCachedContacts();
				Comparator<BaseContactListItem> comparator = ContactListItemComparatorFactory.makeComparator();
				final Map<ContactListContact, ContactUtils.ContactSearchResult> contactListItems = new TreeMap<>(comparator);
				if (comparator != null) {
					for (Contact c : contacts) {
						ContactUtils.ContactSearchResult result = ContactUtils.search(searchFilter, c);
						if (result.match()) {
							contactListItems.put(new ContactListContact(c.getId(), c.getFirstName(), c.getSurname()), result);
						}
					}
				}

				// The view changes are posted back to the UI thread.
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (contactListItems.isEmpty()) {
							mPreviewContainer.setVisibility(View.GONE);
						} else {
							mPreviewContainer.setVisibility(View.VISIBLE);
							Map.Entry<ContactListContact, ContactUtils.ContactSearchResult> entry = contactListItems.entrySet().iterator().next();
							Contact c = ContactUtils.getCachedContact(entry.getKey());
							// When the top contact cannot be found or has no numbers, the preview
							// fields are not filled.
							if (c == null || c.getNumbersCount() == 0) {
								// no data to show
								return;
							}

							ContactUtils.ContactSearchResult result = entry.getValue();

							// Name
							mSearchRowNumbers = new ArrayList<>(c.getNumberValues());
							ChatManager.getInstanceInternal().getContactPhoto(mActivity, c.getId(), mPreviewAvatar);
							mPreviewFirstName.setText(ContactUtils.highlightText(ContactValues.ContactSearchStatus.MATCH_NAME, c.getFirstName(),
									result, mHighlightColor));

							if (mContactsViewMode == ContactValues.ContactsViewMode.FIRST_NAME_FIRST) {
								mPreviewSurname.setText(ContactUtils.highlightSurname(c, result, null, mHighlightColor));
							} else if (mContactsViewMode == ContactValues.ContactsViewMode.SURNAME_FIRST) {
								if (TextUtils.isEmpty(c.getSurname())) {
									mPreviewSurname.setVisibility(View.GONE);
								} else {
									if (mPreviewSurname.getVisibility() != View.VISIBLE) {
										mPreviewSurname.setVisibility(View.VISIBLE);
									}
									mPreviewSurname.setText(ContactUtils.highlightSurname(c, result,
											",", mHighlightColor));
								}
							}

							// Number
							String concatText = c.getNumbersCount() > 1 ? " (+" + (c.getNumbersCount() - 1) + ")" : "";
							CharSequence numberCs = c.getNumberValues().get(0).concat(concatText);

							// On a number match, the matching normalized number is shown with the
							// matched part highlighted.
							if (result.status == ContactValues.ContactSearchStatus.MATCH_NUMBER) {
								for (PhoneNumber number : c.getNumbers()) {
									if (result.source.equals(number.getNormalizedValue())) {
										numberCs = ContactUtils.highlightnumber(number, result, concatText, mHighlightColor);
									}
								}
							}
							mPreviewNumber.setText(numberCs);

							// Shows the match count; tapping it opens a dialog of all hits whose
							// selection goes through searchAction.
							mPreviewSearchCount.setText(String.valueOf(contactListItems.size()));
							mPreviewSearchCount.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									ContactSearchResultsDialog.newInstance(
											mActivity,
											contactListItems,
											searchAction())
										.show(getFragmentManager(), "results");
								}

							});
						}
					}
				});
			}
		}).start();
	}

	private ICustomStringDialogAction searchAction() {
		return new ICustomStringDialogAction() {
			@Override
			public void onSelection(DialogFragment dialog) {
			}

			@Override
			public void onSelection(String text) {
				// The chosen number replaces the typed search text as a new chip.
				addNumber(text, true);
			}
		};
	}

	/**
	 * Check contacts capabilities SMS/RCS.
     */
	private void checkCapabilities() {
		// Counts chips other than "To"; with none, capability events are dropped.
		int validRecipients = getValidRecipientsSize();
		if (validRecipients == 0) {
			unsubscribeCapabiliesEvent();
		} else {
			//Search text in composer
			String text = mRecipientsEditText.getText().toString();
			// Only "; " and ", " count as separators here.
			int last = text.lastIndexOf("; ");
			int lastIndexSpan = text.lastIndexOf(", ");

			if (last > lastIndexSpan) {
				lastIndexSpan = last;
			}

			if (lastIndexSpan > 0) {
				String searchText = text.substring(lastIndexSpan + 1, text.length()).trim();
				// Typed text after the last chip means an entry is in progress, so capability
				// events are dropped until it is finished.
				if (searchText.length() > 0) {
					unsubscribeCapabiliesEvent();
				} else {
					// Otherwise every chip number except "To" is queried with a forced UI refresh.
					List<String> numbers = new ArrayList<>();
					List<RecipientChip> chips = mRecipientsObserver.getRecipientsList();
					for (RecipientChip recipientChip : chips) {
						numbers.add(recipientChip.getNumber());
					}

					//Remove first chip
					if (numbers.size() > 0) {
						numbers.remove(0);
					}
					mRefreshCapabilitiesUI = true;
					subscribeCapabilitiesEvent(numbers);

					// set layout even if there is no internet connection
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (mCurrentState != Session.SessionState.REG_STATE_REGISTERED) {
								mSmsMode = true;
								updateActionBarRolloutAndSubjectVisibility();
							}
						}
					});
				}
			} else {
				unsubscribeCapabiliesEvent();
			}
		}
	}

	private int getValidRecipientsSize() {
		int size = mRecipientsObserver.getRecipientsList().size();
		//Remove first span
		size-=1;
		if (size < 0) {
			size = 0;
		}
		return size;
	}

	private void subscribeCapabilitiesEvent(List<String> numbers) {
		// The first number becomes the contact URI for this fragment and for its file transfer
		// controller.
		if (!numbers.isEmpty() && PhoneNumberUtils.isValidNumber(numbers.get(0))) {
			mContactUri = new URI(numbers.get(0));
			mFileTransferController.setContactUri(mContactUri);
		}

		mSubscribeCapabilities = true;

		List<PhoneNumber> contactPhoneNumbers = new ArrayList<>();
		for (String number : numbers) {
			// Numbers that fail validation are not queried; they are marked as SMS straight away.
			if (PhoneNumberUtils.isValidNumber(number)) {
				URI contactUri = new URI(number);
				contactPhoneNumbers.add(new PhoneNumber(contactUri.getUsername()));
			} else {
				//Maybe a shortcode number
				mContactsSmsMode.put(number, true);
			}
		}
		// Any unqueried number forces SMS mode immediately.
		if (!numbers.isEmpty() && contactPhoneNumbers.size() != numbers.size()) {
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mSmsMode = true;
					updateActionBarRolloutAndSubjectVisibility();
				}
			});
		}
		// Valid numbers subscribe to registration events and force a capability fetch. Otherwise
		// the flag is cleared first, so the following unsubscribe call does nothing.
		if (!contactPhoneNumbers.isEmpty()) {
			SessionAPI.subscribeRegistrationEvent(this);
			mCapabilitiesController.resume(contactPhoneNumbers, CapabilitiesController.ResumeAction.RESUME_ACTION_FORCE);
		} else {
			mSubscribeCapabilities = false;
			unsubscribeCapabiliesEvent();
		}
	}

	private void unsubscribeCapabiliesEvent() {
		// Runs only while subscribed. It stops registration events, pauses the controller,
		// switches to the SMS layout, and calls refreshedCapabilities with no results so the
		// layout is recomputed.
		if (mSubscribeCapabilities) {
			mSubscribeCapabilities = false;
			SessionAPI.unsubscribeRegistrationEvent(this);
			mCapabilitiesController.pause();

			setLayoutXms();
			refreshedCapabilities();
		}
	}

	@Override
	protected void activityResult(int requestCode, int resultCode, Intent data) {

	}

	@Override
	protected void createSpecificLongClickDialog(List<ChatOptionChooserAdapter.ChatOptionChooserItem> options, MessageEntry entry) {
	}

	@Override
	protected void showOobeTour() {

	}

	@Override
	public void updateLocationState(Location info) {

	}

	@Override
	public void onEventFileTransferStateChanged(FileTransferInfo ftMessage) {
	}

	@Override
	public void onEventFileTransferProgress(int id, long total, long transferred) {
	}

	@Override
	public void onContactDeleted() {

	}

	@Override
	public void setContactPhotos(long contactId) {
	}

	@Override
	public void refreshContact(long oldContactId, Contact contact) {
		// Re-subscribes contact events for the current numbers, then refreshes the chips whose
		// names changed.
		unsubscribeContactEvents();
		subscribeContactEvents();
		refreshContactsInfo();
	}

	private void refreshContactsInfo() {
		ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Refreshing contacts info");
		// Get recipients that need to be updated
		Set<RecipientChip> recipientsUpdated = new HashSet<>();
		// Chips whose name differs from the cached contact name are collected. A number-only
		// chip's name is the number, which differs from the "" returned for an unknown contact, so
		// such chips are re-added too.
		for (RecipientChip recipient : mRecipientsObserver.getRecipientsList()) {
			if (!recipient.getName().equals(mFirstSpanText)) {
				String currentName = getContactName(recipient.getNumber());
				if(!recipient.getName().equals(currentName)) {
					recipientsUpdated.add(recipient);
				}
			}
		}
		// Update recipientList
		for (RecipientChip recipient : recipientsUpdated) {
			// Stale chips are removed, the text is rebuilt from the rest, and the numbers are
			// added back so their chips carry the current names.
			mRecipientsObserver.removeRecipient(recipient);
		}
		if (!recipientsUpdated.isEmpty()) {
			mRecipientsObserver.updateSpanList();
		}
		for (RecipientChip recipient : recipientsUpdated) {
			addNumber(recipient.getNumber(), false);
		}

		// Update search filter
		String filter = getCurrentSearchFilter();
		// An open preview is searched again, since contact data changed.
		if(mPreviewContainer.getVisibility() == View.VISIBLE && !TextUtils.isEmpty(filter)) {
			setSearchFilter(filter);
		}
	}

	@Override
	public void addChatMessage(ChatMessage message) {
	}

	@Override
	public void updateChatMessage(ChatMessage message) {
	}

	@Override
	public void updateGroupChatMessage(GroupChatMessage gcMessage) {
	}

	@Override
	public void updateGroupChatInfo(GroupChatInfo groupChatInfo) {
	}

	@Override
	public void setupChat(URI uri) {

	}

	@Override
	public void setupGroupChat(GroupChatInfo gcInfo, boolean firstTime) {
		// Opens the new group chat; on phones the composer finishes.
		startActivity(IntentCreator.Chat.openGroupChat(getActivity(), gcInfo));
		if (!ControlManager.getInstance().isTablet()) {
			getActivity().finish();
		}
	}

	@Override
	public void showTyping(URI uri) {

	}

	@Override
	public void hideTyping(URI uri) {

	}

	@Override
	public void updateParticipant(GroupChatParticipant participant) {
	}

	@Override
	public void childReady() {
	}

	@Override
	public void toggleEmailSelected(long contactId, String email) {
	}

	@Override
	public void removeEmailSelected(long contactId, List<String> emailValues) {
	}

	@Override
	public boolean isEmailSelected(long id, List<String> emailValues) {
		return false;
	}

	@Override
	public boolean sendMessage(String userMessage, boolean smsMode) {
		return false;
	}

	@Override
	public GroupChatInfo getGroupChatInfo() {
		return null;
	}

	@Override
	public boolean isNumberFetchingCaps(String formatNumber) {
		return false;
	}

	@Override
	public void toggleFetchingNumberSelected(String formatNumber) {
	}

	@Override
	public void removeFetchingNumberSelected(String formatNumber) {
	}

	/**
	 * Return true if the current share filter is group chat, single chat or single SMS.
	 *
	 * @return true when the mode is valid, otherwise false.
     */
	public boolean isValidShareComposerMode() {
		return mCurrentShareFilter == ChatUtils.ShareFilter.SHARE_GROUP_CHAT
				|| mCurrentShareFilter == ChatUtils.ShareFilter.SHARE_SINGLE_CHAT
				|| mCurrentShareFilter == ChatUtils.ShareFilter.SHARE_SINGLE_SMS;
	}

	@Override
	public void toggleSelectedContact(long contactId) {
	}

	@Override
	public void removeSelectedContact(long contactId) {
	}

	@Override
	public boolean isContactSelected(long contactId) {
		return false;
	}

	/**
	 * Keeps the subject field in shape: a label image at the start, a cap of 25 user characters, a
	 * remaining-characters counter, emoticons shown as images, and no line breaks.
	 */
	private class TopicTextChangeObserver implements TextWatcher {

		private EditText mTopicEditText;
		private TextView mCounter;
		private int mChipHeight;
		private int mChipPadding;
		private int mTextPaddingBottom;
		private float mChipFontSize;
		private int mMaxTopicSize;

		private int mCursorIndex;
		private String mPreviousText;

		private TopicTextChangeObserver(EditText topicEditText, TextView counter) {
			// The 25 character limit does not include the label.
			mMaxTopicSize = 25;
			mTopicEditText = topicEditText;
			mCounter = counter;
			mChipHeight = (int) Utils.convertDpToPixel(MessageComposerFragment.this.getActivity(), 15);
			mChipPadding = (int) Utils.convertDpToPixel(MessageComposerFragment.this.getActivity(), 3);
			mTextPaddingBottom = (int) Utils.convertDpToPixel(MessageComposerFragment.this.getActivity(), 4);
			mChipFontSize = getResources().getDimension(R.dimen.chat_composer_text_size);

			// Filter input
			int maxLength = mMaxTopicSize + mTopicSpanText.length() + 2;
			InputFilter[] fArray = new InputFilter[1];
			fArray[0] = new InputFilter.LengthFilter(maxLength);
			mTopicEditText.setFilters(fArray);

			mCursorIndex = mTopicEditText.getSelectionStart();
			mPreviousText = mTopicEditText.getText().toString().trim();
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			// A trimmed snapshot taken before each change, used to tell real edits from span-only
			// rewrites.
			mPreviousText = (s != null ? s.toString().trim() : null);
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Typing
			if (!mPreviousText.equals(s.toString().trim())) {
				// The cursor target moves to just after the inserted text, and only when the
				// content really changed.
				mCursorIndex = start + count;
			}
			// Restore the topic span when it was deleted
			if (before > count) {
				String text = mTopicEditText.getText().toString();
				if (text.length() > 0 && text.charAt(text.length() - 1) == ';') {
					if (text.length() <= mTopicSpanText.length() + 2) {
						mTopicEditText.setText(mTopicSpanText + "; ");
						updateSpans();
						return;
					}
				}
			}
			updateCounter();
		}

		@Override
		public void afterTextChanged(Editable editable) {
			String currentText = editable.toString().trim();

			// Replace emoticons
			if (!mPreviousText.equals(currentText)) {
				// Reset index if it gets out of bounds
				if (mCursorIndex > currentText.length()) {
					mCursorIndex = currentText.length();
				}
				SpannableString newText = EmoticonManager.getInstance(mActivity).replaceEmoticonsWithImagesOnText(
						mActivity, mPreviousText, currentText, R.dimen.emoticon_message_composer, false);
				if (newText != null) {
					newText = getTopicSpan(newText);
					mTopicEditText.clearComposingText();
					mTopicEditText.setText(newText);
					mTopicEditText.setSelection(mCursorIndex);
				}
			}

			// Remove enters from the text.
			String message = mTopicEditText.getText().toString();
			if (message.length() != 0) {
				boolean hasEnter = true;
				boolean changedText = false;
				// Removes one '\n' per pass and rescans from the start until none remain.
				do {
					for (int i = 0; i < message.length(); i++) {
						if (message.charAt(i) == '\n') {
							message = message.substring(0, i) + message.substring(i + 1, message.length());
							hasEnter = true;
							changedText = true;
							break;
						} else {
							hasEnter = false;
						}
					}
				} while (hasEnter);

				// When a newline was removed, the text is rebuilt with emoticon images and the
				// label, with the cursor at the end.
				if (changedText) {
					SpannableString ss = EmoticonManager.getInstance(mActivity).replaceEmoticonsWithImages(
							mActivity, message, R.dimen.emoticon_message_composer);
					mTopicEditText.setText(ss);
					updateSpans();
					mTopicEditText.setSelection(message.length());
				}
			}
		}

		private void updateCounter() {
			// Remaining characters equal the filter maximum minus the current length; for example
			// 34-20=14.
			int max = mMaxTopicSize + mTopicSpanText.length() + 2;
			int dif = max - mTopicEditText.getText().toString().length();
			mCounter.setText("" + dif);
		}

		/**
		 * Emoticons become images, and the label image covers the label plus ';', leaving the
		 * following space as plain text.
		 */
		private void updateSpans() {
			String text = mTopicEditText.getText().toString();
			SpannableString ss = EmoticonManager.getInstance(mActivity).replaceEmoticonsWithImages(
					mActivity, text, R.dimen.emoticon_message_composer);
			Layout layout = mTopicEditText.getLayout();
			TextPaint paint = mTopicEditText.getPaint();
			Bitmap topic = createTopicSpan(mTopicSpanText, paint, layout);
			ImageSpan is = new ImageSpan(MessageComposerFragment.this.getActivity(), topic);
			ss.setSpan(is, 0, mTopicSpanText.length() + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			mTopicEditText.setText(ss);
		}

		private SpannableString getTopicSpan(SpannableString ss) {
			Layout layout = mTopicEditText.getLayout();
			TextPaint paint = mTopicEditText.getPaint();
			Bitmap topic = createTopicSpan(mTopicSpanText, paint, layout);
			ImageSpan is = new ImageSpan(MessageComposerFragment.this.getActivity(), topic);
			ss.setSpan(is, 0, mTopicSpanText.length() + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			return ss;
		}

		/**
		 * Draw the topic label into a bitmap used as the topic span.
		 */
		private Bitmap createTopicSpan(String name, TextPaint paint, Layout layout) {
			// The bitmap is as wide as the ellipsized label plus padding on both sides. Only text
			// in the theme's topic colour is drawn, with no background.
			final int height = mChipHeight; // px;
			int iconWidth = 0;
			float[] widths = new float[1];
			paint.getTextWidths(" ", widths);

			CharSequence ellipsizedText = ellipsizeText(name, paint,
					calculateAvailableWidth(false) - iconWidth - widths[0]);

			final int width = Math.max(0, (int) Math.floor(paint.measureText(ellipsizedText, 0,
					ellipsizedText.length()))
					+ 2 * mChipPadding + iconWidth);

			final Bitmap tmpBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

			Canvas canvas = new Canvas(tmpBitmap);
			TypedValue tvColor = new TypedValue();
			mActivity.getTheme().resolveAttribute(R.attr.topicSpanTextColor, tvColor, true);
			paint.setColor(MessageComposerFragment.this.getActivity().getResources().getColor(tvColor.resourceId));

			canvas.drawText(ellipsizedText, 0, ellipsizedText.length(), mChipPadding,
					getTextYOffset((String) ellipsizedText, paint, height), paint);
			return tmpBitmap;
		}

		/**
		 * Handle ellipsizing the text.
		 */
		private CharSequence ellipsizeText(CharSequence text, TextPaint paint,
										   float maxWidth) {
			// Sets the chip font size on the paint before measuring, then cuts the text at the end
			// to fit maxWidth.
			paint.setTextSize(mChipFontSize);
			return TextUtils.ellipsize(text, paint, maxWidth, TextUtils.TruncateAt.END);
		}

		private float calculateAvailableWidth(boolean pressed) {
			// Field width minus its paddings and both chip paddings; this is negative before
			// layout.
			return mTopicEditText.getWidth() - mTopicEditText.getPaddingLeft() - mTopicEditText.getPaddingRight()
					- (2 * mChipPadding);
		}

		/**
		 * Get the baseline for the text, above the bottom padding.
		 */
		private float getTextYOffset(String text, TextPaint paint, int height) {
			// The baseline depends only on the chip height: the height minus the bottom text
			// padding.
			return height - mTextPaddingBottom;
		}

	}

	/**
	 * Parses the recipients text into RecipientChip entries and draws each entry as an image span.
	 * It deletes whole chips on backspace, tracks chip selection by number, and starts capability
	 * checks when entries are added.
	 */
	private class TextChangeObserver implements TextWatcher {
		private EditText mRecipients;
		private MessageComposerFragment mMessageComposerFragment;
		/**
		 * Text lengths before and after a change tell a deletion from an insertion.
		 */
		private int mPreviousTextSize = -1;
		private int mCurrentTextSize = -1;
		private List<RecipientChip> mRecipientsList;

		private int mChipHeight;
		private int mChipPadding;
		private int mTextPaddingBottom;
		private float mChipFontSize;

		/**
		 * Selection is kept by number, so it survives the chip rebuilds in updateAllImageSpan.
		 */
		private List<String> mSelectedNumbers;

		public TextChangeObserver(MessageComposerFragment messageComposerFragment, EditText recipients) {
			mMessageComposerFragment = messageComposerFragment;
			mRecipientsList = new ArrayList<>();
			mRecipients = recipients;
			mChipHeight = (int) Utils.convertDpToPixel(MessageComposerFragment.this.getActivity(), 19);
			mChipPadding = (int) Utils.convertDpToPixel(MessageComposerFragment.this.getActivity(), 3);
			mTextPaddingBottom = (int) Utils.convertDpToPixel(MessageComposerFragment.this.getActivity(), 4);
			mChipFontSize = getResources().getDimension(R.dimen.chat_composer_text_size);
			mSelectedNumbers = new ArrayList<>();
		}

		public List<RecipientChip> getRecipientsList() {
			return mRecipientsList;
		}

		public void removeRecipient(RecipientChip chip) {
			// Removes the chip, then keeps the SMS flag only if another non-first chip still has a
			// matching valid number. The next capability refresh is forced.
			mRecipientsList.remove(chip);
			boolean stillContainsRecipient = false;

			//Check if more instances of the number are needed, leave the first span out
			List<RecipientChip> recipientChips = new ArrayList<>(mRecipientsList);
			if (recipientChips.size() > 0) {
				recipientChips.remove(0);
				if (PhoneNumberUtils.isValidNumber(chip.getNumber())) {
					for (RecipientChip recipientChip : recipientChips) {
						if (PhoneNumberUtils.isValidNumber(recipientChip.getNumber())) {
							if (URIUtils.compare(new URI(recipientChip.getNumber()), new URI(chip.getNumber()))) {
								stillContainsRecipient = true;
								break;
							}
						}
					}
				}
			}

			if (!stillContainsRecipient) {
				mContactsSmsMode.remove(chip.getNumber());
			}
			mRefreshCapabilitiesUI = true;
		}

		@Override
		public void afterTextChanged(Editable s) {
			String message = mRecipients.getText().toString();
			if (message.length() != 0) {
				// An Enter at the end is turned into "; ", which ends the entry as a chip.
				if (message.charAt(message.length() - 1) == '\n') {
					message = message.substring(0, message.length() - 1) + "; ";
					mRecipients.setText(message);
				}
			}

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			mPreviousTextSize = s != null ? s.toString().length() : 0;
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			mCurrentTextSize = s != null ? s.toString().length() : 0;

			// If the text becomes blank, the field and the chip list are both cleared.
			if (count != before) {
				if (mRecipients.getText().toString().trim().length() == 0) {
					mRecipients.setText("");
					mRecipientsList.clear();
					return;
				}
			}

			// On deletion, the chip that contains the cursor (start exclusive, end inclusive) is
			// removed whole. Only the first match is handled.
			if (mPreviousTextSize > mCurrentTextSize) {
				int selStart = mRecipients.getSelectionStart();
				//Find spans contained that need to be removed
				for (RecipientChip r : mRecipientsList) {
					if (selStart > r.getStart() && selStart <= r.getEnd()) {
						// Deleting into the "To" chip restores the initial "To; " text instead of
						// removing it.
						if (r.getName().equals(mFirstSpanText)) {
							// avoid removing the first span
							mRecipientsEditText.setText(mInitialSpanToken);
							updateSpans(true);
						} else {
							// The chip's range is cut from the text, its selection and recipient
							// entry are dropped, the rollout is recomputed, the images are
							// redrawn, and the mode is re-evaluated with no capability data.
							String text = mRecipients.getText().toString();
							String part1 = text.substring(0, r.getStart());
							text = part1 + text.substring(r.getEnd(), text.length());
							mRecipients.setText(text);
							removeSelection(r.getNumber());
							removeRecipient(r);
							updateActionBarRolloutAndSubjectVisibility();

							updateSpans(true);
							mMessageComposerFragment.refreshedCapabilities();
						}
						break;
					}
				}
			} else {
				// On insertion, new separators are looked for and capabilities are checked again.
				if (mCurrentTextSize > mPreviousTextSize) {
					updateSpans(false);
					mMessageComposerFragment.checkCapabilities();
				}
			}
		}

		/**
		 * Scan the text after the last span for a new separator and rebuild the chip images when needed.
		 *
		 * @param forceUpdateImages always rebuild the chip images
         */
		private void updateSpans(boolean forceUpdateImages) {
			String text = mRecipients.getText().toString();
			boolean added = false;
			int i;

			// append a space for each separator not followed by one
			for (i = 0; i < text.length(); i++) {
				char c = text.charAt(i);
				if (c == ';' || c == ',') {
					// check if last character is a ;
					if (i == text.length() - 1) {	// the last char is a ;
						text = text + " ";
					} else {	// not the last char is a ";"
						if (text.charAt(i + 1) != ' ') {	// the char after the ';' is not a space
							text = text + " ";
						}
					}
				}
			}

			if (!TextUtils.isEmpty(text)) {
				// Only the text after the last chip is searched. The first separator there means a
				// new entry, and an empty entry is cut off at the last chip.
				int lastIndexSpan = getLastIndexSpan();
				new SpannableString(text);

				// Search for new spans.
				for (i = lastIndexSpan; i < text.length(); i++) {
					char c = text.charAt(i);

					if (c == ';' || c == ',') {
						// drop an empty entry
						if (text.substring(lastIndexSpan, i).trim().length() == 0) {
							text = text.substring(0, lastIndexSpan);
						}
						added = true;
						break;
					}
				}
			} else {
				SpannableString ss = new SpannableString("");
				mRecipients.setText(ss);
			}

			// The images are rebuilt only for a new entry or when forced, and only then does the
			// adjusted text reach the field.
			if (added || forceUpdateImages) {
				updateAllImageSpan(text);
			}
		}

		private void updateAllImageSpan(String text) {
			// Each segment that ends in a separator becomes a chip covering the segment and the
			// separator. "name|number" splits at the last '|'; otherwise the segment is both name
			// and number. Text after the last separator stays plain.
			List<RecipientChip> newRecipientsList = new ArrayList<>();
			SpannableStringBuilder ss = new SpannableStringBuilder(text);
			RecipientChip recipient;
			int pos = 0;
			int removed = 0;
			for (int i = 0; i < text.length(); i++) {
				char c = text.charAt(i);

				if (c == ';' || c == ',') {
					// A leading space after the previous separator is not part of the chip.
					if (text.charAt(pos) == ' ') {
						pos++;
					}

					String contactValue = text.substring(pos, i);
					String name, number;
					if (contactValue.contains("|")) {
						name = contactValue.substring(0, contactValue.lastIndexOf("|"));
						number = contactValue.substring(contactValue.lastIndexOf("|") +1, contactValue.length());
					} else {
						name = contactValue;
						number = contactValue;
					}
					// Positions are shifted left by the characters already deleted as duplicates.
					recipient = new RecipientChip(name, number, pos - removed, i + 1 - removed);
					// A duplicate number is deleted from the builder, and its length is added to
					// removed. A 10 character duplicate makes every later chip start 10 earlier.
					if (!alreadyContains(newRecipientsList, recipient.getNumber())) {
						if (hasSelection(recipient.getNumber())) {
							recipient.setSelected(true);
						} else {
							recipient.setSelected(false);
						}
						newRecipientsList.add(recipient);
						TextPaint paint = mRecipients.getPaint();

						Boolean sms = mContactsSmsMode.get(recipient.getNumber());
						// A number with no SMS flag is drawn in the SMS style.
						sms = sms != null ? sms : true;

						Bitmap chip;
						if (recipient.isSelected()) {
							chip = createSelectedChip(recipient.getName(), paint, sms);
						} else {
							chip = createUnselectedChip(recipient.getName(), paint, sms);
						}
						ImageSpan is = new ImageSpan(MessageComposerFragment.this.getActivity(), chip);
						ss.setSpan(is, pos - removed, i + 1 - removed, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					} else {
						//We already have this number, remove it.
						ss.delete(pos - removed, i + 1 - removed);
						removed += i + 1 - pos;
					}
					pos = i + 1;
				}
			}

			// The rebuilt list replaces the old one, and the cursor moves to the end of the new
			// text.
			mRecipientsList = newRecipientsList;
			mRecipients.setText(ss);
			//Move the cursor to the end
			int cursorPos = mRecipients.getText().toString().length();
			mRecipients.setSelection(cursorPos);
			// The capabilities controller is told the current share filter once chips exist.
			if (!mRecipientsList.isEmpty()) {
				mCapabilitiesController.setShareFilter(getShareFilter());
			}
		}

		private boolean alreadyContains(List<RecipientChip> recipients, String number) {
			boolean alreadyContains = false;
			// The first entry is skipped, and only valid numbers are compared with
			// URIUtils.compare, so an invalid number never counts as a duplicate.
			List<RecipientChip> recipentChips = new ArrayList<>(recipients);
			//Remove first span
			if (recipentChips.size() > 0) {
				recipentChips.remove(0);
			}
			if (PhoneNumberUtils.isValidNumber(number)) {
				for (RecipientChip r : recipentChips) {
					if (PhoneNumberUtils.isValidNumber(r.getNumber())) {
						if (URIUtils.compare(new URI(r.getNumber()), new URI(number))) {
							alreadyContains = true;
						}
					}
				}
			}
			return alreadyContains;
		}

		/**
		 * Return the position after the last end of the spans in the editText
		 */
		private int getLastIndexSpan() {
			// Returns the largest chip end plus 1 to step over the space after the separator; "To;
			// " gives 3+1=4. With no chips it returns 0.
			int pos = 0;

			for (RecipientChip r : mRecipientsList) {
				if (r.getEnd() > pos) {
					pos = r.getEnd();
				}
			}

			if (pos != 0) {
				pos += 1;
			}

			return pos;
		}

		/**
		 * Draw an unselected recipient chip into a bitmap.
		 */
		private Bitmap createUnselectedChip(String name, TextPaint paint, boolean sms) {
			final int height = mChipHeight; // px;
			int iconWidth = 0;
			float[] widths = new float[1];
			paint.getTextWidths(" ", widths);

			// The "To" chip is drawn as plain text with no background.
			boolean isFirstChip = false;
			if (name.equals(mFirstSpanText)) {
				isFirstChip = true;
			}

			CharSequence ellipsizedText = ellipsizeText(name, paint,
					calculateAvailableWidth(false) - iconWidth - widths[0]);

			final int width = Math.max(0, (int) Math.floor(paint.measureText(ellipsizedText, 0, ellipsizedText.length())) + 2 * mChipPadding + iconWidth);

			final Bitmap tmpBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

			Canvas canvas = new Canvas(tmpBitmap);
			TypedValue tv = new TypedValue();
            // SMS recipients use the SMS background and text colour attributes, and others use the
            // composer ones. A missing background logs a warning and leaves the bitmap blank.
            getActivity().getTheme().resolveAttribute(sms ? R.attr.recipientChipSmsBackground :
                    R.attr.inputComposerBackground, tv, true);
            Drawable background = getActivity().getResources().getDrawable(tv.resourceId);
			if (background != null) {
				if (!isFirstChip) {
					background.setBounds(0, 0, width, height);
					background.draw(canvas);
				}
				TypedValue tvColor = new TypedValue();
                mActivity.getTheme().resolveAttribute(sms ? R.attr.recipientChipSmsTextColor :
                        R.attr.composerSpanTextColor, tvColor, true);
				paint.setColor(MessageComposerFragment.this.getActivity().getResources().getColor(tvColor.resourceId));
				canvas.drawText(ellipsizedText, 0, ellipsizedText.length(), mChipPadding,
						getTextYOffset((String) ellipsizedText, paint, height), paint);

			} else {
				ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "Unable to draw a " +
						"background for the chips as it was never set");
			}
			return tmpBitmap;
		}

		/**
		 * Draw a selected recipient chip into a bitmap.
		 */
		private Bitmap createSelectedChip(String name, TextPaint paint, boolean sms) {
			final int height = mChipHeight; // px;
			int iconWidth = 0;
			float[] widths = new float[1];
			paint.getTextWidths(" ", widths);

			CharSequence ellipsizedText = ellipsizeText(name, paint,
					calculateAvailableWidth(false) - iconWidth - widths[0]);

			final int width = Math.max(0, (int) Math.floor(paint.measureText(ellipsizedText, 0,
					ellipsizedText.length()))
					+ 2 * mChipPadding + iconWidth);

			final Bitmap tmpBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

			Canvas canvas = new Canvas(tmpBitmap);
			TypedValue tv = new TypedValue();
            getActivity().getTheme().resolveAttribute(sms ? R.attr.recipientChipSmsBackground :
                    R.attr.inputComposerSelectedBackground, tv, true);
            Drawable background = getActivity().getResources().getDrawable(tv.resourceId);
			if (background != null) {
				// Selected chips use the selected background and white text; SMS chips keep the
				// SMS background.
				if (!name.equals(mFirstSpanText)) {
					background.setBounds(0, 0, width, height);
					background.draw(canvas);
				}

				paint.setColor(MessageComposerFragment.this.getActivity().getResources().getColor(R.color.white));
				canvas.drawText(ellipsizedText, 0, ellipsizedText.length(), mChipPadding,
						getTextYOffset((String) ellipsizedText, paint, height), paint);
			} else {
				ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "Unable to draw a " +
						"background for the chips as it was never set");
			}
			return tmpBitmap;
		}

		/**
		 * Handle ellipsizing the text.
		 */
		private CharSequence ellipsizeText(CharSequence text, TextPaint paint,
										   float maxWidth) {
			paint.setTextSize(mChipFontSize);
			return TextUtils.ellipsize(text, paint, maxWidth, TextUtils.TruncateAt.END);
		}

		private float calculateAvailableWidth(boolean pressed) {
			return mRecipients.getWidth() - mRecipients.getPaddingLeft() - mRecipients.getPaddingRight()
					- (2 * mChipPadding);
		}

		/**
		 * Get the baseline for the text, above the bottom padding.
		 */
		private float getTextYOffset(String text, TextPaint paint, int height) {
			return height - mTextPaddingBottom;
		}

		public void addSelection(String number) {
			mSelectedNumbers.add(number);
		}

		public void removeSelection(String number) {
			// Removing a selection also updates the add/remove button.
			if (mSelectedNumbers.contains(number)) {
				mSelectedNumbers.remove(number);
			}
			checkSelectedChips();
		}

		public void clearSelections() {
			mSelectedNumbers.clear();
		}

		public boolean hasSelection(String number) {
			return mSelectedNumbers.contains(number);
		}

		public List<String> getSelections() {
			return mSelectedNumbers;
		}

		/**
		 * Writes every chip, "To" included, back as "name|number; ", then appends the trimmed text
		 * after the last separator. Setting "" first clears the list through the blank check, and
		 * the new text is then parsed into fresh chips.
		 */
		public void updateSpanList() {
			String lastNumber = "";
			String text = mRecipientsEditText.getText().toString();
			int last = text.lastIndexOf(";");
			int lastIndexSpan = text.lastIndexOf(",");

			if (last > lastIndexSpan) {
				lastIndexSpan = last;
			}

			if (lastIndexSpan > 0) {
				lastNumber = text.substring(lastIndexSpan + 1, text.length());
			}

			List<RecipientChip> copyR = new ArrayList<>(mRecipientsList);
			mRecipients.setText("");
			text = "";
			for(RecipientChip chip : copyR) {
				text+=chip.getName() + "|" + chip.getNumber() + "; ";
			}
			text+=lastNumber.trim();
			mRecipientsList.clear();
			mRecipients.setText(text);
		}
	}

	/**
	 * One chip in the recipients text. The range runs from its start up to and including the
	 * separator, and the end is exclusive.
	 */
	private class RecipientChip {
		private String mName;
		private String mNumber;
		private int mStart;
		private int mEnd;
		private boolean mSelected;

		public RecipientChip(String name, String number, int start, int end) {
			mName = name;
			// The number is stored in international format, so later comparisons use the
			// normalized form.
			mNumber = PhoneNumberUtils.toInternationalFormat(number);
			mStart = start;
			mEnd = end;
			mSelected = false;
		}

		public String getName() {
			// Returns the name without surrounding spaces, so the comparisons with the "To" label
			// and with contact names are not thrown off by spacing.
			return mName.trim();
		}

		public String getNumber() {
			return mNumber;
		}

		public int getStart() {
			return mStart;
		}

		public int getEnd() {
			return mEnd;
		}

		public void setSelected(boolean selected) {
			mSelected = selected;
		}

		public boolean isSelected() {
			return mSelected;
		}

	}

	/**
	 * Watches the message field: it records where the cursor should go, updates the send button
	 * look on every change, and replaces emoticon codes with images at chat balloon size.
	 */
	private class InputTextChangeObserver implements TextWatcher {
		private FontEditText mInputMessage;
		private int mCursorIndex;
		private String mPreviousText;

		public InputTextChangeObserver(FontEditText inputMessage) {
			mInputMessage = inputMessage;
			mPreviousText = mInputMessage.getText().toString().trim();
			mCursorIndex = inputMessage.getSelectionStart();
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			mPreviousText = (s != null ? s.toString().trim() : null);
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Typing
			if (!mPreviousText.equals(s.toString().trim())) {
				// The cursor target is set just after the inserted text, and only when the content
				// changed.
				mCursorIndex = start + count;
			}
			updateSendButtonState();
		}

		@Override
		public void afterTextChanged(Editable s) {
			String currentText = s.toString().trim();
			// Replace emoticons
			if (!mPreviousText.equals(currentText)) {
				// Reset index if it gets out of bounds
				if (mCursorIndex > currentText.length()) {
					mCursorIndex = currentText.length();
				}

				// Replaced text is set with the cursor restored at its clamped position.
				SpannableString newText = EmoticonManager.getInstance(mActivity).replaceEmoticonsWithImagesOnText(
                        mActivity, mPreviousText, currentText, R.dimen.emoticon_chat_balloon, false);
				if (newText != null) {
					mInputMessage.clearComposingText();
					mInputMessage.setText(newText);
					mInputMessage.setSelection(mCursorIndex);
				}
			}
		}
	}
}
