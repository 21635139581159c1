/*
 * Models a HEADER group entry whose children come from GroupSetting and which is shown only when
 * it has an id.
 */
package com.calmetra.wmc.settings.entities;

import android.text.TextUtils;

/**
 * Setting model for grouping settings.
 *
 */
public class HeaderSetting extends GroupSetting {
    
    public HeaderSetting() {
        super(SettingType.HEADER);
    }

    private HeaderSetting(HeaderSetting header) { super(header); }

    public boolean isVisible() {
        // TextUtils.isEmpty is true for null or "", so a header without an id is hidden.
        return !TextUtils.isEmpty(mId);
    }

    @Override
    public HeaderSetting clone() {
        HeaderSetting headerSetting = new HeaderSetting(this);
        return headerSetting;
    }

    public void update(HeaderSetting baseSetting) {
        super.update(baseSetting);
    }
}
