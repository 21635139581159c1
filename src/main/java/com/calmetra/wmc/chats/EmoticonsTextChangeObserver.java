package com.calmetra.wmc.chats;

import android.content.Context;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dortatra.wcl.sdk.sms.GsmCharset;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.chats.ui.BaseChatFragment;
import com.calmetra.wmc.components.Emoticon;
import com.calmetra.wmc.components.FontEditText;
import com.calmetra.wmc.components.FontTextView;
import com.calmetra.wmc.utils.EmoticonManager;
import com.calmetra.wmc.utils.Preferences;
import com.calmetra.wmc.utils.TrieSearchResult;

import java.io.ByteArrayOutputStream;

import pt.vodafone.ephoneonenet.R;

/**
 * Watches the message input, turns typed emoticon text into image spans, and removes a whole
 * emoticon when backspace hits part of it. In COUNT mode it also updates the SMS counter and the
 * send button.
 */
public class EmoticonsTextChangeObserver implements TextWatcher
{
	private static final String TAG = "EmoticonsTextChangeObserver";

	private Context mContext;

	private WatchMode mMode;

	private FontEditText mInputMessage;

	private int mCursorIndex;

	private String mPreviousText;

	private String mCurrentText;

	private EmoticonsCharCount mEmoticonsCount;

	/**
	 * COUNT requires mEmoticonsCount; only the COUNT constructors create it.
	 */
	private enum WatchMode
	{
		DEFAULT, COUNT
	}

	/**
	 * @param context
	 * @param inputMessage
	 */
	public EmoticonsTextChangeObserver(Context context, FontEditText inputMessage)
	{
		mInputMessage = inputMessage;
		// Trimmed here, but the first beforeTextChanged replaces it with the untrimmed text.
		mPreviousText = mInputMessage.getText().toString().trim();
		mCursorIndex = inputMessage.getSelectionStart();
		mContext = context;
		mMode = WatchMode.DEFAULT;
	}

	/**
	 * @param inputMessage
	 * @param smsCharCounter
	 * @param techSendButton
	 * @param techCurrent
	 */
	public EmoticonsTextChangeObserver(Context context, FontEditText inputMessage, TextView smsCharCounter,
			Button techSendButton, FontTextView techCurrent, boolean smsMode)
	{
		mInputMessage = inputMessage;
		mPreviousText = mInputMessage.getText().toString().trim();
		mCursorIndex = inputMessage.getSelectionStart();
		mContext = context;
		mMode = WatchMode.COUNT;
		mEmoticonsCount = new EmoticonsCharCount(smsCharCounter, techSendButton, techCurrent, smsMode);
	}

	/**
	 * @param baseChatFragment
	 * @param inputMessage
	 * @param smsCharCounter
	 * @param techSendButton
	 * @param techCurrent
	 */
	public EmoticonsTextChangeObserver(BaseChatFragment baseChatFragment, FontEditText inputMessage, TextView smsCharCounter,
			Button techSendButton, FontTextView techCurrent, boolean smsMode)
	{
		mInputMessage = inputMessage;
		mPreviousText = mInputMessage.getText().toString().trim();
		mCursorIndex = inputMessage.getSelectionStart();
		mContext = baseChatFragment.getActivity();
		// Only this constructor sets the fragment, so typing state is reported only by observers
		// built from a fragment.
		mBaseChatFragment = baseChatFragment;
		mMode = WatchMode.COUNT;
		mEmoticonsCount = new EmoticonsCharCount(smsCharCounter, techSendButton, techCurrent, smsMode);
	}

	/*
	 * (non-Javadoc)
	 * @see android.text.TextWatcher#afterTextChanged(android.text.Editable)
	 */
	@Override
	public void afterTextChanged(Editable s)
	{
		/**
		 * Check if we need to call setNewText
		 */
		if (!mPreviousText.equals(mCurrentText))
		{
			// After a delete the cursor can be on a wrong position; it shouldn't be greater than the text length.
			if (mCursorIndex > mCurrentText.length())
			{
				// Example: text shrank to 4 characters while the cursor was at 6, so the cursor
				// becomes 4.
				mCursorIndex = mCurrentText.length();
			}

			setNewText(mPreviousText, mCurrentText, mCursorIndex);

			// isTyping
			handleIsTyping();
		}

		/**
		 * Verifies if it's on count mode
		 */
		if (mMode == WatchMode.COUNT)
		{
			// Runs on every change, even when the text was left as it was.
			mEmoticonsCount.count(s);
		}
	}

	/**
	 * Handles the isTyping
	 */
	private void handleIsTyping()
	{
		if (mBaseChatFragment != null)
		{
			// mEmoticonsCount is never null here, because the constructor that sets the fragment
			// also creates it. Typing is reported only for non-empty text outside SMS mode.
			mBaseChatFragment.handleIsTyping((mCurrentText.length() > 0 && !mEmoticonsCount.mSmsMode));
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.text.TextWatcher#beforeTextChanged(java.lang.CharSequence, int, int, int)
	 */
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
		/**
		 * Reset previous text
		 */
		mPreviousText = s != null ? s.toString() : null;
		// Span bounds must be captured before the edit, because a deleted character can remove the
		// span.
		getLastEmoticonIndexesBeforeSelectionStart();
	}

	private BaseChatFragment mBaseChatFragment;

	private int emoStartCursorIndex, emoEndCursorIndex;

	/**
	 * Stores the bounds of the last ImageSpan returned in the 8 characters before the cursor, or
	 * -1/-1 if there is none. The 8 must match the window in fixEmoticonString.
	 */
	private void getLastEmoticonIndexesBeforeSelectionStart()
	{
		int startIndex = -1;
		int endIndex = -1;

		int selectionStart = mInputMessage.getSelectionStart();

		// Example: cursor 20 searches [12,20); cursor 5 searches [0,5).
		int newStartSelection = selectionStart - 8 > 0 ? selectionStart - 8 : 0;

		ImageSpan[] spans = mInputMessage.getText().getSpans(newStartSelection, selectionStart, ImageSpan.class);

		if (spans.length > 0)
		{
			startIndex = mInputMessage.getText().getSpanStart(spans[spans.length - 1]);
			endIndex = mInputMessage.getText().getSpanEnd(spans[spans.length - 1]);
		}
		emoStartCursorIndex = startIndex;
		emoEndCursorIndex = endIndex;
	}

	/*
	 * (non-Javadoc)
	 * @see android.text.TextWatcher#onTextChanged(java.lang.CharSequence, int, int, int)
	 */
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
		mCurrentText = s.toString();

		if (before > count)
		{
			/**
			 * Case I: the user pressed the backspace button. In that case, the user may have deleted part of an emoticon, so we
			 * need to verify that.The criteria to verify is:
			 * 
			 * <ul>
			 * <li>No text is selected and exactly one character was removed (if there's any text selected, the user is not
			 * pressing backspace to remove one character, he's pressing to delete the text.</li>
			 * <li>The text length is greater than 0</li>
			 * </ul>
			 */
			if (mInputMessage.getSelectionStart() != mInputMessage.getSelectionEnd() || (before - count) != 1)
			{
				mCursorIndex = start + count;
				handleIsTyping();
				mCurrentText = mPreviousText;
				return;
			}

			String str = mInputMessage.getText().toString();

			// Backspace that empties the field falls through to the plain cursor update.
			if (str.length() > 0)
			{
				MutableInteger _iPos = new MutableInteger(mInputMessage.getSelectionStart());
				// The cursor passed in is the post-delete position. fixEmoticonString moves it to
				// where the removed emoticon started.
				str = fixEmoticonString(mPreviousText, str, emoStartCursorIndex, emoEndCursorIndex, _iPos);
				mCurrentText = str;
				mCursorIndex = _iPos.value;
				return;
			}
		}

		/**
		 * Update the cursor's index if it has changed
		 */
		if (!mPreviousText.equals(mCurrentText))
		{
			// Cursor goes after the inserted text. Example: start 3 and count 2 give 5.
			mCursorIndex = start + count;
		}
	}

	/**
	 * Sets the sms mode
	 * 
	 * @param smsMode
	 */
	public void setSmsMode(boolean smsMode)
	{
		mEmoticonsCount.setSmsMode(smsMode);
	}

	/**
	 * Set the current sms ui
	 */
	public void setCountLayoutXms()
	{
		mEmoticonsCount.setCountLayoutXms();
	}

	/**
	 * Updates the char counter with a given text
	 * 
	 * @param text
	 */
	public void updateCharCounter(String text)
	{
		mEmoticonsCount.updateCharCounter(text);
	}

	/**
	 * EmoticonsCharCount
	 */
	private class EmoticonsCharCount
	{
		/**
		 * Remaining characters at or below this value make the counter visible.
		 */
		private final int N_XMS_MIN_CHARACTERS = 50;

		private TextView mSmsCharCounter;

		private Button mTechSendButton;

		private FontTextView mTechCurrent;

		private boolean mSmsMode;

		private EmoticonsCharCount(TextView smsCharCounter, Button techSendButton, FontTextView techCurrent, boolean smsMode)
		{
			mSmsCharCounter = smsCharCounter;
			mTechSendButton = techSendButton;
			mTechCurrent = techCurrent;
			mSmsMode = smsMode;
			updateCharCounter(mInputMessage.getText().toString());
		}

		/**
		 * Counts for this change
		 * 
		 * @param s
		 */
		private void count(Editable s)
		{
			TypedValue value = new TypedValue();

			if (s != null && s.length() > 0)
			{
				if (!mSmsMode)
				{
				}
			}

			if (mSmsMode)
			{
				updateCharCounter(s.toString());
			}

			// Restyles only at cursor 0 (send text off) or 1 (background and text on). Other
			// positions keep the previous style, so switching happens around the first character.
			if (mCursorIndex == 0 || mCursorIndex == 1)
			{
				if (mCursorIndex == 0)
				{
					mContext.getTheme().resolveAttribute(R.attr.buttonChatSendMessageTextColorOff, value, true);
					mTechSendButton.setTextAppearance(mContext, value.resourceId);
				}
				else
				{
					if (mSmsMode)
					{
						mContext.getTheme().resolveAttribute(R.attr.buttonChatSendMessageSms, value, true);
						mTechSendButton.setBackgroundResource(value.resourceId);
					}
					else
					{
						mContext.getTheme().resolveAttribute(R.attr.buttonChatSendMessageChat, value, true);
						mTechSendButton.setBackgroundResource(value.resourceId);
					}
					mContext.getTheme().resolveAttribute(R.attr.buttonChatSendMessageTextColorOn, value, true);
					mTechSendButton.setTextAppearance(mContext, value.resourceId);
				}

				mTechCurrent.setText(mSmsMode ? mContext.getString(R.string.dialog_sms) : mContext.getString(R.string.dialog_chat));

				mContext.getTheme().resolveAttribute(mSmsMode ? R.attr.textViewChatSendMessageSms : R.attr.textViewChatSendMessageChat,
						value, true);
				mTechCurrent.setTextAppearance(mContext, value.resourceId);
			}
		}

		/**
		 * Updates the char counter
		 * 
		 * @param text
		 */
		private void updateCharCounter(String text)
		{
			// Example with GSM text: 120 characters leave 40, so the counter is shown. 100
			// characters leave 60, so it is hidden unless there is more than one segment.
			if (getSmsCounter(text) <= N_XMS_MIN_CHARACTERS || getSmsCounterSegment(text) > 1)
			{
				mSmsCharCounter.setText(getSmsCounterText(text));
				mSmsCharCounter.setVisibility(View.VISIBLE);
			}
			else
			{
				mSmsCharCounter.setVisibility(View.GONE);
			}
		}

		private String getSmsCounterText(String text)
		{
			return getSmsCounter(text) + " (" + getSmsCounterSegment(text) + ")";
		}

		private int getSmsCounter(String text)
		{
			// Characters left in the current segment. Example: 200 GSM characters make 2 segments;
			// 200 % 153 = 47, so 106 remain. An exact multiple of the segment size gives 0.
			int smsCounter;
			int maxSingle = getSmsCounterSingleMax(text);
			int maxConcatenated = getSmsCounterConcatMax(text);

			if (getSmsCounterSegment(text) == 1)
			{
				smsCounter = maxSingle - text.length();
			}
			else
			{
				if (text.length() % maxConcatenated == 0)
				{
					smsCounter = 0;
				}
				else
				{
					smsCounter = maxConcatenated - text.length() % maxConcatenated;
				}
			}
			return smsCounter;
		}

		private int getSmsCounterSegment(String text)
		{
			int totalSegment;
			int maxSingle = getSmsCounterSingleMax(text);
			int maxConcatenated = getSmsCounterConcatMax(text);

			// Empty text counts as 1 segment. Example: 161 GSM characters give 161/153 = 1, plus 1
			// for the remainder of 8, making 2.
			if (text.length() <= maxSingle)
			{
				totalSegment = 1;
			}
			else
			{
				totalSegment = text.length() / maxConcatenated;

				if (text.length() % maxConcatenated != 0)
				{
					totalSegment++;
				}
			}
			return totalSegment;
		}

		private int getSmsCounterSingleMax(String text)
		{
			// GSM 03.38 limits: 160 septets or 70 UCS-2 characters per single SMS.
			return isGsm7bit(text) ? 160 : 70;
		}

		private int getSmsCounterConcatMax(String text)
		{
			// Concatenation headers reduce each segment to 153 or 67 characters.
			return isGsm7bit(text) ? 153 : 67;
		}

		/**
		 * Returns if the character can be decoded in GSM0338 or not
		 * 
		 * @param text
		 *            the text
		 * @return true if the character can be decoded, false other wise
		 */
		private boolean isGsm7bit(final String text)
		{
			// Outside AUTOMATIC input mode, text is always counted as 7-bit, whatever characters
			// it contains.
			return Preferences.getSmsInputmode() != ChatValues.SmsInputMode.AUTOMATIC ? true : GsmCharset.isEncodeableInGsm0338(text);
		}

		/**
		 * Sets the sms ui
		 */
		private void setCountLayoutXms()
		{
			String text = mInputMessage.getText().toString();

			// Unlike updateCharCounter, this only shows the counter and never hides it.
			if (getSmsCounter(text) <= N_XMS_MIN_CHARACTERS || getSmsCounterSegment(text) > 1)
			{
				mSmsCharCounter.setText(getSmsCounterText(text));
				mSmsCharCounter.setVisibility(View.VISIBLE);
			}
		}

		/**
		 * @param smsMode
		 *            the smsMode to set
		 */
		private void setSmsMode(boolean smsMode)
		{
			mSmsMode = smsMode;
		}
	}

	/**
	 * Sets the new text
	 * 
	 * @param oldText
	 *            the old text
	 * @param newText
	 *            the new text
	 * @param cursorIndex
	 *            the index
	 */
	private void setNewText(String oldText, String newText, int cursorIndex)
	{
		// Replaces emoticon text with images. A null result leaves the input untouched.
		SpannableString editedText = EmoticonManager.getInstance(mContext).replaceEmoticonsWithImagesOnText(mContext, oldText, newText,
				R.dimen.emoticon_chat_balloon, false);

		if (editedText != null)
		{
			// Drops the IME composing region before the whole text is replaced.
			mInputMessage.clearComposingText();
			mInputMessage.setText(editedText);
			// The replaced text can be shorter than the raw text, so the cursor is clamped to its
			// length.
			int index = cursorIndex > editedText.length() ? editedText.length() : cursorIndex;
			mInputMessage.setSelection(index);
		}
	}

	/**
	 * MutableInteger
	 */
	private class MutableInteger
	{
		/**
		 * Out-parameter carrying the cursor position back from fixEmoticonString.
		 */
		int					value;

		MutableInteger(int value)
		{
			this.value = value;
		}
	}

	/**
	 * Fixes the string
	 * 
	 * @param oldString
	 *            the old text
	 * @param newString
	 *            the new text
	 * @param selectionPos
	 *            the selection position
	 * @invisible
	 * @hide
	 * @return the fixed text
	 */
	private String fixEmoticonString(String oldString, String newString, int lastEmoticonStartIndexBeforeCursor,
			int lastEmoticonEndIndexBeforeCursor, MutableInteger selectionPos)
	{
		// Acts only when both strings are non-empty and text was removed. Otherwise newString is
		// returned unchanged.
		if (!TextUtils.isEmpty(oldString) && !TextUtils.isEmpty(newString) && newString.length() < oldString.length())
		{
			if (newString.equals(oldString))
			{
				return newString;
			}

			// The window is the 8 characters of the old text ending at the deleted character.
			// Example: cursor 10 after the delete searches old[3,11).
			int iStart = selectionPos.value + 1 - 8 > 0 ? selectionPos.value + 1 - 8 : 0; /* position to start search */
			int iEnd = selectionPos.value + 1; /* position to end search */

			// A span found before the edit widens the window to cover the whole emoticon.
			if (lastEmoticonStartIndexBeforeCursor != -1)
			{
				iStart = lastEmoticonStartIndexBeforeCursor;
			}

			if (lastEmoticonEndIndexBeforeCursor != -1 && lastEmoticonEndIndexBeforeCursor > iEnd)
			{
				iEnd = lastEmoticonEndIndexBeforeCursor; 
			}

			if (iStart < 0)
			{
				iStart = 0;
			}

			if (iEnd > oldString.length())
			{
				iEnd = oldString.length();
			}

			TrieSearchResult<Emoticon> objPos = null;

			// Guards substring, which throws when start is greater than end.
			if (iStart <= iEnd)
			{
				objPos = EmoticonManager.getInstance(WmcApplication.getContext()).findLastEmoticonPosition(oldString.substring(iStart, iEnd));
			}

			if (objPos != null)
			{
				// Text starting at the window is left as deleted when hasLink reports a link
				// there.
				if (iStart >= 0 && iStart < newString.length() && EmoticonManager.getInstance(WmcApplication.getContext()).hasLink(newString, iStart))
				{
					return newString;
				}

				// The result indexes are relative to the window, so iStart converts them to
				// positions in the old text.
				int newStartIndex = iStart + objPos.getStartIndex();
				int newEndIndex = newStartIndex + (objPos.getEndIndex() - objPos.getStartIndex());

				if (newEndIndex > oldString.length())
				{
					newEndIndex = oldString.length();
				}
				// The old text already contains the deleted character, so cutting the whole
				// emoticon from it also covers that character.
				byte[] tmp1 = oldString.substring(0, newStartIndex).getBytes();
				byte[] tmp2 = oldString.substring(newEndIndex, oldString.length()).getBytes();

				// old text with the whole emoticon removed
				ByteArrayOutputStream bos = new ByteArrayOutputStream(tmp1.length + tmp2.length);
				bos.write(tmp1, 0, tmp1.length);
				bos.write(tmp2, 0, tmp2.length);
				tmp1 = bos.toByteArray();

				if (tmp1.length == 0)
				{
					// Nothing is left, so the cursor goes to 0 with an empty string.
					selectionPos.value = 0;
					return new String();
				}
				// Cursor lands where the removed emoticon started.
				selectionPos.value = newStartIndex;
				return new String(bos.toByteArray());
			}
		}

		return newString;
	}
}
