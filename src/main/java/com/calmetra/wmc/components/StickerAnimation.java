package com.calmetra.wmc.components;

import android.app.Activity;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;

/**
 * Animation a new sticker enters a chat with: it grows from half its size past its full size and
 * settles, fading in.
 */
public class StickerAnimation extends AnimationSet {

    private static final long DURATION = 600;

    public StickerAnimation(Activity activity) {
        super(false);
        ScaleAnimation scale = new ScaleAnimation(0.5f, 1f, 0.5f, 1f, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        scale.setInterpolator(new OvershootInterpolator(3f));
        scale.setDuration(DURATION);
        addAnimation(scale);

        AlphaAnimation alpha = new AlphaAnimation(0f, 1f);
        alpha.setDuration(DURATION / 2);
        addAnimation(alpha);
    }
}
