package com.calmetra.wmc.components;

/**
 * Listener used to get the emoticon or sticker selected
 */
public interface IEmoticonSelectedListener {

    /**
     * Notify that an emo was selected
     * 
     * @param emo emoticon selected
     */
    public void onSelectEmo(Emoticon emo);

    /**
     * Notify that a sticker was selected
     * 
     * @param sticker sticker selected
     */
    public void onSelectSticker(Emoticon sticker);
}
