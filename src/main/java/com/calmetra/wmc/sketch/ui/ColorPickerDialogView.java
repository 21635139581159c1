/*
 * Builds the content of a color picker dialog: a grid of preset swatches, a ColorPicker view, and
 * saturation and brightness seek bars. getView inflates the layout on each call and restores the
 * seek bar positions saved from earlier use. It also replaces the ColorPicker with a new one that
 * carries the last selected color. Swatch clicks set the picker's color, and seek bar moves map
 * progress to the range 0 to 1 before passing it to the current picker.
 */
package com.calmetra.wmc.sketch.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.calmetra.wmc.sketch.components.ColorPicker;
import com.calmetra.wmc.utils.Utils;

import pt.vodafone.ephoneonenet.R;

public class ColorPickerDialogView extends View {

    private Context context = null;
    /**
     * Replaced on every getView call. setColor and the listeners read this field, so they act on
     * the newest picker.
     */
    private ColorPicker mColorPicker = null;
    private SeekBar mSbSaturation,
            mSbBrightness;
    private View mLayoutBase;

    /**
     * Integer.MAX_VALUE means no progress has been recorded yet. Any other value is reapplied to
     * the seek bar on the next getView call.
     */
    private int mSaturationLastProgress = Integer.MAX_VALUE,
            mBrightnessLastProgress = Integer.MAX_VALUE;

    private final float maxSaturation = 1, maxBrightness = 1;

    /**
     * Swatch size and margin in dp, converted to pixels in createColorList.
     */
    private float COLOR_LIST_WIDTH = 30, COLOR_LIST_HEIGHT = 30, COLOR_LIST_MARGIN = 3;

    public ColorPickerDialogView(Context context) {
        super(context);

        this.context = context;

        mColorPicker = new ColorPicker(context);
    }

    public ColorPickerDialogView(Context context, int color) {
        super(context);

        this.context = context;

        mColorPicker = new ColorPicker(context);
        // Set before any getView call; getView copies the selected color into the picker it
        // creates.
        setColor(color);
    }

    public void setColor(int color) {
        mColorPicker.setColor(color);
    }

    @SuppressWarnings("unused")
	public int getSelectedColor() {
        // Returns whatever the current picker holds, which after getView is the newly created one.
        return mColorPicker.getSelectedColor();
    }

    public View getView() {
        // Layout Base
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mLayoutBase = inflater.inflate(R.layout.sketch_color_picker, null);

        LinearLayout colorPickerBase = (LinearLayout) mLayoutBase.findViewById(R.id.color_picker_base);

        mSbSaturation = (SeekBar) mLayoutBase.findViewById(R.id.sb_saturation);
        mSbBrightness = (SeekBar) mLayoutBase.findViewById(R.id.sb_brightness);

        LinearLayout ll_colorList = (LinearLayout) mLayoutBase.findViewById(R.id.ll_colorList);
        createColorList(ll_colorList);

        // Progress is restored before the listeners are attached below, so these calls reach no
        // listener and the picker receives only the color.
        if (mSaturationLastProgress != Integer.MAX_VALUE) {
            mSbSaturation.setProgress(mSaturationLastProgress);
        }

        if (mBrightnessLastProgress != Integer.MAX_VALUE) {
            mSbBrightness.setProgress(mBrightnessLastProgress);
        }

        // The selection is read before the picker is replaced, so it carries over into the new
        // dialog content.
        int lastColor = mColorPicker.getSelectedColor();

        // A new instance is needed because a view can have only one parent, and after the first
        // call the old picker sits in the earlier layout.
        mColorPicker = new ColorPicker(context);
        mColorPicker.setColor(lastColor);

        colorPickerBase.addView(mColorPicker);

        mSbSaturation.setOnSeekBarChangeListener(mSaturationListener);
        mSbBrightness.setOnSeekBarChangeListener(mBrightnessListener);

        return mLayoutBase;
    }

    private void createColorList(LinearLayout ll_colorList) {
        // One params object with weight 1 is shared by all swatches, so they split each row
        // evenly.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int) Utils.convertDpToPixel(context, COLOR_LIST_WIDTH), (int) Utils.convertDpToPixel(context, COLOR_LIST_HEIGHT), 1);

        int margins = (int) Utils.convertDpToPixel(context, COLOR_LIST_MARGIN);
        lp.setMargins(margins, margins, margins, margins);

        // Each cell is a hex string without a leading '#'. Every cell is added to the single
        // LinearLayout in row order.
        String[][] hexColors = Utils.colors;

        for (int row = 0; row < hexColors.length; row++) {
            for (int column = 0; column < hexColors[row].length; ++column) {
                int color = Color.parseColor("#" + hexColors[row][column]);
                ImageButton imageButtonColor = new ImageButton(context);
                imageButtonColor.setBackgroundColor(color);
                // The tag keeps the hex string so the click handler can rebuild the color from it.
                imageButtonColor.setTag(hexColors[row][column]);
                imageButtonColor.setLayoutParams(lp);
                imageButtonColor.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        int color = Color.parseColor("#" + view.getTag());

                        // Goes through the field, so it updates whichever picker getView added
                        // last.
                        setColor(color);
                    }
                });

                ll_colorList.addView(imageButtonColor);
            }
        }
    }

    private SeekBar.OnSeekBarChangeListener mBrightnessListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Maps progress linearly to 0..1; with a max of 100, a progress of 50 gives 0.5. The
            // clamps below keep the value within 0 to 1.
            float brightness = (float) progress * (maxBrightness / seekBar.getMax());

            if (brightness > 1) {
                brightness = 1;
            }

            if (brightness < 0) {
                brightness = 0;
            }

            mColorPicker.setBrightness(brightness);

            // Saved so the next getView call can restore the bar to this position.
            mBrightnessLastProgress = progress;
        }
    };

    private SeekBar.OnSeekBarChangeListener mSaturationListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Uses the same linear mapping and clamping as the brightness bar; a progress of 25
            // out of 100 gives 0.25.
            float saturation = (float) progress * (maxSaturation / seekBar.getMax());

            if (saturation > 1) {
                saturation = 1;
            }

            if (saturation < 0) {
                saturation = 0;
            }

            mColorPicker.setSaturation(saturation);

            // Saved so the next getView call can restore the bar to this position.
            mSaturationLastProgress = progress;
        }
    };
}
