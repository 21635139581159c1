package com.calmetra.wmc.components;

import android.text.InputFilter;
import android.text.Spanned;
import android.widget.EditText;

/**
 * Information presented to the user when there are restrictions to the amount of characters a user can type
 */
public class InteractiveLengthFilter implements InputFilter {
    
    private boolean mWarnSent = false;
    private int mMax;
    private EditText mEditText;
    private ILengthFilterCallback mCallback;
    private int mLastEndIndex;
    private int mLastLength = 0;

    public InteractiveLengthFilter(int max, EditText editText, ILengthFilterCallback callback) {
        mMax = max;
        mEditText = editText;
        mCallback = callback;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // Cut the string to the max allowed size
        int keep = mMax - (dest.length() - (dend - dstart));
        CharSequence result;
        if (keep <= 0) {
            result = "";
        }
        else if (keep >= end - start) {
            // Null tells the framework to accept the source unchanged, while "" rejects it.
            result = null; // keep original
        }
        else {
            keep += start;
            // Step back so a surrogate pair is never split in half.
            if (Character.isHighSurrogate(source.charAt(keep - 1))) {
                --keep;
            }
            result = source.subSequence(start, keep);
        }
        // Send the warning only when the maximum limit is reached
        int count = end - mLastEndIndex;
        int currentLength = count + (mEditText != null ? mEditText.getText().length() : 0);
        // The warning fires once per crossing: when above max, or at max on two calls in a row. It
        // re-arms once the length drops below max.
        if (currentLength >= mMax) {
            if (currentLength > mMax || currentLength == mLastLength) {
                if (!mWarnSent) {
                    if (mCallback != null) {
                        mCallback.onLengthExceeded();
                    }
                    mWarnSent = true;
                }
            }
        }
        else {
            mWarnSent = false;
        }
        // Save the last state
        mLastEndIndex = end;
        mLastLength = currentLength;
        return result;
    }
}
