package com.calmetra.wmc.report;

public class ReportManager {

    private static volatile ReportManagerImpl sInstance;

    /**
     * Gets an instance of {@link IReportManager}, the interface which defines
     * the operations of the manager.
     *
     * @return {@link IReportManager} instance
     */
    public static IReportManager getInstance() {
        // The instance is created lazily and only once. The second null check inside the lock
        // stops two threads from each building one.
        if (sInstance == null) {
            synchronized (ReportManager.class) {
                if (sInstance == null) {
                    sInstance = new ReportManagerImpl();
                }
            }
        }
        return sInstance;
    }
}
