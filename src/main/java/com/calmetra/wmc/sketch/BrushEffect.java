/*
 * Holds one brush option for the sketch UI: a display name, a preview drawable, its Sketch.BUTTONS
 * type and the drawable used as the brush stamp. The one-argument constructor defaults to the
 * normal camera-effect preview and the BRUSH type. Only the four-argument constructor sets the
 * stamp, which otherwise stays 0.
 */
package com.calmetra.wmc.sketch;

import com.calmetra.wmc.sketch.ui.Sketch;

import pt.vodafone.ephoneonenet.R;

public class BrushEffect {

    /* Brush Effect Name */
    private String mEffectName;

    /* Brush Effect Preview Reference */
    private int mEffectPreviewReference;

    /* Brush Effect type regarding BUTTONS type */
    private Sketch.BUTTONS mEffectType;

    /* Brush Effect brush resource reference */
    private int mEffectBrushReference;

    /**
     * Constructor
     */
    public BrushEffect(final String effectName) {
        this.mEffectName = effectName;
        this.mEffectPreviewReference = R.drawable.camera_effect_normal;
        this.mEffectType = Sketch.BUTTONS.BRUSH;
    }

    public BrushEffect(final String effectName, final int effectPreview,
                       final Sketch.BUTTONS effectType) {
        this.mEffectName = effectName;
        this.mEffectPreviewReference = effectPreview;
        this.mEffectType = effectType;
    }

    public BrushEffect(final String effectName, final int effectPreview,
                       final Sketch.BUTTONS effectType, final int effectBrush) {
        this.mEffectName = effectName;
        this.mEffectPreviewReference = effectPreview;
        this.mEffectType = effectType;
        this.mEffectBrushReference = effectBrush;
    }

    public String getEffectName() {
        return mEffectName;
    }

    public void setEffectName(final String effectName) {
        this.mEffectName = effectName;
    }

    public int getEffectReference() {
        return mEffectPreviewReference;
    }

    public void setEffectReference(final int effectReference) {
        this.mEffectPreviewReference = effectReference;
    }


    public Sketch.BUTTONS getEffectType() {
        return mEffectType;
    }

    public void setEffectType(final Sketch.BUTTONS effectType) {
        this.mEffectType = effectType;

    }


    /**
     * Returns 0 unless the four-argument constructor or the int overload of setEffectType has set
     * it; Brush draws nothing for a resource id of 0.
     */
    public int getEffectBrush() {
        return mEffectBrushReference;
    }

    /**
     * This int overload writes the stamp reference that getEffectBrush returns, not the type.
     */
    public void setEffectType(final int effectBrush) {
         this.mEffectBrushReference = effectBrush;
    }
}
