package com.calmetra.wmc.contentshare.cb;

import com.dortatra.wcl.URI;
import com.calmetra.wmc.contentshare.ContentShareUtils;

/**
 * The callback of new content share request
 */
public interface INewContentShareRequestCallback {

    /**
     * Called when a new content share request is received
     *
     * @param shareId     Identifier of the content share on the Core
     * @param type        ContentShareType
     * @param remote      Remote number that started the related content share
     */
    void onNewContentShareRequest(int shareId, ContentShareUtils.ContentShareType type, URI remote);

}
