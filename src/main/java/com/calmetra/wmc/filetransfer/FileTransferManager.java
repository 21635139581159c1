package com.calmetra.wmc.filetransfer;

/**
 * Holds the single FileTransferManagerImpl; created on the first getInstance call and reused afterwards.
 */
public class FileTransferManager {

    private static IFileTransferManager sInstance = null;

    public static synchronized IFileTransferManager getInstance() {
        if (sInstance == null) {
            sInstance = new FileTransferManagerImpl();
        }

        return sInstance;
    }
}
