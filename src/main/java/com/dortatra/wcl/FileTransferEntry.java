/*
 * Wraps a FileTransferInfo as a history entry; most overrides delegate to it, while the text
 * preview is fixed at construction from the file name or, for XMS, from MMS content.
 */
package com.dortatra.wcl;

import com.dortatra.wcl.sdk.mms.util.MmsConverter;

import java.util.Date;

public class FileTransferEntry extends TemplatedEntry<FileTransferInfo> {

    /**
     * Length limit passed to MmsConverter when it extracts an MMS text preview.
     */
    private static final int MAX_PREVIEW_SIZE = 150;
    private String textPreview;

    public FileTransferEntry(FileTransferInfo data){
        super(ENTRY_FILE_TRANSFER, data.getId(), data, data.isSpam());
        this.textPreview = m_data.getFileName();

        if(data.getTech() == FileTransferInfo.Tech.FT_TECH_XMS) {
            String f = data.getFilePath();
            // Only an XMS path ending in .mms, in any letter case, replaces the file-name preview,
            // which is passed as the fallback.
            if(f != null && f.toLowerCase().endsWith(".mms"))
                textPreview = MmsConverter.getTextPreview(f , textPreview, MAX_PREVIEW_SIZE);
        }
    }

    @Override
    public URI getPeer() { return m_data.getPeer(); }

    @Override
    public long getHistoryOrder() { return m_data.getHistoryOrder(); }

    @Override
    public Date getHistoryTimestamp() { return m_data.getHistoryTimestamp(); }

    @Override
    public String getTextPreview() { return textPreview; }

    @Override
    public Date getTimestamp() { return m_data.getTimestamp(); }

    @Override
    public boolean isIncoming() { return m_data.isIncoming(); }

    @Override
    public boolean isDisplayed() { return m_data.isDisplayed(); }

    @Override
    public boolean isTimedOut() { return false; }
}
