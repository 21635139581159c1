package com.calmetra.wmc.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.List;

/**
 * A TextView that ellipsizes the string at the last fit character. Also notifies a list of {@link EllipsizeListener}
 * implementing classes when its ellipsis state has changed.
 */
public class EllipsizingTextView extends FontTextView {
    /**
     * The trailing space is part of the ellipsis, and its measured width is reserved at the end of
     * the text.
     */
    private static final String ELLIPSIS = "... ";

    /**
     * Notifies implementers whenever the view changes its ellipsized state
     */
    public interface EllipsizeListener {
        void ellipsizeStateChanged(boolean ellipsized);
    }

    /**
     * Listeners are notified in the order they were added. A null listener is rejected.
     */
    private final List<EllipsizeListener> ellipsizeListeners = new ArrayList<EllipsizeListener>();

    /**
     * mTextChanged and fullText have no initializer: TextView's constructor sets the text, through
     * onTextChanged, before this class's initializers run, and these would discard it.
     */
    private boolean mTextChanged;
    private boolean isEllipsized;
    private boolean isStale;
    /**
     * Set while resetText writes the truncated text, so onTextChanged does not replace fullText
     * with it.
     */
    private boolean programmaticChange;
    private SpannableStringBuilder fullText;
    private SpannableStringBuilder workingText = new SpannableStringBuilder();
    private int maxLines = 1;
    /**
     * The orientation at construction. onDraw compares it with the current one and recomputes the
     * ellipsis after a rotation.
     */
    private int mOrientation = -1;

    // Variables for getting and setting the line spacing. These incorporate
    // any TextView tags for line spacing.
    private float lineSpacingMultiplier = 1.0f;
    private float lineAdditionalVerticalPadding = 0.0f;

    public EllipsizingTextView(Context context) {
        super(context);
        mOrientation = context.getResources().getConfiguration().orientation;
    }

    public EllipsizingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mOrientation = context.getResources().getConfiguration().orientation;
    }

    public EllipsizingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mOrientation = context.getResources().getConfiguration().orientation;
    }

    public void addEllipsizeListener(EllipsizeListener listener) {
        if (listener == null) {
            throw new NullPointerException();
        }
        ellipsizeListeners.add(listener);
    }

    public void removeEllipsizeListener(EllipsizeListener listener) {
        ellipsizeListeners.remove(listener);
    }

    public boolean isEllipsized() {
        return isEllipsized;
    }

    @Override
    public void setMaxLines(int maxLines) {
        super.setMaxLines(maxLines);
        // Kept locally because getMaxLines returns this copy and setWorkingText reads it. A value
        // of -1 disables truncation. The working text is recomputed for the new limit, as for new
        // text.
        this.maxLines = maxLines;
        isStale = true;
        mTextChanged = true;
    }

    @Override
    public int getMaxLines() {
        return maxLines;
    }

    @Override
    public void setLineSpacing(float add, float mult) {
        // Kept so createWorkingLayout measures with the same spacing the view draws with.
        this.lineAdditionalVerticalPadding = add;
        this.lineSpacingMultiplier = mult;
        super.setLineSpacing(add, mult);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int before, int after) {
        super.onTextChanged(text, start, before, after);
        if (!programmaticChange) {
            isStale = true;
            mTextChanged = textChanged(text);
            fullText = new SpannableStringBuilder(text);
        }
    }

    private boolean textChanged(CharSequence newText) {
        if (fullText == null) {
            return newText == null ? false : true;
        } else {
            // True only when the content differs. Re-setting identical text or null does not
            // recompute the ellipsis.
            return newText == null || fullText.toString().equals(newText.toString()) ? false : true;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Truncation is computed lazily at draw time. super.setEllipsize bypasses this class's
        // no-op override and turns off the built-in ellipsis.
        if (isStale || mOrientation != getContext().getResources().getConfiguration().orientation) {
            super.setEllipsize(null);
            resetText();
        }
        super.onDraw(canvas);
    }

    private void resetText() {
        boolean notifyListeners = false;
        boolean updateOnOrientationChange = false;
        // The working text is recomputed only on a content, line limit or orientation change.
        if (mTextChanged) {
            notifyListeners = setWorkingText();
        } else if (getContext() != null) {
            int orientation = getContext().getResources().getConfiguration().orientation;
            if (mOrientation != orientation) {
                updateOnOrientationChange = true;
                mOrientation = orientation;
                notifyListeners = setWorkingText();
            }
        }

        try {
            programmaticChange = true;
            // The ellipsis is appended only when the text was just recomputed and truncated. A
            // trailing ImageSpan may first be cut at its start.
            if ((mTextChanged || updateOnOrientationChange) && isEllipsized && workingText.length() > 0) {
                ImageSpan[] spans = workingText.getSpans(0, workingText.length(), ImageSpan.class);
                if (spans.length > 0) {
                    ImageSpan findSpan = spans[spans.length - 1];
                    int lastIndex = fullText.getSpanEnd(findSpan);
                    if (lastIndex > workingText.length()) {
                        workingText = new SpannableStringBuilder(workingText.subSequence(0, workingText.getSpanStart(findSpan)));
                    }
                }
                workingText.append(ELLIPSIS);
            }

            // setText is skipped when nothing changed, which avoids another onTextChanged and
            // layout pass.
            if (!workingText.equals(getText())) {
                setText(workingText);
            }
        } finally {
            programmaticChange = false;
        }
        isStale = false;
        mTextChanged = false;
        // Listeners are told whenever the ellipsized state changes, in either direction.
        if (notifyListeners) {
            for (EllipsizeListener listener : ellipsizeListeners) {
                listener.ellipsizeStateChanged(isEllipsized);
            }
        }
    }

    /**
     * Calculates and sets the workingText to the text that will fill the view with maxLines if ellipsized or the full
     * text if not.
     *
     * @return true if the ellipsized state changed and listeners need to be notified.
     */
    private boolean setWorkingText() {
        boolean notifyListeners = false;
        boolean wasEllipsized = isEllipsized;
        int maxLines = this.getMaxLines();
        // workingText equals fullText here, which getElipsisStart relies on when it has no layout.
        workingText = fullText;
        isEllipsized = false;
        if (maxLines != -1) {
            int ellipsizeStart = getElipsisStart();
            // -1 (the text fits), 0, or an offset at or past the end all leave the full text
            // untruncated.
            if (ellipsizeStart > 0 && ellipsizeStart < fullText.length()) {
                workingText = new SpannableStringBuilder(fullText.subSequence(0, ellipsizeStart));
                if (!wasEllipsized) {
                    notifyListeners = true;
                }
                isEllipsized = true;
            }
        }
        return notifyListeners || wasEllipsized != isEllipsized;
    }

    /**
     * Returns -1 when the text fits, otherwise the offset where the ellipsis begins.
     */
    private int getElipsisStart() {
        int width = getTextWidth();
        Layout layout;
        // Check if layout already exists, because it's possible that it
        // contains ImageSpan and it's faster
        // when it's reused
        if (getLayout() != null) {
            layout = getLayout();
        } else {
            layout = createWorkingLayout(fullText);
        }
        int lineCount = layout.getLineCount();
        // The text fits only when it needs no more lines than allowed.
        if (lineCount <= maxLines) {
            // This means the text fitted and there is no need for ellipsize
            return -1;
        }

        // The x position where the ellipsis must start, e.g. a width of 300 minus a 24 px ellipsis
        // gives 276.
        float ellipsisStartX = width - this.getPaint().measureText(ELLIPSIS);

        if (getLayout() == null) {
            layout = createWorkingLayout(workingText);
            int charPosition = 0;
            // Iterate each character of the workingText and try to get its X
            // position in order to look
            // for the character that fits inside the view width
            for (int i = 0; i < workingText.length(); i++) {
                float line = layout.getPrimaryHorizontal(i);

                // Check how much width left after adding this character
                float left = ellipsisStartX - line;
                // When there is no space left, stop before this character
                if (left <= 0) {
                    // Stops one character before the one that crosses the limit.
                    return charPosition - 1;
                }
                // When character position is 0, so it's possible to be first
                // character of next line so take the width of previous
                // character
                if (line == 0 && i > 0) {
                    ellipsisStartX -= layout.getPrimaryHorizontal(i - 1);
                }
                charPosition++;
            }

            return charPosition;

        } else {
            // Offset on the last allowed line closest to the ellipsis start. It indexes the whole
            // text.
            return getLayout().getOffsetForHorizontal(maxLines - 1, ellipsisStartX);
        }

    }

    private int getTextWidth() {
        // Each side subtracts the compound drawable padding even when that side has no drawable.
        return getWidth() - getPaddingLeft() - getPaddingRight() - getDrawableLeft() - getDrawableRight();
    }

    private int getDrawableLeft() {
        return getDrawableSize(0);
    }

    private int getDrawableRight() {
        return getDrawableSize(2);
    }

    /**
     * @param position
     *            Code constant indicating the position of the drawable
     */
    private int getDrawableSize(int position) {
        int size;
        // getCompoundDrawables orders the array left, top, right, bottom, so 0 is left and 2 is
        // right.
        if (getCompoundDrawables().length > 0 && getCompoundDrawables()[position] != null) {
            Rect bounds = getCompoundDrawables()[position].getBounds();
            size = (bounds.right - bounds.left) + getCompoundDrawablePadding();
        } else {
            size = getCompoundDrawablePadding();
        }
        return size;
    }

    /**
     * Creates layout from workingText
     *
     * @param workingText
     */
    public Layout createWorkingLayout(CharSequence workingText) {
        // The width here excludes only padding, not drawables, unlike getTextWidth.
        return new StaticLayout(workingText, getPaint(), getWidth() - this.getPaddingLeft() - this.getPaddingRight(),
                Layout.Alignment.ALIGN_NORMAL, lineSpacingMultiplier, lineAdditionalVerticalPadding, false);
    }

    /**
     * Kept as a no-op so XML or callers cannot turn on the built-in ellipsis, which would compete
     * with the one drawn in onDraw.
     */
    @Override
    public void setEllipsize(TextUtils.TruncateAt where) {
        // Ellipsize is handled in draw method, so drawing method should set
        // textList
        // Ellipsize in other way cause then view is showing only "..." chars.
        // Layout should not return null when setting this property
    }
}
